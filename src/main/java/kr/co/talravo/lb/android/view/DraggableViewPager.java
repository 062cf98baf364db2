/*
 * A ViewPager whose swipe paging can be switched off at run time. While pagingEnabled is false,
 * both touch hooks return false without calling the superclass, so finger drags never turn pages,
 * but setCurrentItem still moves pages from code.
 */
package kr.co.talravo.lb.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DraggableViewPager extends ViewPager {

    /**
     * This is read on every touch event and starts true in the constructor, so swiping works until
     * setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled;

    public DraggableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Returning false means the event is not intercepted, so child views inside the pages
        // still receive their touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
