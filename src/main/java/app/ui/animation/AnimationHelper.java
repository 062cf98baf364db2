/*
 * Lazily created singleton that shows or hides views with a fixed set of fade, scale and slide
 * animations. Each style has one shared show Animation and one shared hide Animation. All show
 * animations report to one VisibilityListener and all hide animations to another.
 * animateViewWithDuration queues the view with the matching listener and starts the animation.
 * When any animation of that direction starts, its listener sets every queued view VISIBLE or GONE
 * and empties its queue. onTimeout discards the instance, so the next getInstance builds a fresh
 * one.
 */
package app.ui.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

import timeout.IdleTimeout;

public class AnimationHelper extends IdleTimeout {
    /**
     * Cleared by onTimeout; getInstance recreates it on demand.
     */
    private static AnimationHelper instance = null;

    private Animation fadeIn = null;
    private Animation fadeOut = null;
    private Animation scaleIn = null;
    private Animation scaleOut = null;
    private Animation slideInTop = null;
    private Animation slideOutTop = null;
    private Animation slideInBottom = null;
    private Animation slideOutBottom = null;

    private VisibilityListener showListener = null;
    private VisibilityListener hideListener = null;

    private AnimationHelper() {
        AccelerateInterpolator accelerator = new AccelerateInterpolator();
        DecelerateInterpolator decelerator = new DecelerateInterpolator();

        this.showListener = new VisibilityListener(true);
        this.hideListener = new VisibilityListener(false);

        // Fades run from alpha 0 to 1 and back, both decelerating. The durations set here are
        // overwritten on each call.
        this.fadeIn = new AlphaAnimation(0.0f, 1.0f);
        this.fadeIn.setDuration(400);
        this.fadeIn.setInterpolator(decelerator);
        this.fadeOut = new AlphaAnimation(1.0f, 0.0f);
        this.fadeOut.setDuration(400);
        this.fadeOut.setInterpolator(decelerator);

        this.scaleIn = new AnimationSet(true);
        // Scales grow from or shrink to zero around the view's own center (pivot 0.5, 0.5 relative
        // to itself).
        this.scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.scaleIn.setDuration(150);
        this.scaleIn.setInterpolator(decelerator);
        this.scaleOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.scaleOut.setDuration(150);
        this.scaleOut.setInterpolator(decelerator);

        // Slides move only vertically, by half the parent's height: the top pair between -0.5 and
        // 0, the bottom pair between 0.5 and 0. Entering slides decelerate and leaving slides
        // accelerate.
        this.slideInTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_PARENT, 0.0f);
        this.slideInTop.setDuration(400);
        this.slideInTop.setInterpolator(decelerator);
        this.slideOutTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f);
        this.slideOutTop.setDuration(400);
        this.slideOutTop.setInterpolator(accelerator);

        this.slideInBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.0f);
        this.slideInBottom.setDuration(400);
        this.slideInBottom.setInterpolator(decelerator);
        this.slideOutBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.5f);
        this.slideOutBottom.setDuration(400);
        this.slideOutBottom.setInterpolator(accelerator);

        // Every show animation shares showListener and every hide animation shares hideListener,
        // which is what lets the queued views be released at animation start.
        this.fadeIn.setAnimationListener(this.showListener);
        this.fadeOut.setAnimationListener(this.hideListener);
        this.scaleIn.setAnimationListener(this.showListener);
        this.scaleOut.setAnimationListener(this.hideListener);
        this.slideInTop.setAnimationListener(this.showListener);
        this.slideOutTop.setAnimationListener(this.hideListener);
        this.slideInBottom.setAnimationListener(this.showListener);
        this.slideOutBottom.setAnimationListener(this.hideListener);
    }

    public static AnimationHelper getInstance() {
        if(instance == null) {
            synchronized(AnimationHelper.class) {
                instance = new AnimationHelper();
            }
        }
        else {
            // A freshly built instance is returned without touch(); only reuse calls it.
            instance.touch();
        }

        return instance;
    }

    @Override
    protected void onTimeout() {
        instance = null;
    }

    public void animateView(View v, byte animationStyle, boolean show) {
        // Uses the 400 ms duration the animations were built with.
        this.animateViewWithDuration(v, animationStyle, show, 400);
    }

    // animationStyle: 0 = fade, 1 = scale, 2 = slide from top, 3 = slide from bottom, other = no animation
    public void animateViewWithDuration(View v, byte animationStyle, boolean show, long duration) {
        Animation anim = null;

        if(show) {
            // Only VISIBLE skips the call, so an INVISIBLE view is animated in as well. For hiding
            // only GONE skips, so INVISIBLE views are animated out and end GONE.
            if(v.getVisibility() == View.VISIBLE) return;

            // The view is queued before the style is checked. With an unknown style the view is
            // shown directly and taken off the queue again.
            this.showListener.addPendingView(v);

            switch(animationStyle) {
                case 0:
                    anim = this.fadeIn;
                    // Because the Animation objects are shared, the duration is set on every call
                    // rather than kept from construction.
                    anim.setDuration(duration);
                    break;
                case 1:
                    anim = this.scaleIn;
                    anim.setDuration(duration);
                    break;
                case 2:
                    anim = this.slideInTop;
                    anim.setDuration(duration);
                    break;
                case 3:
                    anim = this.slideInBottom;
                    anim.setDuration(duration);
                    break;
                default:
                    // remove(Object) drops the queued entry; the nested class's private list is
                    // reachable from the outer class.
                    this.showListener.pendingViews.remove(v);
                    v.setVisibility(View.VISIBLE);
                    return;
            }
        }
        else {
            if(v.getVisibility() == View.GONE) return;

            this.hideListener.addPendingView(v);

            switch(animationStyle) {
                case 0:
                    anim = this.fadeOut;
                    anim.setDuration(duration);
                    break;
                case 1:
                    anim = this.scaleOut;
                    anim.setDuration(duration);
                    break;
                case 2:
                    anim = this.slideOutTop;
                    anim.setDuration(duration);
                    break;
                case 3:
                    anim = this.slideOutBottom;
                    anim.setDuration(duration);
                    break;
                default:
                    this.hideListener.pendingViews.remove(v);
                    v.setVisibility(View.GONE);
                    return;
            }
        }

        // Example: a GONE view with style 2 and 250 ms is queued on showListener, slideInTop gets
        // 250 ms, and the listener makes the view VISIBLE when the slide starts.
        v.startAnimation(anim);
    }

    /**
     * One instance per direction; showing picks the visibility applied to the queued views.
     */
    private static class VisibilityListener implements Animation.AnimationListener {
        private boolean showing = false;
        private ArrayList<View> pendingViews = null;

        public VisibilityListener(boolean showing) {
            this.showing = showing;
            this.pendingViews = new ArrayList<View>();
        }

        public void addPendingView(View v) {
            if(this.pendingViews != null) {
                this.pendingViews.add(v);
            }
        }

        /**
         * Drains the whole queue on any start, so views queued by other calls in the same
         * direction are switched too.
         */
        @Override
        public void onAnimationStart(Animation animation) {
            try {
                if(this.showing) {
                    while(this.pendingViews.size() > 0) {
                        this.pendingViews.get(0).setVisibility(View.VISIBLE);
                        this.pendingViews.remove(0);
                    }
                }
                else {
                    while(this.pendingViews.size() > 0) {
                        this.pendingViews.get(0).setVisibility(View.GONE);
                        this.pendingViews.remove(0);
                    }
                }
            }
            catch(Exception ex) {}
        }

        /**
         * Visibility is already set at start, so the end needs no work.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
