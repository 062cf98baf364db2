package app.store.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.talravo.buddypet.R;
import kr.co.talravo.engine.art.ArtAssetRegistry;
import kr.co.talravo.lb.android.view.ColoredTabLayout;
import kr.co.talravo.lb.android.view.DraggableViewPager;

/**
 * 카테고리별 {@link StickerPanel}을 탭과 ViewPager로 묶어 보여주는 클래스.
 * 카테고리마다 {@link StickerPanel} 인스턴스를 하나씩 생성한다.
 *
 * <ul>
 *   <li>스티커 선택 리스너는 각 {@link StickerPanel}로 전달</li>
 *   <li>updateSpacing()/setUnlocked() 호출을 자식 패널로 전달한다</li>
 * </ul>
 */
public class StickerTabs {

    /**
     * Lets the caller configure each panel as it is created, before the pager attaches it.
     */
    public interface OnTabLoadListener {
        /** 카테고리별 패널 생성 직후 콜백 */
        void onTabLoaded(String category, StickerPanel panel);
    }


    class TabPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        /**
         * One panel per tab, in the same order as categories. Page positions and tab indices line
         * up with it.
         */
        private ArrayList<StickerPanel> pages = new ArrayList<>();

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            try {
                collection.removeView((View) view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returns -1 for a panel that is not present. PagerAdapter treats that as an ordinary
            // index, not as POSITION_NONE.
            return pages.indexOf(object);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View pageView = null;

            try {
                // Each panel owns a single root view. Adding it to the pager again without
                // removing it first would throw.
                pageView = pages.get(position).getView();
                collection.addView(pageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return pageView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity comparison is enough here.
            return arg0 == arg1;
        }


        public void addPage(StickerPanel panel) {
            pages.add(panel);
        }

        public StickerPanel getPage(int position) {
            return pages.get(position);
        }

        public ArrayList<StickerPanel> getPages() {
            return pages;
        }

        public void applyUnlock(boolean unlocked) {
            for(StickerPanel panel : pages)
                panel.setUnlocked(unlocked);
        }
    }

    // region Fields (orchestrator)

    private Context context = null;
    private View rootView = null;
    private TabPagerAdapter pagerAdapter = null;
    private OnTabLoadListener tabListener = null;
    private int tabLayoutId = 0;
    private int pagerId = 0;
    private int itemLayoutId = 0;
    private int itemSizeResId = 0;
    private ArrayList<String> categories = new ArrayList<>();       //  탭(카테고리) 목록
    private HashMap<String, Integer> tabIcons = new HashMap<>();    //  카테고리별 탭 아이콘
    private String groupKey = null;                                 // 그룹 식별자
    private StickerPanel.OnStickerSelectedListener stickerListener = null; // 각 페이지로 전달, 아이템 선택 시 콜백
    // 데이터관리자 에셋
    private ArtAssetRegistry artStore = null;
    // endregion

    // region Lifecycle

    public StickerTabs(Context context, ArtAssetRegistry artStore, String groupKey, int containerLayoutResId, int tabsId, int pagerId, int itemLayoutId, int itemSizeResId) {
        this.artStore = artStore;
        this.pagerAdapter = new TabPagerAdapter();
        this.groupKey = groupKey;

        this.context = context;
        this.rootView = View.inflate(context, containerLayoutResId, null);

        this.tabLayoutId = tabsId;
        this.pagerId = pagerId;
        this.itemLayoutId = itemLayoutId;
        this.itemSizeResId = itemSizeResId;
    }

    // endregion

    // region Access

    public View getView() { return rootView; }

    // endregion


    // region Configuration

    /** 탭 카테고리 목록 설정 */
    public void setCategories(ArrayList<String> categories) {
        this.categories = categories;
    }

    /** 카테고리별 탭 아이콘 설정 */
    public void setTabIcons(HashMap<String, Integer> tabIcons) {
        this.tabIcons = tabIcons;
    }

    /** 패널 생성 시 콜백 리스너 설정 */
    public void setTabListener(OnTabLoadListener l) { tabListener = l; }

    /** 스티커 선택 리스너 설정 (각 패널로 전달) */
    public void setStickerListener(StickerPanel.OnStickerSelectedListener l) { stickerListener = l; }

    // region Tab Construct
    public void build() {
        // 1) '탭(카테고리) x 패널'을 categories 순서대로 만들어 페이지 어댑터 구성
        for(String category : categories) {
            // Every panel shares the same group key, item layout and item size. Only the category
            // is different.
            StickerPanel panel = new StickerPanel(context, artStore, groupKey, category, itemLayoutId, itemSizeResId);
            panel.setListener(stickerListener);
            pagerAdapter.addPage(panel);

            if (tabListener != null)
                tabListener.onTabLoaded(category, panel);
        }

        /// 2) 탭 레이아웃 핸들러 구성
        ColoredTabLayout tabLayout = (ColoredTabLayout)rootView.findViewById(tabLayoutId);
        DraggableViewPager viewPager = (DraggableViewPager)rootView.findViewById(pagerId);
        viewPager.setAdapter(pagerAdapter);
        // Pages have to be added before setAdapter. setupWithViewPager then creates one tab per
        // page.
        viewPager.setCurrentItem(0);

        // 하단 구분자 없애기
        tabLayout.setDividerColors(Color.TRANSPARENT);
        tabLayout.setIndicatorHeightFull(true);
        tabLayout.setTabBackground(4, 80);

        // 인디케이터 색상 설정
        int primaryColor = androidx.core.content.ContextCompat.getColor(context, R.color.primary);
        tabLayout.setIndicatorColors(primaryColor);

        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0, count = tabLayout.getTabCount(); i < count; i++) {
            try {
                // A category without an icon makes the unboxing throw a NullPointerException. The
                // exception is caught so the tab just stays without an icon.
                tabLayout.setTabIconRes(i, tabIcons.get(pagerAdapter.getPage(i).getCategory()));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    // endregion

    /** 전 페이지에 updateSpacing 적용 */
    public void updateSpacing(int sizePixels) {
        for (StickerPanel panel : pagerAdapter.getPages())
            panel.updateSpacing(sizePixels);
    }

    /** 해금 상태 변경을 전 페이지로 전파 */
    public void setUnlocked(boolean unlocked) {
        pagerAdapter.applyUnlock(unlocked);
    }

    // endregion

}
