/*
 * Turns taps and long presses on RecyclerView rows into callbacks that carry the row view and its
 * adapter position. Each intercepted event records the RecyclerView and the child under the
 * finger, then feeds a GestureDetector whose tap and long-press handlers read those fields. The
 * listener never claims an event, so scrolling and the rows' own clicks keep working.
 */
package kr.co.talravo.lb.android.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;
    private View childView;
    private RecyclerView recyclerView;
    private OnItemClickListener listener;
    
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        this.recyclerView = recyclerView;
        // This is stored in a field because the gesture callbacks only get the MotionEvent. It is
        // null when the touch lands between rows, and then the detector is not fed.
        childView = recyclerView.findChildViewUnder(e.getX(), e.getY());

        if (childView != null && listener != null) {
            gestureDetector.onTouchEvent(e);
        }

        // The touch is only observed here; because of this false, the empty onTouchEvent below is
        // never sent events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnItemClickListener {

        boolean onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                super.onSingleTapUp(e);

                if (recyclerView != null && childView != null && RecyclerItemClickListener.this.listener != null) {
                    // A negative position, such as NO_POSITION for a row being removed or not yet
                    // bound, skips the callback. The boolean that onItemClick returns is ignored.
                    if (recyclerView.getChildAdapterPosition(childView) >= 0) {
                        RecyclerItemClickListener.this.listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }

                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);

                if (recyclerView != null && childView != null && RecyclerItemClickListener.this.listener != null) {
                    if (recyclerView.getChildAdapterPosition(childView) >= 0) {
                        RecyclerItemClickListener.this.listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            }
        });
    }
}
