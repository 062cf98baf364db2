/*
 * Spaces RecyclerView items in rows of spanCount: every item gets the left and right offsets, the
 * first row adds innerTop to top, and the last row adds innerBottom to bottom.
 */
package d.a.a.d.a.grid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    public int
            itemWidth = 0,

    spanCount = 1,
            left = 0,
            top = 0,
            right = 0,
            bottom = 0,

    innerLeft = 0,
            innerTop = 0,
            innerRight = 0,
            innerBottom = 0;

    public GridSpacingDecoration(int left, int top, int right, int bottom, int innerLeft, int innerTop, int innerRight, int innerBottom) {
        setOffsets(left, top, right, bottom, innerLeft, innerTop, innerRight, innerBottom);
    }

    private void setOffsets(int left, int top, int right, int bottom, int innerLeft, int innerTop, int innerRight, int innerBottom) {
        this.left   = left;
        this.top    = top;
        this.right  = right;
        this.bottom = bottom;

        this.innerLeft   = innerLeft;
        this.innerTop    = innerTop;
        this.innerRight  = innerRight;
        this.innerBottom = innerBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.left = this.left;
        outRect.right = this.right;

        int position = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();

        // Set top
        outRect.top = position < spanCount ? this.top + this.innerTop : this.top;

        // Set bottom
        int n = itemCount % spanCount;
        // n is the size of a partly filled last row, or 0 when that row is full. With 10 items and
        // a span of 3, n = 1, so only position 9 gets the extra bottom; with 9 items, positions 6
        // to 8 do. spanCount must be at least 1.
        outRect.bottom = position < itemCount - (n == 0 ? spanCount : n) ? this.bottom : this.bottom + this.innerBottom;
    }
}
