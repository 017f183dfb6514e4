/*
 * Turns vertical drags over a header and list into one-shot DragUp or DragDown callbacks. The same
 * checkDrag runs from onInterceptTouchEvent, which catches a drag even while a child is handling
 * the gesture. It also runs from onTouchEvent for gestures no child consumed. The caller keeps
 * this in step: it sets the header state via setIsDraggedUp and flags its header animations as
 * running, which blocks reports.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A vertical layout holding a header and a list. A vertical drag reports DragUp while the header
 * is expanded and DragDown while it is collapsed and the list is at its top; each drag gesture
 * reports once, and none is reported while a header animation runs.
 */
public class PullToScaleLayout extends LinearLayout {

    public interface DragListener {
        void DragUp();

        void DragDown();
    }

    private ListView mListView;
    private DragListener dragListener;
    /**
     * reported is reset on each ACTION_DOWN and set by the first report, so each gesture fires at
     * most once.
     */
    private boolean upAniRunning, downAniRunning, reported;
    /** As the caller sets it: true while the header is expanded, false once it is collapsed. */
    private boolean draggedUp = true;
    /**
     * Distance in px a finger must move from the down point before a drag counts.
     */
    private final int touchSlop;
    private float downY;

    public PullToScaleLayout(Context context) {
        this(context, null);
    }

    public PullToScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The header's drag state comes from setIsDraggedUp, so the header view itself is not kept. */
    public void setmHeader(View header) {
    }

    public void setmListView(ListView listView) {
        mListView = listView;
    }

    public void setOnDragListener(DragListener l) {
        dragListener = l;
    }

    public void setIsUpAniRuning(boolean running) {
        upAniRunning = running;
    }

    public void setIsDownAniRuning(boolean running) {
        downAniRunning = running;
    }

    /** true: the header is expanded again (a drag up collapses it); false: it is collapsed. */
    public void setIsDraggedUp(boolean draggedUp) {
        this.draggedUp = draggedUp;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return checkDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        checkDrag(ev);
        // Returning true makes this view receive the rest of a gesture whose down no child
        // consumed.
        return true;
    }

    /** True when this move reports a drag, so the rest of the gesture stays here. */
    private boolean checkDrag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            reported = false;
            // Returning false on down leaves the gesture with the children; interception starts
            // only once a move reports.
            return false;
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || reported || dragListener == null
                || upAniRunning || downAniRunning)
            return false;
        // dy is measured from the down point. With a slop of 16 px, a move to 20 px above it (dy =
        // −20) reports DragUp if the header is expanded.
        float dy = ev.getY() - downY;
        if (dy < -touchSlop && draggedUp) {
            reported = true;
            dragListener.DragUp();
        } else if (dy > touchSlop && !draggedUp && listAtTop()) {
            reported = true;
            dragListener.DragDown();
        }
        return reported;
    }

    private boolean listAtTop() {
        // An unset or empty list counts as at top; otherwise the first row must be position 0 and
        // not scrolled above the top padding.
        if (mListView == null || mListView.getChildCount() == 0)
            return true;
        return mListView.getFirstVisiblePosition() == 0
                && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
    }
}
