/*
 * Keeps one process-wide Google Play Billing client, queues billing work until the client is
 * connected, and passes purchase results on to listeners registered by string id. Public calls
 * wrap their work in a Runnable passed to executeWhenReady, which either runs it at once or starts
 * a connection whose callback drains the queue. Purchase updates, whether pushed by the billing
 * library or produced by queryPurchases, store the subscription SKU, time and state in
 * AppPreferences before every listener is notified.
 */
package app.store.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import app.data.AppPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The instance holds the first caller's Context for as long as the process lives.
     */
    @SuppressLint("StaticFieldLeak")
    private static BillingManager instance = null;

    // connectionState: -1 disconnected, 0 connecting, 1 connected
    private int connectionState = -1, responseCode;

    private Context appContext;

    private BillingClient billingClient;

    private ArrayList<Runnable> pendingTasks;

    /**
     * Keyed by caller id. Registering an id again replaces its listener, and a null listener makes
     * every broadcast throw through Objects.requireNonNull.
     */
    private HashMap<String, PurchaseListener> listeners;

    private BillingManager(Context context, String id, PurchaseListener listener) {
        initClient(context);
        addListener(id, listener);
    }

    /**
     * Appends the task, then drains from the front unless a connection is in progress. When not
     * connected, the head task is handed to connectClient, which sets state 0 and ends the loop;
     * the task re-enters here once setup succeeds. Tasks added in the meantime wait in the queue,
     * so if A starts a connection and B is queued during it, the queue becomes B then A on
     * reconnect and B runs first.
     */
    private void executeWhenReady(Runnable task) {
        pendingTasks.add(task);
        while (connectionState != 0 && pendingTasks.size() > 0) {
            Runnable next = pendingTasks.get(0);
            pendingTasks.remove(0);
            if (connectionState != 1)
                connectClient(new Runnable() {
                    @Override
                    public void run() {
                        executeWhenReady(next);
                    }
                });
            else
                next.run();
        }
    }

    private void initClient(Context context) {
        appContext   = context;
        pendingTasks = new ArrayList<>();
        listeners    = new HashMap<>();

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        // The billing library requires enablePendingPurchases before build.
        builder.enablePendingPurchases();
        billingClient = builder.build();
    }

    public static BillingManager getInstance(Context context, String id, PurchaseListener listener) {
        // Only the first call creates the client and keeps its context. Later calls just register
        // their listener.
        synchronized(BillingManager.class) {
            if (instance == null) instance = new BillingManager(context, id, listener);
            else                  instance.addListener(id, listener);
        }
        return instance;
    }

    private void processPurchase(Purchase.PurchasesResult result) {
        // Listeners hear nothing when the INAPP query itself failed, even if subscriptions were
        // found.
        if (billingClient != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    private void connectClient(final Runnable onConnected) {
        connectionState = 0;
        if (!billingClient.isReady())
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        connectionState = 1;
                        if (onConnected != null) onConnected.run();
                    }
                    responseCode = result.getResponseCode();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A later disconnect sets state -1, so the next executeWhenReady call
                    // reconnects before running its task.
                    connectionState = -1;
                }
            });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Each purchase overwrites the same three preferences, so with several purchases the last
        // one wins. A non-renewing purchase sets the SKU to null, the time to -1 and the state to
        // UNSPECIFIED_STATE.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            for (Purchase purchase: purchases) {

                AppPreferences.setSubscriptionSku(appContext, purchase.isAutoRenewing() ? purchase.getSkus().get(0) : null);
                AppPreferences.setSubscriptionTime(appContext, purchase.isAutoRenewing() ? purchase.getPurchaseTime() : -1);
                AppPreferences.setSubscribePaymentState(appContext, purchase.isAutoRenewing() ? purchase.getPurchaseState() : Purchase.PurchaseState.UNSPECIFIED_STATE);
            }

        // Listeners are told of every update, including failed or cancelled results and a null
        // list.
        for (String key: listeners.keySet()) {
            PurchaseListener listener = listeners.get(key);
            Objects.requireNonNull(listener).onPurchasesUpdated(billingResult, purchases);
        }
    }

    public boolean isSubscriptionSupported() {
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void launchPurchaseFlow(Activity activity, SkuDetails skuDetails) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.launchBillingFlow(
                        activity, BillingFlowParams.newBuilder()
                                                 .setSkuDetails(skuDetails)
                                                 .build()
                );

            }
        });
    }

    public void addListener(String id, PurchaseListener listener) {
        listeners.put(id, listener);
    }

    public void queryPurchases() {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                // onBeforeQuery reaches every listener before any query is made.
                for (String key: listeners.keySet()) {
                    PurchaseListener listener = listeners.get(key);
                    Objects.requireNonNull(listener).onBeforeQuery();
                }

                // This is the synchronous form of queryPurchases, so it runs on whatever thread
                // runs the task: the caller's, or the setup callback's.
                Purchase.PurchasesResult allResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (isSubscriptionSupported()) {
                    Purchase.PurchasesResult subscriptionRes = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionRes.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> allItems = allResult.getPurchasesList();
                        // Subscriptions are merged into the INAPP result's own list so
                        // processPurchase sends one combined list. They are dropped when the SUBS
                        // query fails.
                        Objects.requireNonNull(allItems).addAll(Objects.requireNonNull(subscriptionRes.getPurchasesList()));
                    }
                }

                processPurchase(allResult);
            }
        });
    }

    public void querySkuDetails(String skuType, List<String> senderIds, SkuDetailsResponseListener listener) {
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                billingClient.querySkuDetailsAsync(

                        SkuDetailsParams.newBuilder()
                                               .setSkusList(senderIds)
                                               .setType(skuType)
                                               .build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult br, List<SkuDetails> list) {
                                // Forwards the library's response unchanged to the caller's
                                // listener.
                                listener.onSkuDetailsResponse(br, list);
                            }

                        }
                );
            }
        });

    }

    public static abstract class PurchaseListener implements PurchasesUpdatedListener {

        /**
         * Called on every listener at the start of each queryPurchases task, before results reach
         * onPurchasesUpdated.
         */
        public abstract void onBeforeQuery();
    }
}
