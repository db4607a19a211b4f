/*
 * Lists every distinct standard UTC offset, in hours, found across the platform's time zone IDs,
 * sorted ascending. Each row shows the offset as a GMT label and stores the offset as the view's
 * tag, and getOffset returns the value for a position.
 */
package com.selrelio.hijricalendar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneAdapter extends BaseAdapter {

    private List mList = new ArrayList();
    private LayoutInflater mInflater;
    private final Context mContext;

    public TimeZoneAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        init();
    }

    private void init() {
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            TimeZone tz = TimeZone.getTimeZone(id);
            // The raw offset excludes daylight saving, so each zone counts once at its standard
            // offset; 19800000 ms gives 5.5 hours.
            double hours = tz.getRawOffset() / 1000.0 / 3600.0;
            // contains compares boxed Double values, so zones sharing an offset add only one
            // entry.
            if (!mList.contains(hours)) {
                mList.add(tz.getRawOffset() / 1000.0 / 3600.0);
            }
        }
        Collections.sort(mList);
    }

    public int getCount() {
        return mList.size();
    }

    public String getGMTString(double offset) {
        // Negative numbers carry their own minus sign, so only offsets of zero or more need a
        // plus: 5.5 gives "GMT+5.5", -3.5 gives "GMT-3.5", and 0 gives "GMT+0.0".
        String gmt = offset >= 0 ? "GMT+" : "GMT";

        return String.format("%s%s", gmt, offset);
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public double getOffset(int position) {
        return (Double) mList.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        TextView textView = convertView
                .findViewById(android.R.id.text1);
        double offset = (Double)mList.get(position);

        // The offset is kept on the row view because getItem returns null.
        convertView.setTag(offset);
        textView.setText(getGMTString(offset));

        return convertView;
    }

}
