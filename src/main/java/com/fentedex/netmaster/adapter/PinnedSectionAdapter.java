/*
 * Flattens a model of sections and items into the flat positions a ListView uses, where section s
 * takes one header row followed by getCountForSection(s) item rows. Subclasses supply data and
 * views per section through the abstract methods. The final BaseAdapter methods turn each flat
 * position into a section and index with locate and pass the call on. An item row can also get a
 * click listener on one sub-view, and it reports the section and item index rather than the flat
 * position.
 */
package com.fentedex.netmaster.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fentedex.netmaster.view.PinnedHeaderListView;

/**
 * A list adapter made of sections: each section is one header row followed by its items. For a
 * PinnedHeaderListView, which keeps the current section's header pinned at the top.
 */
public abstract class PinnedSectionAdapter extends BaseAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /** Id of a view inside each item row whose taps go to getOnSubViewClickListener(); 0 for none. */
    public abstract int getClickSubViewResId();

    public abstract PinnedHeaderListView.PinnedSubViewClickListener getOnSubViewClickListener();

    @Override
    public final int getCount() {
        // Each section adds its item count plus one header, even with no items: sections of 2 and
        // 0 items give 3 + 1 = 4 rows.
        int count = 0;
        for (int s = 0, n = getSectionCount(); s < n; s++)
            count += getCountForSection(s) + 1;
        return count;
    }

    /** The section of a list position, or -1 past the end. */
    public int getSectionForPosition(int position) {
        return locate(position)[0];
    }

    public boolean isSectionHeader(int position) {
        int[] at = locate(position);
        return at[0] >= 0 && at[1] < 0;
    }

    /** {section, item index inside it or -1 for its header}; {-1, -1} past the end. */
    private int[] locate(int position) {
        // Walks the sections and subtracts each one's row count, so every call takes time linear
        // in the number of sections. With sizes 2 and 0, position 3 passes section 0 (3 rows),
        // leaves 0 in section 1 and gives {1, -1}, its header; position 1 gives {0, 0}.
        for (int s = 0, n = getSectionCount(); s < n; s++) {
            int rows = getCountForSection(s) + 1;
            if (position < rows)
                return new int[]{s, position - 1};
            position -= rows;
        }
        return new int[]{-1, -1};
    }

    @Override
    public final Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    @Override
    public final long getItemId(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? -1 : getItemId(at[0], at[1]);
    }

    @Override
    public final int getViewTypeCount() {
        // Headers and items use different layouts, so two view types keep the ListView from
        // passing a header view back as an item's convertView or the reverse.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        final int section = at[0], index = at[1];
        if (index < 0)
            return getSectionHeaderView(section, convertView, parent);
        View row = getItemView(section, index, convertView, parent);
        final PinnedHeaderListView.PinnedSubViewClickListener l = getOnSubViewClickListener();
        // The listener is set again on every bind with this row's section and index, so a recycled
        // row never reports the entry it showed before.
        View sub = getClickSubViewResId() == 0 || l == null ? null : row.findViewById(getClickSubViewResId());
        if (sub != null) {
            sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    l.onSubViewClick(v, section, index);
                }
            });
        }
        return row;
    }
}
