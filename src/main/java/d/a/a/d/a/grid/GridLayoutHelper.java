/*
 * Sets up a RecyclerView with a spacing decoration and a linear, grid or staggered layout manager,
 * and recomputes the span count from an available width. Construction runs init, then
 * initDecoration, then configureLayoutManager. The decoration must exist first, because the grid
 * cases store their span count into it. That count is floor((width - innerLeft - innerRight) /
 * (itemWidth + left + right)), at least 1, and storing it keeps the decoration's row spacing in
 * step with the manager's columns.
 */
package d.a.a.d.a.grid;

import android.content.Context;
import android.graphics.Rect;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class GridLayoutHelper {
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private GridSpacingDecoration itemDecoration = null;
    private int layoutType = 0; // 0 = LinearLayoutManager | 1 = GridLayoutManager | 2 = StaggeredGridLayout

    /**
     * layoutType selects the manager using the codes noted on the field above, and any other value
     * gives a linear manager. spanCount is passed to storeSpanCount as the width from which the
     * count is derived.
     */
    public static class GridParams {
        public int
                itemWidth = 0,
                spanCount = 0,
                layoutType = 0,
                orientation = LinearLayout.VERTICAL;

        public boolean reverseLayout = false;

        public GridParams(int itemWidth, int spanCount) {
            this.itemWidth = itemWidth;
            this.spanCount = spanCount;
        }
    }

    /**
     * Example: a width of 1080 and a cellWidth of 300 give floor(3.6) = 3. A width narrower than
     * one cell gives 0, which is raised to 1. A cellWidth of 0 with a positive width becomes
     * Integer.MAX_VALUE after the int cast.
     */
    public static int computeSpanCount(float width, float cellWidth) {
        int count = (int) Math.floor(width / cellWidth);
        return count >= 1 ? count : 1;
    }

    // Grid 뷰의 패딩 빼고 span 개수 구하기
    public static int computeSpanCountWithPadding(float width, float paddingLeft,float paddingRight, float cellWidth, float marginLeft, float marginRight) {
        // Example: a width of 1080, padding of 16 and 16, a cell of 300 and margins of 8 and 8
        // give floor(1048 / 316) = 3.
        return computeSpanCount(width - paddingLeft - paddingRight, cellWidth + marginLeft + marginRight);
    }

    /**
     * Only grid and staggered managers change; a linear manager is left as is. Removing the
     * decoration before changing the count keeps it from being attached twice, and adding it back
     * makes RecyclerView recompute offsets with the new spanCount. Exceptions from either step are
     * printed and ignored.
     */
    public static void applySpanCount(int screenWidth, RecyclerView gridView, GridSpacingDecoration itemDecoration, RecyclerView.LayoutManager layoutManager) {
        // span 개수를 구해서 set
        if(layoutManager instanceof GridLayoutManager) {
            try {
                gridView.removeItemDecoration(itemDecoration);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GridLayoutManager gridLayout = ((GridLayoutManager) layoutManager);
            int spanCount = GridLayoutHelper.storeSpanCount(itemDecoration, screenWidth);
            gridLayout.setSpanCount(spanCount);
            try {
                gridView.addItemDecoration(itemDecoration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(layoutManager instanceof StaggeredGridLayoutManager) {
            try {
                gridView.removeItemDecoration(itemDecoration);
            } catch (Exception e) {
                e.printStackTrace();
            }
            StaggeredGridLayoutManager gridLayout = ((StaggeredGridLayoutManager) layoutManager);
            int spanCount = GridLayoutHelper.storeSpanCount(itemDecoration, screenWidth);
            gridLayout.setSpanCount(spanCount);
            try {
                gridView.addItemDecoration(itemDecoration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the count into the decoration and returns it, so the decoration and the layout
     * manager share one value.
     */
    public static int storeSpanCount(GridSpacingDecoration itemDecoration, int width) {
        return itemDecoration.spanCount = computeSpanCountWithPadding(width, itemDecoration.innerLeft, itemDecoration.innerRight, itemDecoration.itemWidth, itemDecoration.left, itemDecoration.right);
    }

    public GridLayoutHelper(Context context,RecyclerView gridView, Rect parentOffset, Rect item, GridParams params) {
        init(context, gridView, parentOffset, item, params);
    }

    public int getLayoutType() {
        return layoutType;
    }

    public void setSpanCount(int width) {
        applySpanCount(width, recyclerView, itemDecoration, layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces any earlier layout manager. The linear case leaves the decoration's spanCount
     * unchanged, which is 1 for a fresh decoration.
     */
    public void configureLayoutManager(Context context, final GridParams params) {
        switch (params.layoutType) {
            case 1:
                // span 개수 저장
                int spanCount = storeSpanCount(itemDecoration, params.spanCount);
                layoutManager = new GridLayoutManager(context, spanCount, params.orientation, params.reverseLayout);
                layoutType = 1;
                break;
            case 2:
                spanCount = storeSpanCount(itemDecoration, params.spanCount);
                layoutManager = new StaggeredGridLayoutManager(spanCount, params.orientation);
                layoutType = 2;
                break;
            case 0:
            default:
                layoutManager = new LinearLayoutManager(context, params.orientation, params.reverseLayout);
                layoutType = 0;
                break;
        }
        layoutManager.setItemPrefetchEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * outerMargin sets the per-item offsets, and innerMargin sets the inner* values that serve as
     * grid padding.
     */
    public void initDecoration(Context context, Rect outerMargin, Rect innerMargin, GridParams params) {
        itemDecoration = new GridSpacingDecoration(
                outerMargin.left, outerMargin.top, outerMargin.right, outerMargin.bottom,
                innerMargin.left, innerMargin.top, innerMargin.right, innerMargin.bottom);
        itemDecoration.itemWidth = params.itemWidth;

        try {
            recyclerView.addItemDecoration(itemDecoration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        configureLayoutManager(context, params);
    }

    /**
     * recyclerView must be set first, because initDecoration attaches the decoration to it.
     */
    public void init(Context context, RecyclerView recyclerView, Rect outer, Rect inner, GridParams params) {
        this.recyclerView = recyclerView;
        initDecoration(context, outer, inner, params);
    }
}
