/*
 * Shows the app's four subscription products in a two-column grid and starts a billing purchase
 * when a card is tapped. The constructor inflates the layout, registers one icon per SKU and asks
 * the billing manager for existing purchases. When the billing manager reports updated purchases,
 * the listener reloads the current subscription SKU and check time from AppPreferences and calls
 * loadSubscriptions. That queries "subs" SKU details and adds or replaces adapter items in the
 * fixed skuIds order. View holders read the shared currentSubscription field while binding, and
 * they use the panel's activity and billing manager when clicked.
 */
package app.store.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.data.AppPreferences;
import app.ui.adapter.SelectableAdapter;
import kr.co.talravo.buddypet.R;

public class PurchasePanel {

    /**
     * Inner, non-static adapter, so its holders can read the panel's currentSubscription, activity
     * and getBillingManager directly.
     */
    public class SubscriptionAdapter extends SelectableAdapter<SubscriptionAdapter.SubscriptionViewHolder, SubscriptionAdapter.PurchaseItem> {

        public SubscriptionAdapter() {
            super();
        }



        /**
         * Holds the drawable resource that bind looks up by SKU id in iconMap; the second
         * constructor argument is accepted but not kept.
         */
        public class SkuIcon {
            public int iconResId = 0;
            public SkuIcon(int iconResId, String baseType) {
                this.iconResId = iconResId;
            }
        }

        /**
         * 구독 상품 하나를 나타내는 아이템.
         */
        public class PurchaseItem extends SelectableAdapter.AdapterItem {
            // 구글 결제에서 받은 sku 정보
            public SkuDetails sku = null;

            // 생성자
            public PurchaseItem(SkuDetails sku) {
                super();
                this.sku = sku;
            }
        }

        // 아이템 보기
        class SubscriptionViewHolder extends ItemHolder {
            private ImageView iconView;               // 상품 아이콘
            private TextView   titleView;             // 구독 기간
            private TextView   priceView;             // 가격

            // 생성자, 아이템 보기를 확장
            SubscriptionViewHolder(View itemView) {
                // Only the R.id.container view gets a click listener, so taps reach onClick below,
                // and touch and long-click events fall through to the handlers that return false.
                super(itemView);

                // 아이템 보기내 버튼들
                View container = itemView.findViewById(R.id.container);

                // 아이템 보기를 구성하는 컨트롤 가져옴
                iconView  =  itemView.findViewById(R.id.image);
                titleView =  itemView.findViewById(R.id.title);
                priceView =  itemView.findViewById(R.id.price);

                // 아이템 보기를 구성하는 선택 가능 컨트롤들의 인터페이스들 구성
                container.setOnClickListener(this);
            }


            /**
             * Returning false leaves the touch unconsumed, so the normal click on the container
             * still fires.
             */
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }

            @Override
            public boolean onLongClick(View v) {
                return false;
            }

            // 아이템 보기 업데이트
            @Override
            public void bind() {
                super.bind();

                // The position is read at bind time and checked for null before use, so an item
                // missing at that index leaves the card unchanged.
                int position = getAdapterPosition();
                if (SubscriptionAdapter.this.getPurchaseItem(position) != null) {
                    PurchaseItem item = SubscriptionAdapter.this.getPurchaseItem(position);
                    View rootView = this.itemView;

                    // For example, if currentSubscription is "subscribe3m3", that card shows
                    // txtSubscribed and hides panelDetail, so its title and price are not set on
                    // this pass.
                    if (currentSubscription != null && currentSubscription.equals(item.sku.getSku())) {
                        // 현재 구독 중인 상품 처리
                        rootView.findViewById(R.id.txtSubscribed).setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.panelDetail).setVisibility(View.GONE);

                    } else {
                        // 기본 콘텐츠 처리
                        rootView.findViewById(R.id.txtSubscribed).setVisibility(View.GONE);
                        rootView.findViewById(R.id.panelDetail).setVisibility(View.VISIBLE);

                        // A SKU outside these four cases leaves titleView with whatever text it
                        // already had.
                        switch(item.sku.getSku()) {
                            case "subscribe1m2":
                                titleView.setText(R.string.subscription_1month);
                                break;
                            case "subscribe3m3":
                                titleView.setText(R.string.subscription_3months);
                                break;
                            case "subscribe6m2":
                                titleView.setText(R.string.subscription_6months);
                                break;
                            case "subscribe12m2":
                                titleView.setText(R.string.subscription_1year);
                                break;
                        }

                        // 가격 표시
                        priceView.setText(item.sku.getPrice());
                    }

                    // The icon is applied to subscribed and unsubscribed cards alike; an
                    // unregistered SKU keeps the image view's previous content.
                    if (iconMap.containsKey(item.sku.getSku())) {
                        SkuIcon skuIcon = iconMap.get(item.sku.getSku());
                        iconView.setImageResource(skuIcon.iconResId);
                    }
                }
            }

            // 아이템 클릭 (인앱 결제 팝업 실행)
            @Override
            public void onClick(View v) {
                // The item is fetched by the position at click time, and its SkuDetails are handed
                // to the billing manager together with the panel's activity to open the purchase
                // dialog.
                if (SubscriptionAdapter.this.getPurchaseItem(getAdapterPosition()) != null) {
                    PurchaseItem item = SubscriptionAdapter.this.getPurchaseItem(getAdapterPosition());
                    if (item.sku.getSku() != null)
                        getBillingManager().launchPurchaseFlow(activity, item.sku);
                }
            }
        }

        /**
         * Wraps the SkuDetails in a PurchaseItem and passes it to the base adapter's addItem.
         */
        public void addItem(SkuDetails sku) {
            addItem(new PurchaseItem(sku));
        }

        /**
         * Creates the map on first use; registering the same SKU again replaces its earlier icon.
         */
        public void registerIcon(String sku, int stickerIconId, String type) {
            if (this.iconMap == null)
                this.iconMap = new HashMap<>();

            this.iconMap.put(sku, new SkuIcon(stickerIconId, type));
        }

        /**
         * Linear scan over all current items comparing SKU ids; querySkuDetails uses it to choose
         * between replacing and appending.
         */
        public boolean hasSku(String sku) {
            for (int i = 0; i < this.getItemCount(); i++) {
                if (getPurchaseItem(i).sku.getSku().equals(sku))
                    return true;
            }

            return false;
        }



        /**
         * The cast relies on every item in the base adapter being a PurchaseItem, which addItem
         * and replaceItem here ensure.
         */
        public PurchaseItem getPurchaseItem(int position) {
            return (PurchaseItem) super.getItem(position);
        }

        @Override
        public void onBindViewHolder(SubscriptionViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
        }



        @Override
        public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // itemLayoutId must be set through setItemLayoutId before the RecyclerView creates its
            // first holder; the panel constructor does this right after creating the adapter.
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
            return new SubscriptionViewHolder(view);
        }

        /**
         * Swaps the item at position via the base setItem; querySkuDetails supplies the position
         * from the fixed SKU-to-index mapping.
         */
        public void replaceItem(int position, SkuDetails sku) {
            setItem(position, new PurchaseItem(sku));
        }

        // 아이템 요소 레이아웃
        private int              itemLayoutId = -1;

        // SKU별 아이콘
        private HashMap<String, SkuIcon> iconMap = null;

        // 아이템 레이아웃 설정
        public void setItemLayoutId(int id) { itemLayoutId = id; }
    }

    // 구글 결제 관리자
    private BillingManager.PurchaseListener billingListener = null;

    /**
     * The listener is created once and the same instance is passed on every getInstance call, so
     * repeated calls don't build new callbacks.
     */
    private BillingManager getBillingManager() {
        if (billingListener == null) {
            billingListener = new BillingManager.PurchaseListener() {
                @Override
                public void onBeforeQuery() {

                }

                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // Shared state is refreshed before the reload so the next bind marks the newly
                    // active subscription.
                    currentSubscription = AppPreferences.getSubscriptionSku(activity);
                    lastCheckTime = AppPreferences.getSubscriptionTime(activity);

                    loadSubscriptions();
                }
            };
        }

        // Returns the billing manager for this activity under the "PurchaseManager" tag, with the
        // panel's listener attached.
        return BillingManager.getInstance(activity, "PurchaseManager", billingListener);
    }

    // 활성 액티비티
    private Activity activity = null;

    // 상품 Sku
    private ArrayList<String> skuIds = null;

    /**
     * Subscription check time read from AppPreferences on each purchase update.
     */
    private long lastCheckTime;
    /**
     * SKU id of the active subscription; it stays null until the first purchase update, and then
     * no card is marked subscribed.
     */
    private String currentSubscription = null;

    // 콘텐츠 컨테이너 뷰
    private View rootView = null;

    private SubscriptionAdapter subscriptionAdapter = null;




    // 생성자
    public PurchasePanel(Activity activity) {
        // 초기화
        this.activity = activity;
        // The order of this list sets both the query list and the order in which items are
        // appended to the grid.
        skuIds = new ArrayList<>();
        skuIds.add("subscribe1m2");
        skuIds.add("subscribe3m3");
        skuIds.add("subscribe6m2");
        skuIds.add("subscribe12m2");

        rootView = View.inflate(activity, R.layout.contents_purchase, null);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);

        // 목록 서브뷰에 표시
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);
        // Two cards per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        // The adapter starts empty and is filled only after SKU details arrive, which begins with
        // the purchase query below.
        subscriptionAdapter = new SubscriptionAdapter();
        subscriptionAdapter.setItemLayoutId(R.layout.item_subscribe);
        subscriptionAdapter.registerIcon("subscribe1m2", R.drawable.ic_purchase_1m_48dp, "subs");
        subscriptionAdapter.registerIcon("subscribe3m3", R.drawable.ic_purchase_3m_48dp, "subs");
        subscriptionAdapter.registerIcon("subscribe6m2", R.drawable.ic_purchase_6m_48dp, "subs");
        subscriptionAdapter.registerIcon("subscribe12m2", R.drawable.ic_purchase_12m_48dp, "subs");
        recyclerView.setAdapter(subscriptionAdapter);

        // 구매 내역 조회
        getBillingManager().queryPurchases();
    }



    /**
     * Queries details for skuIds through the billing manager and applies them to the adapter in
     * the response callback.
     */
    private void querySkuDetails(String skuType, List<String> skuIds) {
        getBillingManager().querySkuDetails(skuType, skuIds, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Response code 0 is the billing library's OK code; a failed, null or empty
                // response leaves the adapter as it was.
                if (billingResult.getResponseCode() == 0 && (skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                    // Results are keyed by SKU id so the loop below follows skuIds order, not the
                    // order of the response.
                    HashMap<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
                    for (SkuDetails subscription: skuDetailsList)
                        skuDetails.put(subscription.getSku(), subscription);

                    // itemId is the target position for replaceItem; for example "subscribe6m2"
                    // maps to 2 and "subscribe12m2" maps to 3.
                    int itemId = -1;
                    for (String sku_id : PurchasePanel.this.skuIds) {
                        if (skuDetails.containsKey(sku_id)) {
                            switch(sku_id) {
                                case "subscribe1m2":
                                    itemId = 0;
                                    break;
                                case "subscribe3m3":
                                    itemId = 1;
                                    break;
                                case "subscribe6m2":
                                    itemId = 2;
                                    break;
                                case "subscribe12m2":
                                    itemId = 3;
                                    break;
                            }

                            // A SKU already shown is replaced in place; otherwise it is appended.
                            // On a first load that returns all four SKUs, they are appended at
                            // positions 0 to 3, matching itemId.
                            if (subscriptionAdapter.hasSku(sku_id)) {
                                subscriptionAdapter.replaceItem(itemId, skuDetails.get(sku_id));

                            } else {
                                subscriptionAdapter.addItem(skuDetails.get(sku_id));
                            }
                        }
                    }

                    // One full refresh after all replacements and additions, instead of a
                    // notification per item.
                    subscriptionAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    // 가변 컨텐츠 보기값 반환
    public View getView() {
        // The inflated content view that the host places on screen.
        return rootView;
    }

    // 구독 목록 로드
    public void loadSubscriptions() {
        // Also called from the billing listener after every purchase update, so prices and the
        // subscribed mark are refreshed.
        querySkuDetails("subs", skuIds);
    }
}
