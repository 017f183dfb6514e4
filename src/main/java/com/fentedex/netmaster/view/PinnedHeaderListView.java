/*
 * Paints a pinned section header over a ListView whose adapter is a PinnedSectionAdapter.
 * setAdapter keeps a typed reference and hooks an observer that drops the cached header on any
 * data change. After the rows are drawn, dispatchDraw finds the section of the first visible
 * adapter row. It rebuilds and measures the header only when that section changed or the cache was
 * dropped, then paints it at the top padding.
 */
package com.fentedex.netmaster.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fentedex.netmaster.adapter.PinnedSectionAdapter;

/**
 * A ListView that, with a PinnedSectionAdapter, draws the header of the section at the top pinned
 * there; the next section's header pushes it up.
 */
public class PinnedHeaderListView extends ListView {

    /** Gets taps on the adapter's getClickSubViewResId() view inside an item row. */
    public interface PinnedSubViewClickListener {
        void onSubViewClick(View v, int section, int position);
    }

    /**
     * Null when the adapter is not a PinnedSectionAdapter, which turns pinning off in
     * dispatchDraw.
     */
    private PinnedSectionAdapter sectionAdapter;
    /**
     * Cached header for pinnedSection, passed back to the adapter as the view to reuse.
     */
    private View pinned;
    private int pinnedSection = -1;
    /**
     * Clearing the cache makes the next draw rebuild the header, so changed section data shows.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinned = null;
        }

        @Override
        public void onInvalidated() {
            pinned = null;
        }
    };

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unhooks the old adapter first, so its later changes no longer clear this view's cache.
        if (sectionAdapter != null)
            sectionAdapter.unregisterDataSetObserver(observer);
        sectionAdapter = adapter instanceof PinnedSectionAdapter ? (PinnedSectionAdapter) adapter : null;
        if (sectionAdapter != null)
            sectionAdapter.registerDataSetObserver(observer);
        pinned = null;
        super.setAdapter(adapter);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Rows before the adapter's (list header views) are still showing: nothing to pin.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (sectionAdapter == null || getChildCount() == 0 || first < 0 || first >= sectionAdapter.getCount())
            return;
        int section = sectionAdapter.getSectionForPosition(first);
        if (pinned == null || section != pinnedSection) {
            // Reached only on a section change or after a data change, so the header is built once
            // per section rather than every frame.
            pinned = sectionAdapter.getSectionHeaderView(section, pinned, this);
            pinnedSection = section;
            ViewGroup.LayoutParams lp = pinned.getLayoutParams();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            // A fixed positive layout height is used exactly, otherwise the header takes its
            // natural height; the width always matches the list minus side padding.
            int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinned.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            pinned.layout(0, 0, pinned.getMeasuredWidth(), pinned.getMeasuredHeight());
        }
        float top = getPaddingTop();
        // Push-up: when the second visible row heads a section, top becomes min(paddingTop,
        // row1.top − header height). Example: a 40 px header with row 1 at 25 px and no padding
        // gives top −15, so 15 px slide off the top.
        if (getChildCount() > 1 && first + 1 < sectionAdapter.getCount() && sectionAdapter.isSectionHeader(first + 1))
            top = Math.min(top, getChildAt(1).getTop() - pinned.getHeight());
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        pinned.draw(canvas);
        canvas.restore();
    }
}
