/*
 * Builds a two-page picker in which the user chooses one color and one badge image, with a live
 * preview that shows the chosen color in an Oval and the chosen image in an ImageView. The caller
 * creates the object, calls initColorList and initBadgeList to register each RecyclerView as a
 * pager page, then calls setup, which inflates the layout, attaches the pager and gives each tab
 * its icon. Selecting an item in either adapter writes straight into the preview views found in
 * container, and the getDefault methods read the current selections back. applyOrientation and
 * refreshPreviews post delayed work to resize the preview and recompute the grid spans after the
 * layout changes.
 */
package app.store.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.adapter.SelectableAdapter;
import app.ui.color.ColorAdapter.ColorPalette;
import d.a.a.d.a.grid.GridLayoutHelper;
import kr.co.talravo.buddypet.R;
import kr.co.talravo.lb.android.view.ColoredTabLayout;
import kr.co.talravo.lb.android.view.Oval;

public class BadgeSelector {

    // Variables
    private Context context = null;
    /**
     * Inflated in setup, and getRootView returns it, so it is null until setup has run.
     */
    private View rootView = null;
    /**
     * The LinearLayout that holds the preview and the lists. The adapters' holders look up the
     * preview views in it, so setup must run before any item gets selected. applyOrientation reads
     * its child at index 1 for the width of the list area.
     */
    private LinearLayout container = null;
    private RecyclerView colorList = null, badgeList = null;
    private ColorAdapter colorAdapter = null;
    private BadgeAdapter badgeAdapter = null;
    private ViewPager viewPager = null;
    private BadgePagerAdapter pagerAdapter = null;
    private ColoredTabLayout tabLayout = null;
    /**
     * Created by initColorList and initBadgeList. The delayed span updates dereference both, so
     * both init methods must run before applyOrientation or refreshPreviews.
     */
    private GridLayoutHelper colorDecorator = null, badgeDecorator = null;

    // Start of BadgeSelector's code
    public BadgeSelector(Context context) {
        this.context = context;
        // The pager adapter exists from construction so the init methods can add pages before
        // setup attaches it to the pager.
        pagerAdapter = new BadgePagerAdapter();
    }

    public void setup() {
        rootView = View.inflate(context, R.layout.contents_badge_selector, null);
        container = rootView.findViewById(R.id.layout);
        tabLayout = container.findViewById(R.id.tabs);
        viewPager = container.findViewById(R.id.viewPager);

        Oval oval = container.findViewById(R.id.badgeColor);
        oval.setFilled(true);

        viewPager.setAdapter(pagerAdapter);

        tabLayout.setTabViewColor(ContextCompat.getColor(context, R.color.iconColorSecondaryNotEnabled));
        tabLayout.setIndicatorGravity(48);
        tabLayout.setColoredIndicatorView(true);
        tabLayout.setIndicatorHeightFull(true);
        tabLayout.setTabBackground(4, 80);
        tabLayout.setIndicatorColors(new int[]{ContextCompat.getColor(context, R.color.backgroundLight)});
        tabLayout.setDividerColors(0);
        // Called after setAdapter so the tab layout sees the pager with its pages already in
        // place.
        tabLayout.setupWithViewPager(viewPager);

        try {
            // The position value stored in each PageEntry is passed to setTabIconRes as that tab's
            // icon resource, and tabs are matched to pages by list order. Any exception stops the
            // loop and leaves the remaining tabs without icons.
            for (int i = 0; i < tabLayout.getTabCount(); i++)
                tabLayout.setTabIconRes(i, pagerAdapter.getPage(i).position);
        }
        catch (Exception e){}
    }

    public String getDefaultBadge() {
        // Returns the name of the first selected badge, or cat0 when nothing is selected.
        // badgeAdapter is null until initBadgeList runs.
        return badgeAdapter.getSelectedPositions().size() > 0 ?
               badgeAdapter.getBadge(badgeAdapter.getSelectedPositions().get(0)).name : "cat0";
    }

    public String getDefaultColor() {
        // Same rule for colors: the first selected hex string, else #000000.
        return colorAdapter.getSelectedPositions().size() > 0 ?
                colorAdapter.getColor(colorAdapter.getSelectedPositions().get(0)).hexColor : "#000000";
    }

    public View getRootView() {
        return rootView;
    }

    public void applyOrientation(int orientation) {
        // Only portrait and landscape change the layout direction. Any other value leaves it as it
        // is, though the delayed span update still runs.
        switch(orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                container.setOrientation(LinearLayout.VERTICAL);
            } break;
            case Configuration.ORIENTATION_LANDSCAPE: {
                container.setOrientation(LinearLayout.HORIZONTAL);
            } break;
        }
        // Handler() binds to the calling thread's looper, so this must be called on a thread that
        // has one, normally the UI thread. The delay lets the container lay out in its new
        // direction before its size is read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = container.findViewById(R.id.preview);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                switch(orientation) {
                    case Configuration.ORIENTATION_PORTRAIT: {
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        // The preview takes half the container along the stacking axis, e.g. a
                        // 1200 px tall container gives a 600 px preview in portrait. The int cast
                        // truncates odd halves, so 1201 px also gives 600.
                        params.height = (int) (container.getHeight() / 2.f);
                        container.updateViewLayout(view, params);
                    } break;
                    case Configuration.ORIENTATION_LANDSCAPE: {
                        params.width = (int) (container.getWidth() / 2.f);
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        container.updateViewLayout(view, params);
                    } break;
                }
                // A second, shorter delay lets the preview resize settle before the list area,
                // child 1 of the container, is measured for both grids.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        colorDecorator.setSpanCount(container.getChildAt(1).getWidth());
                        badgeDecorator.setSpanCount(container.getChildAt(1).getWidth());
                    }
                }, 50);
            }
        }, 250);
    }

    public void refreshPreviews() {
        // Recomputes both grids from the current width of container child 1 after a delay, without
        // changing the orientation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                colorDecorator.setSpanCount(container.getChildAt(1).getWidth());
                badgeDecorator.setSpanCount(container.getChildAt(1).getWidth());
            }
        }, 250);
    }

    public void selectColor(String colorName) {
        // An unknown name does nothing. A known name goes through toggleSelection just as a click
        // does.
        colorAdapter.selectByName(colorName);
    }

    public void selectBadge(String badgeName) {
        badgeAdapter.selectByName(badgeName);
    }

    public void resetSelection() {
        // Clears both lists' selections. The preview views keep showing the last selected color
        // and badge, because the holders only update them on selection.
        colorAdapter.deselectAll();
        badgeAdapter.deselectAll();
    }

    public void initColorList(Context context, int position, int layoutResId, int itemLayoutResId, int spanCount, int itemSpacing, int padding, int listPaddingTop) {
        // layoutResId must contain a RecyclerView with id recyclerView. The pager orders its pages
        // by the order of the init calls, not by position.
        View view = View.inflate(context, layoutResId, null);
        colorList = view.findViewById(R.id.recyclerView);
        colorList.setHasFixedSize(true);
        pagerAdapter.addPage(position, colorList);

        colorAdapter = new ColorAdapter();
        colorAdapter.setLayoutResId(itemLayoutResId);
        colorAdapter.setSelectable(true);
        colorAdapter.setSingleSelection(true);
        // Adds one entry per ColorPalette value, in enum order. Each hex string is also its lookup
        // name for selectColor.
        for (ColorPalette palette : ColorPalette.values()) {
            colorAdapter.addColor(palette.getHex());
        }

        GridLayoutHelper.GridParams gridParams = new GridLayoutHelper.GridParams(itemSpacing, spanCount);
        gridParams.layoutType = 1;
        // The first Rect puts padding on the left and right, and the second puts listPaddingTop on
        // top only.
        colorDecorator = new GridLayoutHelper(context, colorList, new Rect(padding, 0, padding, 0), new Rect(0, listPaddingTop, 0, 0), gridParams);
        colorDecorator.setAdapter(colorAdapter);
    }

    public void initBadgeList(Context context, int position, int layoutResId, int itemLayoutResId, int spanCount, int itemSpacing, int padding, int listPaddingTop) {
        View view = View.inflate(context, layoutResId, null);
        badgeList = view.findViewById(R.id.recyclerView);
        badgeList.setHasFixedSize(true);
        pagerAdapter.addPage(position, badgeList);

        badgeAdapter = new BadgeAdapter();
        badgeAdapter.setLayoutResId(itemLayoutResId);
        badgeAdapter.setSelectable(true);
        badgeAdapter.setSingleSelection(true);
        // The badge names double as selectBadge keys and as getDefaultBadge's return value. cat0
        // is listed first and is also the fallback name.
        badgeAdapter.addBadge("cat0", R.drawable.char_badge_cat0);
        badgeAdapter.addBadge("dog0", R.drawable.char_badge_dog0);
        badgeAdapter.addBadge("chick0", R.drawable.char_badge_chick0);
        badgeAdapter.addBadge("rabbit0", R.drawable.char_badge_rabbit0);
        badgeAdapter.addBadge("fliz0", R.drawable.char_badge_fliz0);

        GridLayoutHelper.GridParams gridParams = new GridLayoutHelper.GridParams(itemSpacing, spanCount);
        gridParams.layoutType = 1;
        badgeDecorator = new GridLayoutHelper(context, badgeList, new Rect(padding, 0, padding, 0), new Rect(0, listPaddingTop, 0, 0), gridParams);
        badgeDecorator.setAdapter(badgeAdapter);
    }


    // Sub-classes
    class ColorAdapter extends SelectableAdapter<ColorAdapter.ColorHolder, ColorAdapter.ColorItem> {

        // Variables
        private int layoutResId = -1;
        /**
         * Maps each hex string to its list index for selectByName. A duplicate string would point
         * at its last occurrence.
         */
        private HashMap<String, Integer> indexByName = new HashMap<>();

        // Start of ColorAdapter's code
        public ColorAdapter() {}

        public void addColor(String color) {
            addItem(new ColorItem(color));
            // The index is the item count minus one after adding, e.g. the third color gets 2, so
            // this relies on addItem appending at the end.
            indexByName.put(color, getItemCount() - 1);
        }

        public ColorItem getColor(int position) {
            return (ColorItem) super.getItem(position);
        }

        @Override
        public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // layoutResId stays -1 unless setLayoutResId ran, so it must be set before the list
            // first creates holders.
            final View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            return new ColorHolder(view);
        }

        public void selectByName(String name) {
            Integer index = indexByName.get(name);
            if (index != null)
                toggleSelection(index);
        }

        public void setLayoutResId(int value) {
            layoutResId = value;
        }


        // Sub-classes
        class ColorHolder extends ItemHolder {

            // Variables
            private Oval colorView;

            // Start of ColorHolder's code
            protected ColorHolder(View itemView) {
                super(itemView);
                colorView = itemView.findViewById(R.id.image);
                // The holder handles its own clicks through its onClick override.
                itemView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                super.bind();

                int pos = getAdapterPosition();

                ColorItem item;
                if((item = getColor(pos)) != null) {
                    colorView.setFilled(true);
                    // Color.parseColor throws IllegalArgumentException for strings it cannot
                    // parse, so every added color must be a valid #RRGGBB or #AARRGGBB string.
                    colorView.setColor(Color.parseColor(item.hexColor));
                }
            }

            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);

                // Mirrors the selection state on the item view so selected-state drawables can
                // react.
                itemView.setSelected(selected);

                if (selected) {
                    ColorItem item;

                    int pos = getAdapterPosition();
                    if ((item = getColor(pos)) != null) {
                        // Looks up the preview oval in container on each selection, which needs
                        // setup to have run.
                        Oval oval = container.findViewById(R.id.badgeColor);
                        oval.setColor(Color.parseColor(item.hexColor));
                    }
                }
            }

            @Override
            public void onClick(View view) {
                super.onClick(view);

                int pos = getAdapterPosition();
                // Toggles only when the clicked position maps to an item.
                if (getColor(pos) != null)
                    toggleSelection(pos);
            }
        }

        class ColorItem extends AdapterItem {
            // Variables
            String hexColor = "#000000";

            // Start of ColorItem's code
            public ColorItem(String hexColor) {
                this.hexColor  = hexColor;
            }
        }
    }

    class BadgeAdapter extends SelectableAdapter<BadgeAdapter.BadgeHolder, BadgeAdapter.BadgeItem> {

        // Variables
        private int layoutResId = -1;
        /**
         * Maps each name to its list index for selectByName. A repeated name would point at its
         * last entry.
         */
        private HashMap<String, Integer> indexByName = new HashMap<>();

        // Start of BadgeAdapter's code
        public BadgeAdapter() {}

        public void addBadge(String name, int imageResId) {
            addItem(new BadgeItem(name, imageResId));
            indexByName.put(name, getItemCount() - 1);
        }

        public BadgeItem getBadge(int position) {
            return (BadgeItem) super.getItem(position);
        }

        @Override
        public BadgeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            return new BadgeHolder(view);
        }

        public void selectByName(String name) {
            Integer index = indexByName.get(name);
            if (index != null)
                toggleSelection(index);
        }

        public void setLayoutResId(int value) {
            layoutResId = value;
        }


        // Sub-classes
        class BadgeHolder extends ItemHolder {

            // Variables
            private ImageView imageView;

            // Start of BadgeHolder's code
            protected BadgeHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);

                itemView.setOnClickListener(this);
            }

            @Override
            public void bind() {
                super.bind();

                int pos = getAdapterPosition();

                BadgeItem item;
                if((item = getBadge(pos)) != null) {
                    // Shows the drawable registered with addBadge for this row.
                    imageView.setImageResource(item.imageResId);
                }
            }

            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);

                itemView.setSelected(selected);

                if (selected) {
                    BadgeItem item;

                    int pos = getAdapterPosition();
                    if ((item = getBadge(pos)) != null) {
                        // Looks up the preview ImageView in container on each selection, so setup
                        // must have run. Deselection leaves the last image shown.
                        ImageView imageView = container.findViewById(R.id.badgeImage);
                        imageView.setImageResource(item.imageResId);
                    }
                }
            }

            @Override
            public void onClick(View view) {
                super.onClick(view);

                int pos = getAdapterPosition();
                if (getBadge(pos) != null)
                    toggleSelection(pos);
            }
        }

        class BadgeItem extends AdapterItem {
            // Variables
            String name = null;
            int imageResId = -1;

            // Start of BadgeItem's code
            public BadgeItem(String name, int imageResId) {
                this.name       = name;
                this.imageResId = imageResId;
            }
        }
    }

    /**
     * Serves a fixed list of prebuilt views as pager pages. Pages are only ever appended, never
     * removed from the list.
     */
    class BadgePagerAdapter extends PagerAdapter {

        // Variables
        private ArrayList<PageEntry> pages = new ArrayList<>();


        // Start of BadgePagerAdapter's code
        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            try {
                // Detaches the page view but keeps it in pages, so instantiateItem can re-add the
                // same view when the user pages back.
                container.removeView((View) object);
            }
            catch(Exception e){}
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return pages.indexOf(object);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = null;
            try {
                // The stored view is both what gets added and the key object the pager holds,
                // which is why isViewFromObject compares by identity.
                view = pages.get(position).view;
                container.addView(view);
            }
            catch(Exception e){}
            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }


        public void addPage(int position, View view) {
            // position is used only as the tab's icon source. The page's place in the pager is its
            // index in this list.
            pages.add(new PageEntry(position, view));
        }

        public PageEntry getPage(int index) {
            return pages.get(index);
            }

        // Sub-classes
        class PageEntry {
            // Variables
            int  position = -1;
            View view = null;

            // Start of PageEntry's code
            public PageEntry(int position, View view) {
                this.position = position;
                this.view = view;
            }
        }
    }
}
