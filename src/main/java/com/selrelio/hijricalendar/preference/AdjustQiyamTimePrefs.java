/*
 * A settings entry that shows a computed night-prayer start time as an extra line of text in its
 * row. On each bind it reads the day's prayer times from PrayerTimeHelper and takes two thirds of
 * the span from an evening time to the first time. It formats that moment as a 12-hour clock
 * string.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

import java.util.Date;

public class AdjustQiyamTimePrefs extends Preference {

    private static final String QIYAM_TIME_TAG = "qiyam_time";

    public AdjustQiyamTimePrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The tag lets a recycled row find the TextView added on an earlier bind, so the time is
        // updated in place instead of a new view being appended each time.
        TextView textView = holder.itemView.findViewWithTag(QIYAM_TIME_TAG);
        if (textView == null) {
            textView = new TextView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            textView.setLayoutParams(params);
            TextViewCompat.setTextAppearance(textView, androidx.appcompat.R.style.TextAppearance_AppCompat_Body2);
            textView.setTag(QIYAM_TIME_TAG);

            ((LinearLayout)holder.itemView).addView(textView);
        }
        textView.setText(getQiyamTime());

        // The text is added and filled before the base bind runs.
        super.onBindViewHolder(holder);
    }


    @Override
    protected void onClick() {
        super.onClick();
    }

    // start of the last third of the night, between the previous evening and fajr
    private String getQiyamTime() {

        // Element 0 is used as the morning end point and the second-to-last element as the evening
        // start point, so the array must hold at least two entries.
        Date[] prayers = PrayerTimeHelper.getPrayerTimes(getContext());
        Date fajr = prayers[0];
        Date maghrib = prayers[prayers.length - 2];
        // The evening time is moved back one day so that it comes before the morning time. This
        // changes the Date object held in the array in place.
        maghrib.setTime(maghrib.getTime() - (24*60*60*1000));

        // Example: evening 18:00 the day before, morning 05:00, span 11 h, a third is 3 h 40 min,
        // and the result is 18:00 + 7 h 20 min = 01:20 AM.
        long diff = (fajr.getTime() - maghrib.getTime()) / 3;
        maghrib.setTime(maghrib.getTime() + (2 * diff));

        DateTime dt = new DateTime();
        dt.setTimeInMillis(maghrib.getTime());
        return dt.toString("hh:mm a");
    }
}
