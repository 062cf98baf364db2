/*
 * Keeps one shared set of member badge and card views in step with the stored character, color and
 * subscription state. Callers register views by identifier through getBadgeView and getCardView.
 * Each registration, and each purchase update from the billing listener, repaints every registered
 * view from the same fields. The character and color come from AppPreferences and are picked at
 * random and saved on first read. The subscription SKU and expiry are copied from AppPreferences
 * when the BillingManager reports purchases, and a query is started when the instance is created.
 */
package app.store.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.ui.color.ColorAdapter;
import app.data.AppPreferences;
import app.image.DpUtils;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.lb.android.view.Oval;

public class CharacterViewManager {
    @SuppressLint("StaticFieldLeak")
    private static CharacterViewManager instance;
    private Context context;
    /**
     * Inflated card views keyed by the caller's identifier; each identifier is inflated once and
     * kept until removeCardView drops it.
     */
    private HashMap<String, View> cardViews;
    /**
     * Inflated badge views keyed by the caller's identifier, the set that refreshBadges and
     * onBeforeQuery walk over.
     */
    private HashMap<String, View> badgeViews;
    /**
     * Maps each character id to its badge and card drawables; the five ids registered here are the
     * only ones getCharacter can pick at random.
     */
    private HashMap<String, CharacterInfo> characters;
    /**
     * Hex strings of every ColorAdapter palette entry, the pool that getColor draws from.
     */
    private ArrayList<String> colorPool;

    private BillingManager.PurchaseListener subscriptionListener = null;

    // for subscription data
    private int vipLevel;
    /**
     * A null SKU is what refreshBadges and refreshCards treat as having no subscription.
     */
    private String subscriptionSku = null;
    /**
     * Stays -1 until the first purchase update, and refreshCards formats it as a date even then.
     */
    private long expireTime = -1;

    /**
     * Per-character layout data; every entry registered in the constructor has all-zero bounds.
     */
    static class CharacterInfo {
        RectF bounds;
        int badgeRes = -1;
        int cardRes = -1;

        public CharacterInfo(RectF bounds, int badgeRes, int cardRes) {
            this.bounds = bounds;
            this.badgeRes = badgeRes;
            this.cardRes = cardRes;
        }
    }

    private CharacterViewManager(Context context) {
        this.context = context;
        cardViews = new HashMap<>();
        badgeViews = new HashMap<>();
        characters = new HashMap<>();
        characters.put("cat0", new CharacterInfo(new RectF(0, 0, 0, 0), R.drawable.char_badge_cat0, R.drawable.char_card3_cat0));
        characters.put("dog0", new CharacterInfo(new RectF(0, 0, 0, 0), R.drawable.char_badge_dog0, R.drawable.char_card3_dog0));
        characters.put("chick0", new CharacterInfo(new RectF(0, 0, 0, 0), R.drawable.char_badge_chick0, R.drawable.char_card3_chick0));
        characters.put("rabbit0", new CharacterInfo(new RectF(0, 0, 0, 0), R.drawable.char_badge_rabbit0, R.drawable.char_card3_rabbit0));
        characters.put("fliz0", new CharacterInfo(new RectF(0, 0, 0, 0), R.drawable.char_badge_fliz0, R.drawable.char_card3_fliz0));

        colorPool = new ArrayList<>();
        for (ColorAdapter.ColorPalette color : ColorAdapter.ColorPalette.values())
            colorPool.add(color.getHex());

        // Starts a purchase query at construction through the listener built in
        // getSubscriptionViewer, so views fill in once the result arrives.
        getSubscriptionViewer().queryPurchases();
    }

    /**
     * The first caller's Context is kept for the life of the instance; contexts passed on later
     * calls are ignored.
     */
    public static CharacterViewManager getInstance(Context context) {
        synchronized (CharacterViewManager.class) {
            if (instance == null)
                instance = new CharacterViewManager(context);
        }
        return instance;
    }

    public void saveCharacter(String character) {
        AppPreferences.setMemberChar(context, character);
    }

    public void saveColor(String color) {
        AppPreferences.setMemberColor(context, color);
    }

    /**
     * Inflates layoutResource only the first time an identifier is seen, so a later call with
     * another layout returns the existing view. Every registered badge is refreshed, not only this
     * one.
     */
    public View getBadgeView(String iden, int layoutResource) {
        if (!badgeViews.containsKey(iden))
            badgeViews.put(iden, View.inflate(context, layoutResource, null));

        refreshBadges();

        return badgeViews.get(iden);
    }

    public BillingManager getSubscriptionViewer() {
        // Built once and reused, so every BillingManager.getInstance call made here passes the
        // same listener.
        if (subscriptionListener == null) {
            subscriptionListener = new BillingManager.PurchaseListener() {
                @Override
                public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchases) {
                    // Reads the state back from AppPreferences rather than from the purchases
                    // list, then redraws all badges and cards.
                    subscriptionSku = AppPreferences.getSubscriptionSku(context);
                    expireTime = AppPreferences.getSubscriptionTime(context);
                    vipLevel = AppPreferences.getSubscribePaymentState(context);
                    refresh();
                }

                @Override
                public void onBeforeQuery() {
                    // While a query runs, each badge hides its VIP icon and shows the progress and
                    // block overlays; the next refreshBadges hides the progress again.
                    for (String iden : badgeViews.keySet()) {
                        View badge = badgeViews.get(iden);

                        if (badge != null) {
                            badge.findViewById(R.id.imgVip).setVisibility(View.GONE);
                            badge.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                            badge.findViewById(R.id.block).setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
        }

        return BillingManager.getInstance(context, "SubscribeViewer", subscriptionListener);
    }

    public View getCardView(String iden) {
        if (!cardViews.containsKey(iden))
            cardViews.put(iden, View.inflate(context, R.layout.contents_members_card, null));

        refreshCards();

        return cardViews.get(iden);
    }

    public CharacterInfo getCharacterInfo(String id) {
        return characters.get(id);
    }

    /**
     * On first use, picks one of the five registered ids at random and stores it, so later calls
     * return the same character.
     */
    public String getCharacter() {
        if (AppPreferences.getMemberChar(context) == null)
            saveCharacter(new String[]{"cat0", "dog0", "chick0", "rabbit0", "fliz0"}[new Random().nextInt(5)]);
        return AppPreferences.getMemberChar(context);
    }

    public String getColor() {
        // If the pool were empty, Random.nextInt(0) would throw IllegalArgumentException.
        if (AppPreferences.getMemberColor(context) == null)
            saveColor(colorPool.get(new Random().nextInt(colorPool.size())));
        return AppPreferences.getMemberColor(context);
    }

    public void refresh() {
        refreshBadges();
        refreshCards();
    }

    public void refreshBadges() {
        for (String iden : badgeViews.keySet()) {
            View badge = badgeViews.get(iden);

            if (badge != null) {
                Oval color = (Oval) badge.findViewById(R.id.badgeColor);
                color.setFilled(true);
                // Color.parseColor throws IllegalArgumentException if the stored string is not a
                // valid color.
                color.setColor(Color.parseColor(getColor()));
                ((ImageView) badge.findViewById(R.id.badgeImage)).setImageResource(characters.get(getCharacter()).badgeRes);
                // Without a SKU the block overlay and VIP icon are shown, and any SKU hides both.
                // Progress is always hidden, which ends the state set by onBeforeQuery.
                badge.findViewById(R.id.block).setVisibility(subscriptionSku == null ? View.VISIBLE : View.GONE);
                badge.findViewById(R.id.imgVip).setVisibility(subscriptionSku == null ? View.VISIBLE : View.GONE);
                badge.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }
    }

    public void refreshCards() {
        for (String iden : cardViews.keySet()) {
            View cards = cardViews.get(iden);

            if (cards != null) {
                FrameLayout card = cards.findViewById(R.id.card);

                    ImageView image = (ImageView) cards.findViewById(R.id.image);
                TextView txtVipBand = (TextView) cards.findViewById(R.id.txtVipBand);
                TextView txtSku = (TextView) cards.findViewById(R.id.txtSku);
                TextView txtTime = (TextView) cards.findViewById(R.id.txtTime);

                // Only the four known SKUs set a label; any other non-null SKU leaves txtSku with
                // whatever text it already had.
                if (subscriptionSku != null) {
                    switch (subscriptionSku) {
                        case "subscribe1m2":
                            txtSku.setText(R.string.subscription_1month);
                            break;
                        case "subscribe3m3":
                            txtSku.setText(R.string.subscription_3months);
                            break;
                        case "subscribe6m2":
                            txtSku.setText(R.string.subscription_6months);
                            break;
                        case "subscribe12m2":
                            txtSku.setText(R.string.subscription_1year);
                            break;
                    }
                } else txtSku.setText(R.string.account_hold);

                // Uses the default locale's date style; before any purchase update expireTime is
                // -1, one millisecond before the epoch.
                txtTime.setText(SimpleDateFormat.getDateInstance().format(new Date(expireTime)).trim());

                image.setImageResource(characters.get(getCharacter()).cardRes);
                txtVipBand.setBackgroundColor(Color.parseColor(getColor()));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) card.getLayoutParams();
                // Moves the card down by the character's bounds.top in dp; with the bounds
                // registered in the constructor that top is 0.
                params.topMargin = (int) DpUtils.dpToPx(context, getCharacterInfo(getCharacter()).bounds.top);
                card.setLayoutParams(params);
            }
        }
    }

    /**
     * A dropped badge is no longer touched by refreshBadges or onBeforeQuery.
     */
    public void removeBadgeView(String iden) {
        badgeViews.remove(iden);
    }

    /**
     * A dropped card is no longer touched by refreshCards.
     */
    public void removeCardView(String iden) {
        cardViews.remove(iden);
    }
}
