/*
 * Replaces ScrollView's momentum with a snap between two positions and reports scroll and pull
 * events to one listener. dispatchTouchEvent records whether a finger is down, and onScrollChanged
 * and onOverScrolled read that flag to tell touch scrolling from programmatic scrolling. A
 * pull-to-load request sets loading until loadADEnds clears it, so only one load is asked for at a
 * time.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * The home page scroller. Its one child is a vertical layout whose children 0 (the big circle
 * part) and 1 (the tools part) are the two blocks passed to the listener. Flings snap to the
 * tools part or back to the top; dragging past the bottom asks the listener to load an ad.
 */
public class HomePageScrollView extends ScrollView {

    public interface ScrollViewListener {
        /** scrollY is the new scroll offset, oldScrollY the old one, blocks the two blocks. */
        void onScrollChanged(int scrollY, int oldScrollY, View[] blocks);

        void onPullToLoad();

        void showAd(int type);
    }

    private ScrollViewListener listener;
    /**
     * touching is true between a down and an up or cancel; moved turns true on the first touch
     * scroll and is never reset; first marks a snap that is waiting for layout.
     */
    private boolean touching, moved, first;
    /**
     * Set when onPullToLoad is called and cleared only by loadADEnds.
     */
    private boolean loading;

    public HomePageScrollView(Context context) {
        super(context);
    }

    public HomePageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.listener = listener;
    }

    /** True once the user has scrolled the view by touch. */
    public boolean getIsMoved() {
        return moved;
    }

    /** With true, flings to the tools part at the next layout pass. */
    public void setFirst(boolean first) {
        this.first = first;
        // Requests a layout pass so that onLayout runs the snap once the blocks have heights.
        if (first)
            requestLayout();
    }

    /** Ends the pending load; when loaded, the listener shows ad type. */
    public void loadADEnds(boolean loaded, int type) {
        // Loading is cleared even when nothing loaded, so the next pull can ask again.
        loading = false;
        if (loaded && listener != null)
            listener.showAd(type);
    }

    /** A positive velocity scrolls to the tools part (block 1), a negative one back to the top. */
    @Override
    public void fling(int velocityY) {
        View block = block(0);
        // The target is block 0's height; a zero velocity, or a missing block, scrolls to the top.
        smoothScrollTo(0, velocityY > 0 && block != null ? block.getHeight() : 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (first) {
            // Cleared before the fling so the snap happens once, not on every later layout.
            first = false;
            fling(1);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Recorded before super so that scroll callbacks caused by this event already see it.
        if (action == MotionEvent.ACTION_DOWN)
            touching = true;
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            touching = false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scrolls that run after the finger lifts, such as the snap, do not mark the view as
        // moved.
        if (touching)
            moved = true;
        View block0 = block(0), block1 = block(1);
        if (listener != null && block0 != null && block1 != null)
            listener.onScrollChanged(t, oldt, new View[]{block0, block1});
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY with a positive scrollY means the scroll is clamped at the bottom, since the
        // clamp at the top is at 0.
        if (clampedY && scrollY > 0 && touching && !loading && listener != null) {
            loading = true;
            listener.onPullToLoad();
        }
    }

    /** The content's child at index; null when there is none (getChildAt gives null then). */
    private View block(int index) {
        View content = getChildAt(0);
        return content instanceof ViewGroup ? ((ViewGroup) content).getChildAt(index) : null;
    }
}
