/*
 * Provides a horizontally scrolling tab bar bound to a ViewPager. setupWithViewPager clears the
 * strip, registers a PageChangeRelay and adds one title tab per adapter page, each wrapped in a
 * clickable FrameLayout; TabClickListener maps a tapped container to its index and selects that
 * page. PageChangeRelay passes scroll progress to SlidingTabStrip, which stores the selected
 * position and offset and, in onDraw, paints the indicator between tabs, the bottom border and the
 * dividers, while scrollToTab keeps the selected tab in view. Title color, title size and the
 * fullscreen flag are read only when tabs are created, so they must be set before
 * setupWithViewPager.
 */
package kr.co.talravo.lb.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ColoredTabLayout extends HorizontalScrollView {
    // The tabStrip, which will contain the views representing each tab
    private SlidingTabStrip tabStrip;
    // ViewPager that we are associated with
    private ViewPager viewPager;
    // User-provided page change listener, which is relayed to inside class
    private ViewPager.OnPageChangeListener pageChangeListener;
    // Listener for tab click to listener position and call back
    private View.OnClickListener tabClickListener;
    // Optional listener for tab clicks from within code
    private OnTabClickListener tabClickCallback;
    // Offset kept to the left of the selected tab when scrolling
    private int scrollOffset;
    // Defaults to true. Set using setFullscreen()
    private boolean fullscreen = true;
    // When set by setTitleTextColor() we set this to true and use titleTextColor for all tabs
    private boolean titleColorSet = false;
    // Default title text Color
    private int titleTextColor = Color.TRANSPARENT;
    // When set by setTitleTextSize() we set this to true and use titleTextSize for all tabs
    private boolean titleSizeSet = false;
    // Default title text size
    private int titleTextSize = 0;

    // Constructor : all super constructors done, initialized view
    public ColoredTabLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    // Constructor
    public ColoredTabLayout(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    // Add tab with title
    private void addTab(CharSequence title) {
        // The container, not the title view, receives the click listener, because TabClickListener
        // matches clicks against the strip's direct children, which are these containers.
        FrameLayout frameLayout = createTabContainer(getContext());
        View view = createTabView(TABINT_TITLE, title, null, null);
        frameLayout.setOnClickListener(tabClickListener);
        frameLayout.addView(view);
        tabStrip.addView(frameLayout, createTabLayoutParams());
        // Keeps the title's original color list so the strip can restore it after tinting the
        // selected tab; it stays null for non-text content.
        TabHolder tabHolder = new TabHolder();
        tabHolder.container = frameLayout;
        if (view instanceof TextView) {
            tabHolder.textColors = ((TextView) view).getTextColors();
        }
        tabStrip.addTab(tabHolder);
    }

    // Layout parameter
    private LinearLayout.LayoutParams createTabLayoutParams() {
        LinearLayout.LayoutParams layoutParams = null;
        // Fullscreen gives every tab weight 1 so the tabs share the strip width equally; otherwise
        // each tab is only as wide as its content.
        if (fullscreen) {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        } else {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    // View create
    private View createTabView(int tabInt, CharSequence title, Drawable drawable, View viewContents) {
        View view = null;
        Context context = getContext();
        // An unknown type leaves view null, which the caller would then add as a child.
        switch (tabInt) {
            case TABINT_TITLE : {
                TextView textView = new TextView(context);
                view = textView;
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setAllCaps(false);
                // 16 dp of padding on every side, e.g. 48 px at density 3.
                int padding = (int)(getResources().getDisplayMetrics().density * 16);
                view.setPadding(padding, padding, padding, padding);

                if (titleColorSet) {
                    textView.setTextColor(titleTextColor);
                }
                if (titleSizeSet) {
                    // The single-argument setTextSize reads the value as sp, replacing the 12 sp
                    // default above.
                    textView.setTextSize(titleTextSize);
                }
                textView.setText(title);
                break;
            }

            case TABINT_ICON : {
                ImageView imageView = new ImageView(context);
                view = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageDrawable(drawable);
                break;
            }

            case TABINT_CUSTOM : {
                view = viewContents;
                break;
            }
        }
        return view;
    }

    // Initialization
    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroll view's width, which the weighted fullscreen
        // layout needs in order to fill the bar.
        setFillViewport(true);
        // Margin kept to the left of the selected tab when scrolling, e.g. 48 px at density 2.
        scrollOffset = (int)(getResources().getDisplayMetrics().density * 24);
        tabClickListener = new TabClickListener();
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


    // Add tabs that get title from our adapter
    private void populateFromAdapter() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter no tabs are created; a null page title gives an empty tab.
        if (adapter != null) {
            final int count = adapter.getCount();
            for (int index = 0; index < count; index++) {
                addTab(adapter.getPageTitle(index));
            }
        }
    }


    // Scroll the tab strip with offset
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if ((tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
            return;
        }
        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // The first tab at rest scrolls flush left; any other position keeps scrollOffset of
            // room, e.g. left 300 plus offset 60 minus 48 gives scrollX 312.
            int extraOffset = (tabIndex > 0) || (positionOffset > 0) ? scrollOffset : 0;
            int targetScrollX = selectedChild.getLeft() + positionOffset - extraOffset;
            scrollTo(targetScrollX, 0);
        }
    }

    // Set content
    private void setTabContent(int tabIndex, int selection, Drawable drawable, View content) {
        // The index must refer to an existing tab, or the list lookup throws; the new content
        // replaces whatever the container held.
        TabHolder tabHolder = tabStrip.getTabHolder(tabIndex);
        FrameLayout container = (tabHolder.container);
        container.removeAllViews();
        container.addView(createTabView(selection, null, drawable, content));
    }


    @SuppressLint("UseCompatLoadingForDrawables") protected FrameLayout createTabContainer(Context context) {
        FrameLayout container = new FrameLayout(context);
        Resources.Theme theme = getContext().getTheme();
        TypedValue mTypedValue = new TypedValue();
        // Resolves the theme's press-feedback drawable and uses it as the container's foreground;
        // on Lollipop and later it is loaded with the theme applied.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, mTypedValue, true);
        int selectableItemBackground = mTypedValue.resourceId;
        int currentApiVersion = Build.VERSION.SDK_INT;
        Resources res = context.getResources();
        container.setForeground(currentApiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP ?
                res.getDrawable(selectableItemBackground, theme) : res.getDrawable(selectableItemBackground));
        return container;
    }



    /******************************************************************************
     * Public Methods
     *****************************************************************************/
    public int getTabCount() {
        // Counts tab holders, which setupWithViewPager clears together with the child views.
        return tabStrip.getTabCount();
    }

    // Corner radius of TAB background
    // Default gravity state sets CENTER
    public void setTabBackground(int radius, int gravity) {
        // The radius is in dp and is converted by the strip; gravity chooses which corners
        // createIndicatorPath rounds, and only takes effect when no indicator bitmap is set and
        // the radius is above zero.
        tabStrip.setCornerRadius(radius, gravity);
    }

    // Icon resource of tab
    public void setTabIconRes(int index, int resoId) {
        setTabIcon(index, ContextCompat.getDrawable(getContext(), resoId));
    }

    // Drawable icon of tab
    public void setTabIcon(int index, Drawable icon) {
        setTabContent(index, TABINT_ICON, icon, null);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolls the bar to the pager's current page on attach, without the offset used for a
        // partial scroll.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    // Custom view of tab
    public void setTabView(int index, View view) {
        setTabContent(index, TABINT_CUSTOM, null, view);
    }


    // Bottom Border
    public void setBottomBorderThickness(int thickness) {
        tabStrip.setBottomBorderThickness(thickness);
    }


    // Bottom border resource
    public void setBottomBorderThicknessRes(int resource) {
        // getDimension returns pixels, and the cast truncates the fraction.
        setBottomBorderThickness((int)getContext().getResources().getDimension(resource));
    }

    // Color the selected tab with the indicator color
    public void setColoredIndicatorView(boolean colors) {
        // When true, the strip tints the selected tab's text or icon with the indicator color and
        // restores the previously selected tab.
        tabStrip.setColoredTabs(colors);
    }

    // Set a custom colorizer for the indicator and divider colors
    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // A custom colorizer overrides the default until setDividerColors or setIndicatorColors
        // clears it.
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    // Set the colors to be used for dividers
    public void setDividerColors(int ... colors) {
        tabStrip.setDividerColors(colors);
    }

    // Set resource color
    public void setDividerColorsRes(int ... resource) {
        int colors[] = new int[resource.length];
        for (int index = 0; index < resource.length; index++) {
            // API 23 and later read the color through the Context; older versions use the
            // Resources overload.
            colors[index] = Build.VERSION.SDK_INT >= 23 ?
                    getContext().getColor(resource[index]) : getContext().getResources().getColor(resource[index]);
        }
        tabStrip.setDividerColors(colors);
    }

    // Set fullscreen : must be built at the beginning
    public void setFullscreen(boolean fullscreen) {
        // Only createTabLayoutParams reads this flag, so it affects tabs added afterwards, not
        // existing ones.
        this.fullscreen = fullscreen;
    }

    // Set color of the Indicator View
    public void setIndicatorColors(int ... colors) {
        tabStrip.setIndicatorColors(colors);
    }

    // Set resource number of indicator view
    public void setIndicatorColorsRes(int ... resource) {
        int[] colors = new int[resource.length];
        for (int index = 0; index < resource.length; index++) {
            colors[index] = Build.VERSION.SDK_INT >= 23 ?
                    getContext().getColor(resource[index]) : getContext().getResources().getColor(resource[index]);
        }
        tabStrip.setIndicatorColors(colors);
    }

    // Set the gravity for the indicator
    // Use Gravity.TOP for top, Gravity.BOTTOM for bottom. Defaults to BOTTOM
    public void setIndicatorGravity(int gravity) {
        // The strip treats only Gravity.TOP as top; every other value draws the indicator at the
        // bottom.
        tabStrip.setIndicatorGravity(gravity);
    }

    // Set the height (dp) of the indicator
    public void setIndicatorHeight(int height) {
        // The value is in dp, e.g. 4 at density 2.5 becomes 10 px.
        tabStrip.setIndicatorHeight(height);
    }

    public void setIndicatorHeightFull(boolean fullHeightIndicator) {
        // A full-height indicator spans the whole strip and ignores indicatorHeight.
        tabStrip.setIndicatorHeightFull(fullHeightIndicator);
    }

    // Set height for indicator resource
    public void setIndicatorHeightRes(int resource) {
        // Unlike setIndicatorHeight, the resource value is already in pixels and is stored without
        // density scaling.
        tabStrip.indicatorHeight = getContext().getResources().getDimensionPixelSize(resource);
    }

    // Listener
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // The relay calls this listener after it has updated the strip and the scroll position.
        this.pageChangeListener = listener;
    }

    public void setOnTabClickListener(OnTabClickListener tabClickListener) {
        this.tabClickCallback = tabClickListener;
    }

    // Sets the color filter of tab image views
    public void setTabViewColor(int color) {
        // The color is applied to icon tabs in the first-draw reset and when a previously selected
        // icon tab is restored; TRANSPARENT removes the filter instead.
        tabStrip.setTabIconColor(color);
    }

    // Set title text color
    public void setTitleTextColor(int color) {
        // Only title tabs created after this call get the color.
        titleTextColor = color;
        titleColorSet = true;
    }

    // Set title text color
    public void setTitleTextColorRes(int resource) {
        titleTextColor = Build.VERSION.SDK_INT >= 23 ?
                getContext().getColor(resource) : getContext().getResources().getColor(resource);
        titleColorSet = true;
    }

    // Set title text size
    public void setTitleTextSize(int size) {
        titleTextSize = size;
        titleSizeSet = true;
    }

    // Set title text size resource
    public void setTitleTextSizeRes(int resource) {
        // getDimension gives pixels, so the value is converted back to sp before it is used.
        titleTextSize = (int)(getContext().getResources().getDimension(resource) / getContext().getResources().getDisplayMetrics().scaledDensity);
        titleSizeSet = true;
    }

    // Associate a ViewPager; its page changes are passed on to the sliding tab strip
    public void setupWithViewPager(final ViewPager viewPager) {
        // Child views and holders are cleared together so a strip child index still matches its
        // holder.
        tabStrip.removeAllViews();
        tabStrip.tabs.clear();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // Each call registers another relay; this method never removes relays added earlier.
            viewPager.addOnPageChangeListener(new PageChangeRelay());
            populateFromAdapter();
        }
    }

    private class PageChangeRelay implements ViewPager.OnPageChangeListener {
        /**
         * The last reported scroll state, used to tell an idle jump apart from a drag or settle
         * that onPageScrolled is already animating.
         */
        private int scrollState;

        // viewpager calls this method
        // scrollstrip setting
        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabStripChildCount = tabStrip.getChildCount();
            if ((position < 0) || (position >= tabStripChildCount)) {
                return;
            }
            tabStrip.setSelectedPosition(position, positionOffset);
            View selectedTitle = tabStrip.getChildAt(position);
            // The partial-page progress becomes a pixel offset, e.g. 0.25 of a 200 px tab gives 50
            // px.
            int extraOffset = (selectedTitle != null) ? (int)(positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        // callback method : get tab state change
        @Override public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        // callback method : get current position
        @Override public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator, so only an
            // idle selection jumps straight to the new tab.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelectedPosition(position, 0.0f);
                scrollToTab(position, 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * Pairs a tab's container with its title's original colors for later restoring.
     */
    static class TabHolder {
        FrameLayout container = null;
        ColorStateList textColors = null;
    }

    static class SlidingTabStrip extends LinearLayout {

        /**
         * Keeps the RGB channels and replaces the alpha, e.g. 0x26 gives about 15% opacity.
         */
        private static int withAlpha(int color, byte alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        /**
         * ratio weights color1: at 0.25, red channels of 200 and 0 give 50.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            final float inverseRatio = 1f - ratio;
            float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
            float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
            float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
            float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverseRatio);
            return Color.argb((int)a, (int)r, (int)g, (int)b);
        }
        private int bottomBorderThickness;
        private final Paint bottomBorderPaint;
        private final Paint indicatorPaint;
        private final Paint dividerPaint;
        /**
         * Dividers are half the strip height; onDraw clamps the ratio to [0, 1].
         */
        private final float dividerHeightRatio;
        private final int dividerColor;
        private final int shadowRadius;
        private final SimpleTabColorizer defaultColorizer;
        private ArrayList<TabHolder> tabs;
        // Optional bitmap drawn as the indicator
        private Bitmap indicatorBitmap;
        /**
         * Offsets applied when drawing indicatorBitmap: X is added to the selected tab's left
         * edge, and Y is the top position.
         */
        private int bitmapOffsetX;
        private int bitmapOffsetY;
        private int selectedIndicatorColor;
        private int indicatorHeight;
        private boolean fullHeightIndicator = false;
        private int indicatorGravity;
        private int tabIconColor = Color.TRANSPARENT;
        private int selectedPosition = 0;
        /**
         * -1 means no earlier selection, so no previously selected tab is restored.
         */
        private int previousPosition = -1;
        private float selectionOffset;
        private float cornerRadius = 0.0f;
        private int cornerGravity = Gravity.CENTER;
        private boolean coloredTabs = false;
        // Reset the tab colors once on the first draw
        private boolean resetColorsPending = true;
        private TabColorizer customColorizer;

        SlidingTabStrip(Context context) {
            this(context, null);
        }

        SlidingTabStrip(Context context, AttributeSet attrs) {
            super(context, attrs);
            setWillNotDraw(false);
            final float density = getResources().getDisplayMetrics().density;
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
            final int themeForegroundColor = outValue.data;
            tabs = new ArrayList<>();
            // 2 dp rounded up, e.g. 3 px at density 1.5.
            shadowRadius = (int)Math.ceil(getResources().getDisplayMetrics().density * 2);
            dividerColor = withAlpha(themeForegroundColor, (byte)0x26);
            defaultColorizer = new SimpleTabColorizer();
            // Lollipop and later take the theme's colorAccent; older versions use a fixed ARGB
            // constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.getTheme().resolveAttribute(android.R.attr.colorAccent, outValue, true);
                defaultColorizer.setIndicatorColors(outValue.data);
                selectedIndicatorColor = outValue.data;
            } else {
                defaultColorizer.setIndicatorColors(0xff33b5e5);
                selectedIndicatorColor = 0xff33b5e5;
            }
            // Default divider color: the theme foreground at alpha 0x20.
            defaultColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte)0x20));
            // Starts at zero, so the bottom border has no height until a thickness is set.
            bottomBorderThickness = (int)(0 * density);
            bottomBorderPaint = new Paint();
            bottomBorderPaint.setColor(dividerColor);
            indicatorHeight = (int)(4 * density);
            indicatorGravity = Gravity.BOTTOM;
            indicatorPaint = new Paint();
            dividerHeightRatio = 0.5f;
            dividerPaint = new Paint();
            dividerPaint.setStrokeWidth((int)(1 * density));
        }

        // Build the indicator path, rounding the corners on the side given by gravity
        public static Path createIndicatorPath(float left, float top, float right, float bottom, float rx, float ry, int gravity) {
            Path path = new Path();
            if (rx < 0f) { rx = 0f; }
            if (ry < 0f) { ry = 0f; }
            float width = right - left;
            float height = bottom - top;
            // For example, a 100 × 8 indicator with radius 10 keeps rx 10 but clamps ry to 4.
            if (rx > width / 2f) { rx = width / 2f; }
            if (ry > height / 2) { ry = height / 2; }
            switch (gravity) {
                default: {
                    path.moveTo(right, top);
                    path.lineTo(left, top);
                    path.lineTo(left, bottom);
                    path.lineTo(right, bottom);
                    break;
                }

                case Gravity.CENTER: {
                    path.moveTo(right, top + ry);
                    path.rQuadTo(0.0f, -ry, -rx, -ry);
                    path.rLineTo(-(width - 2 * rx), 0.0f);
                    path.rQuadTo(-rx, 0.0f, -rx, ry);
                    path.rLineTo(0.0f, (height - 2 * ry));
                    path.rQuadTo(0.0f, ry, rx, ry);
                    path.rLineTo(width - 2 * rx, 0f);
                    path.rQuadTo(rx, 0f, rx, -ry);
                    break;
                }

                case Gravity.TOP: {
                    path.moveTo(right, top + ry);
                    path.rQuadTo(0.0f, -ry, -rx, -ry);
                    path.rLineTo(-(width - 2 * rx), 0.0f);
                    path.rQuadTo(-rx, 0.0f, -rx, ry);
                    path.rLineTo(0.0f, height);
                    path.rLineTo(width, 0.0f);
                    break;
                }

                case Gravity.BOTTOM: {
                    path.moveTo(right, top);
                    path.rLineTo(-width, 0.0f);
                    path.rLineTo(0.0f, height - ry);
                    path.rQuadTo(0.0f, ry, rx, ry);
                    path.rLineTo(width - 2 * rx, 0.0f);
                    path.rQuadTo(rx, 0.0f, rx, -ry);
                    break;
                }
            }
            path.close();
            return path;
        }

        // TabHolder methods
        void addTab(TabHolder holder) {
            tabs.add(holder);
        }

        TabHolder getTabHolder(int position) {
            return tabs.get(position);
        }

        // Get number of tabStrip
        int getTabCount() {
            return tabs.size();
        }

        // Update the selected position and its offset
        void setSelectedPosition(int position, float positionOffset) {
            // Stores the old position so onDraw can restore that tab's colors when coloredTabs is
            // on.
            previousPosition = selectedPosition;
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        void setBottomBorderThickness(int bottomBorderThickness) {
            this.bottomBorderThickness = bottomBorderThickness;
        }

        // set colored icons function
        void setColoredTabs(boolean state) {
            this.coloredTabs = state;
        }

        // Set a custom colorizer for the indicator and divider colors
        void setCustomTabColorizer(TabColorizer customTabColorizer) {
            this.customColorizer = customTabColorizer;
            invalidate();
        }

        // Sets the colors to be used for dividers
        void setDividerColors(int ... colors) {
            customColorizer = null;
            defaultColorizer.setDividerColors(colors);
            invalidate();
        }

        // Sets the colors to be used for indicator
        void setIndicatorColors(int ... colors) {
            customColorizer = null;
            defaultColorizer.setIndicatorColors(colors);
            invalidate();
        }

        void setIndicatorGravity(int gravity) {
            this.indicatorGravity = gravity;
        }

        void setIndicatorHeight(int indicatorHeight) {
            // Converts dp to pixels at the current density.
            this.indicatorHeight = (int)(indicatorHeight * getResources().getDisplayMetrics().density);
        }

        public void setIndicatorHeightFull(boolean fullHeight) {
            this.fullHeightIndicator = fullHeight;
        }

        /**
         * With tabs present, selectedPosition must already be a valid index, since it is used to
         * look up a child and a tab holder.
         */
        @Override protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int tabCount = getChildCount();
            // Clamps the ratio to [0, 1] before scaling, e.g. 0.5 of a 48 px strip gives 24 px.
            final int dividerHeightPx = (int)(Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
            final TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

            // With no tabs, only the border and dividers are drawn.
            if (tabCount > 0) {
                final View selectedTitle = getChildAt(selectedPosition);
                int selectedLeft = selectedTitle.getLeft();
                int selectedRight = selectedTitle.getRight();
                int color = tabColorizer.getIndicatorColor(selectedPosition);
                // Runs once, on the first draw that has tabs: it restores stored title colors and
                // applies the icon color, or clears it, on every tab.
                if (resetColorsPending) {
                    for (int index = 0; index < tabs.size(); index++) {
                        TabHolder tab = tabs.get(index);
                        if (tab.container.getChildCount() > 0) {
                            final View child = tab.container.getChildAt(0);
                            if (child instanceof TextView) {
                                ((TextView)child).setTextColor(tab.textColors);
                            } else if (child instanceof ImageView) {
                                if (tabIconColor == Color.TRANSPARENT) {
                                    ((ImageView)child).setColorFilter(null);
                                } else {
                                    ((ImageView)child).setColorFilter(tabIconColor);
                                }
                            }
                        }
                    }
                    resetColorsPending = false;
                }
                // Tints the selected tab with this frame's indicator color, before any blending
                // toward the next tab.
                if (coloredTabs) {
                    // color the selected tab
                    TabHolder selectedTab = tabs.get(selectedPosition);
                    if (selectedTab.container.getChildCount() > 0) {
                        final View child = selectedTab.container.getChildAt(0);
                        if (child instanceof TextView)
                            ((TextView)child).setTextColor(color);
                        else if (child instanceof ImageView)
                            ((ImageView)child).setColorFilter(color);
                    }
                    // reset the last selected tab to dull color
                    if ((previousPosition != selectedPosition) && (previousPosition != -1)) {
                        TabHolder previousTab = tabs.get(previousPosition);
                        if (previousTab.container.getChildCount() > 0) {
                            final View child = previousTab.container.getChildAt(0);
                            if (child instanceof TextView)
                                ((TextView)child).setTextColor( previousTab.textColors);
                            else if (child instanceof ImageView) {
                                if (tabIconColor == Color.TRANSPARENT)
                                    ((ImageView)child).setColorFilter(null );
                                else
                                    ((ImageView)child).setColorFilter(tabIconColor);
                            }
                        }
                    }
                }

                // During a swipe the indicator slides toward the next tab, e.g. offset 0.5 between
                // 0–200 and 200–400 spans 100–300.
                if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                    int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                    // Blending runs only when the two tabs' colors differ, moving toward nextColor
                    // as the offset grows.
                    if (color != nextColor) {
                        color = blendColors(nextColor, color, selectionOffset);
                    }
                    // Draw the selection partway between the tabStrip views
                    View nextTitle = getChildAt(selectedPosition + 1);
                    selectedLeft = (int)(selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * selectedLeft);
                    selectedRight = (int)(selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * selectedRight);
                }
                int actHeight = fullHeightIndicator ? height : indicatorHeight;
                indicatorPaint.setColor(color);
                Path path = null;
                // A bitmap takes priority, then a rounded path with a shadow, and otherwise a
                // plain rectangle.
                if (indicatorBitmap != null) {
                    canvas.drawBitmap(indicatorBitmap, selectedLeft + bitmapOffsetX, bitmapOffsetY, indicatorPaint);
                } else if (cornerRadius > 0f) {
                    indicatorPaint.setShadowLayer(shadowRadius, 0f, 0f, Color.argb(0xbf, 0, 0, 0));
                    // Only Gravity.TOP anchors the indicator to the top edge; any other gravity
                    // places it at the bottom.
                    if (indicatorGravity == Gravity.TOP) {
                        path = createIndicatorPath(selectedLeft, 0, selectedRight, actHeight, cornerRadius, cornerRadius, cornerGravity);
                    } else {
                        path = createIndicatorPath(selectedLeft, height - actHeight, selectedRight, height, cornerRadius, cornerRadius, cornerGravity);
                    }
                    canvas.drawPath(path, indicatorPaint);
                } else {
                    // Removes any shadow left on the shared paint by an earlier rounded draw.
                    indicatorPaint.clearShadowLayer();
                    if (indicatorGravity == Gravity.TOP) {
                        canvas.drawRect(selectedLeft, 0, selectedRight, actHeight, indicatorPaint);
                    } else {
                        canvas.drawRect(selectedLeft, height - actHeight, selectedRight, height, indicatorPaint);
                    }
                }
            }

            // Draw the bottom border line
            canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
            // Centres the dividers vertically, e.g. a 24 px divider in a 48 px strip starts at 12.
            int dividerTop = (height - dividerHeightPx) / 2;
            // Draws one divider at the right edge of every tab except the last.
            for (int index = 0; index < (tabCount - 1); index++) {
                View child = getChildAt(index);
                dividerPaint.setColor(tabColorizer.getDividerColor(index));
                canvas.drawLine(child.getRight(), dividerTop, child.getRight(), dividerTop + dividerHeightPx, dividerPaint);
            }
        }

        // Corner Radius of indicator, used if no bitmap is selected
        public void setCornerRadius(int radius, int gravity) {
            // The radius is given in dp and stored in pixels.
            cornerRadius = radius * getResources().getDisplayMetrics().density;
            cornerGravity = gravity;
        }

        // Set color filter to the icon tabStrip
        public void setTabIconColor(int color) {
            tabIconColor = color;
        }

        /**
         * Picks colors by cycling through the arrays, e.g. three colors at position 4 give index
         * 1; an empty array makes the modulo throw.
         */
        private static class SimpleTabColorizer implements TabColorizer {
            private int[] indicatorColors;
            private int[] dividerColors;


            @Override public final int getDividerColor(int position) {
                return dividerColors[position % dividerColors.length];
            }

            @Override public final int getIndicatorColor(int position) {
                return indicatorColors[position % indicatorColors.length];
            }

            void setDividerColors(int... colors) {
                dividerColors = colors;
            }

            void setIndicatorColors(int... colors) {
                indicatorColors = colors;
            }
        }
    }


    /**
     * The strip asks this interface for the indicator color and each divider color on every draw.
     */
    public interface TabColorizer {
        // @return return the color of the indicator used when {@code position} is selected
        int getIndicatorColor(int position);
        // @return return the color of the divider drawn to the right of {@code position}
        int getDividerColor(int position);
    }

    interface OnTabClickListener {
        void onTabClick(View view, int position);
    }

    /**
     * Selects which kind of view createTabView builds for a tab.
     */
    private static final int TABINT_TITLE = 0;
    private static final int TABINT_ICON = 1;
    private static final int TABINT_CUSTOM = 2;


    /**
     * Finds the clicked container among the strip's children by identity, reports it to the
     * optional callback, then selects that page; clicks on views that are not direct children are
     * ignored.
     */
    private class TabClickListener implements View.OnClickListener {
        @Override public void onClick(View view) {
            for (int index = 0; index < tabStrip.getChildCount(); index++) {
                if (view == tabStrip.getChildAt(index)) {
                    if (tabClickCallback != null) {
                        tabClickCallback.onTabClick(view, index);
                    }
                    viewPager.setCurrentItem(index);
                    return;
                }
            }
        }
    }
}
