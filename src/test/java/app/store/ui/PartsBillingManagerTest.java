/*
 * Tests BillingManager, a process singleton that queries the store and writes subscription details
 * to AppPreferences when purchases arrive. Recorder captures every purchase list passed to the
 * listener. Each test first resets the singleton. One test checks that an unavailable store leaves
 * the subscription unset. The other checks that only an auto-renewing purchase is saved as the
 * subscription, with its product id, purchase time and state.
 */
package app.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.data.AppPreferences;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PartsBillingManagerTest {

    /**
     * Records each list passed to onPurchasesUpdated, null included, so the tests can count and
     * inspect updates.
     */
    static class Recorder extends BillingManager.PurchaseListener {
        List<List<Purchase>> updates = new ArrayList<>();

        @Override
        public void onBeforeQuery() {
        }

        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            updates.add(purchases);
        }
    }

    /**
     * BillingManager is a process singleton; each test has a new Application, so drop the last one.
     */
    @Before
    public void dropSingleton() throws Exception {
        // Clears the static instance, so getInstance builds a new manager bound to this test's
        // Application.
        java.lang.reflect.Field field = BillingManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void unavailableStoreLeavesSubscriptionUnsetAndReportsNothingPaid() {
        Context context = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        BillingManager manager = BillingManager.getInstance(context, "test", recorder);
        // Whatever updates the recorder received, each must be null or empty, since nothing was
        // bought.
        manager.queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(manager.isSubscriptionSupported());
        for (List<Purchase> purchases : recorder.updates)
            assertTrue(purchases == null || purchases.isEmpty());
        assertNull(AppPreferences.getSubscriptionSku(context));
        // -1 is the value read back when no subscription time has been stored.
        assertEquals(-1L, AppPreferences.getSubscriptionTime(context));
    }

    @Test
    public void onlyAnAutoRenewingPurchaseIsStoredAsTheSubscription() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        BillingManager manager = BillingManager.getInstance(context, "test", recorder);
        // onPurchasesUpdated is called directly with an OK result, without going through the
        // store.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        // autoRenewing is false, so the purchase is ignored: the SKU stays null and the time stays
        // -1.
        Purchase oneOff = new Purchase("{\"productId\":\"subscribe1m2\",\"purchaseTime\":5,\"purchaseState\":0,"
                + "\"autoRenewing\":false,\"purchaseToken\":\"a\"}", "sig");
        manager.onPurchasesUpdated(ok, Collections.singletonList(oneOff));
        assertNull(AppPreferences.getSubscriptionSku(context));
        assertEquals(-1L, AppPreferences.getSubscriptionTime(context));

        Purchase renewing = new Purchase("{\"productId\":\"subscribe3m3\",\"purchaseTime\":7,\"purchaseState\":0,"
                + "\"autoRenewing\":true,\"purchaseToken\":\"b\"}", "sig");
        // autoRenewing is true, so productId "subscribe3m3" and purchaseTime 7 are saved, along
        // with payment state PURCHASED.
        manager.onPurchasesUpdated(ok, Collections.singletonList(renewing));
        assertEquals("subscribe3m3", AppPreferences.getSubscriptionSku(context));
        assertEquals(7L, AppPreferences.getSubscriptionTime(context));
        assertEquals(Purchase.PurchaseState.PURCHASED, AppPreferences.getSubscribePaymentState(context));
        // Both calls reached the listener, including the one whose purchase was ignored.
        assertEquals(2, recorder.updates.size());
    }
}
