/*
 * Shows every time zone the runtime knows as a searchable, offset-sorted list and reports the
 * tapped zone. The constructor builds two parallel arrays once, the zone ids and their display
 * rows, ordered by offset at a single instant. filter then rebuilds mShownIds and the adapter
 * contents together, so a row's list position is also its index in mShownIds. That shared index is
 * what lets a tap find its zone id.
 */
package com.selrelio.hijricalendar.timezonepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.selrelio.hijricalendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A list of every available time zone, each row "GMT+hh:mm  Zone/Id", sorted by offset and
 * filtered by an optional search field. Offsets are taken at the given time, or now when it is 0.
 * Tapping a row hands the zone to the listener, if any.
 */
public class TimeZonePickerView extends LinearLayout {

    /**
     * Zone ids, sorted; mRows holds the formatted row for the id at the same index.
     */
    private final String[] mIds;
    private final String[] mRows;
    /**
     * The ids currently shown, in adapter order; a clicked position indexes straight into it, so
     * it must only change together with the adapter.
     */
    private final List<String> mShownIds = new ArrayList<>();
    private final ArrayAdapter<String> mAdapter;

    public TimeZonePickerView(Context context, AttributeSet attrs, String timeZone, long timeMillis,
                              TimeZonePickerDialog.OnTimeZoneSetListener listener,
                              boolean hideFilterSearch) {
        super(context, attrs);
        setOrientation(VERTICAL);
        long time = timeMillis == 0 ? System.currentTimeMillis() : timeMillis;

        mIds = TimeZone.getAvailableIDs();
        // Sorts by offset in milliseconds at the one instant time, so zones that observe daylight
        // saving land where they stand at that instant; zones with equal offsets fall back to
        // alphabetical id order.
        Arrays.sort(mIds, Comparator.comparingInt((String id) -> TimeZone.getTimeZone(id).getOffset(time))
                .thenComparing(id -> id));
        mRows = new String[mIds.length];
        for (int i = 0; i < mIds.length; i++) {
            mRows[i] = formatRow(mIds[i], time);
        }

        if (!hideFilterSearch) {
            SearchView searchView = new SearchView(context);
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(context.getString(R.string.hint_time_zone_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to SearchView's default handling; the list is
                    // already filtered on every keystroke.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filter(newText);
                    return true;
                }
            });
            addView(searchView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        ListView listView = new ListView(context);
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // position is valid here because filter fills mShownIds and the adapter in the
                // same order.
                String tzId = mShownIds.get(position);
                listener.onTimeZoneSet(new TimeZoneInfo(TimeZone.getTimeZone(tzId), tzId));
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Every string contains the empty string, so this fills the list with every zone before
        // the selection lookup below.
        filter("");
        // Opens the list at the given zone.
        int current = mShownIds.indexOf(timeZone);
        // indexOf gives -1 for an id that is not listed, and for null, so the list then stays at
        // the top.
        if (current >= 0) {
            listView.setSelection(current);
        }
    }

    /**
     * For example, Asia/Kolkata gives "GMT+05:30  Asia/Kolkata".
     */
    private static String formatRow(String id, long time) {
        // abs/3600000 gives whole hours and abs/60000 % 60 the leftover minutes: an offset of
        // -12600000 gives 3 and 30, printed as "GMT-03:30".
        int offset = TimeZone.getTimeZone(id).getOffset(time);
        int abs = Math.abs(offset);
        return String.format(Locale.getDefault(), "GMT%s%02d:%02d  %s", offset < 0 ? "-" : "+",
                abs / 3600000, abs / 60000 % 60, id);
    }

    /**
     * Keeps the rows containing the query, ignoring case.
     */
    private void filter(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<String> rows = new ArrayList<>();
        mShownIds.clear();
        for (int i = 0; i < mIds.length; i++) {
            // The match runs over the whole row, so a query can hit the offset text as well as the
            // id, e.g. "+05:30".
            if (mRows[i].toLowerCase(Locale.ROOT).contains(q)) {
                mShownIds.add(mIds[i]);
                rows.add(mRows[i]);
            }
        }
        mAdapter.clear();
        mAdapter.addAll(rows);
    }
}
