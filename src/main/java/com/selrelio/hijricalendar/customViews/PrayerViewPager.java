/*
 * Pages through days in a ViewPager of 1000 pages centred on page 500, which shows the base date;
 * every other page is offset from it by whole days. Each page inflates a layout holding a
 * PrayerTimeView set to that day and a two-line Hijri and Gregorian date label. In right-to-left
 * layouts the offset is negated so paging runs the other way. Changing the base date only takes
 * effect once update() installs a new adapter, which rebuilds the pages around the middle.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.DateUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class PrayerViewPager extends ViewPager {

    private DateTime dateTime = new DateTime();
    /**
     * A scratch date shared by every page build; its value is copied out as millis before the next
     * page reuses it.
     */
    private DateTime tempTime = new DateTime();
    private DateTime currentTime = new DateTime();
    private Adapter mAdapter;
    private Context mContext;
    private LayoutInflater inflater;
    private View.OnClickListener mOnClickListener;
    private TimeZone mTimeZone = TimeZone.getDefault();
    private boolean isRightToLeft = false;

    public PrayerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        dateTime.convert(true);
        mContext = getContext();
        inflater = LayoutInflater.from(mContext);
        mAdapter = new Adapter();
        // Read before the adapter creates any page, because instantiateItem picks its offset
        // direction from this flag.
        isRightToLeft = getContext().getResources().getBoolean(R.bool.right_to_left);
        setAdapter(mAdapter);
        // start in the middle so the user can page both ways
        setCurrentItem(500, false);
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public void onDestroy() {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
    }

    /**
     * Stores the reference only; pages already built keep their dates until update() is called.
     */
    public void setDateTime(DateTime time) {

        dateTime = time;

    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
    }

    public void setOnDateTextClickListener(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    /**
     * On a different date it resets the base to now and rebuilds the pages; on the same date it
     * only scrolls back to the middle, with animation.
     */
    public void setToday() {
        currentTime.setTimeInMillis(System.currentTimeMillis());
        if (!currentTime.equalsDate(dateTime)) {
            dateTime.setTimeInMillis(System.currentTimeMillis());
            dateTime.convert(true);
            setDateTime(dateTime);
            update();
        } else {
            setCurrentItem(500);
        }
    }

    public void update() {
        // A fresh adapter makes the pager discard its pages and build new ones from the current
        // base date.
        setAdapter(mAdapter = new Adapter());
        setCurrentItem(500, false);
    }

    public interface OnDateChangedListener {
    }

    private class Adapter extends PagerAdapter {
        @Override
        public int getCount() {
            // A fixed count gives 499 days back and 500 forward from the middle page.
            return 1000;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.prayer_pager_item1, container, false);
            int diff;

            // day offset from the middle page
            if (isRightToLeft) {
                // For example, position 503 gives +3 days in left-to-right layouts and -3 in
                // right-to-left ones.
                diff = 500 - position;
            } else {
                diff = position - 500;
            }

            tempTime.setTimeInMillis(dateTime.getTimeInMillis());
            tempTime.add(Calendar.DAY_OF_MONTH, diff);
            PrayerTimeView prayerTimeView = view.findViewById(R.id.prayer_view1);
            TextView date1 = view.findViewById(R.id.date1);
            if (mOnClickListener != null)
                date1.setOnClickListener(mOnClickListener);
            // The page's PrayerTimeView is moved to the offset day, and the label below is read
            // back from that view's date.
            prayerTimeView.setTimeInMillis(tempTime.getTimeInMillis());
            updateDateText(date1, prayerTimeView.getDateTime());
            container.addView(view);
            return view;
        }

        private void updateDateText(TextView date1, DateTime tempTime) {
            String date = "";
            String date2 = "";
            CharSequence fullDate = "";

            date = DateUtil.defHijriFormat(mContext, tempTime);
            date2 = DateUtil.gregorianDateFormat(mContext, tempTime, mTimeZone);
            // The content description gives the full Hijri date, the label, and then the Gregorian
            // date, while the visible text shows both short dates on separate lines.
            fullDate = DateUtil.fullHijriFormat(mContext, tempTime) + mContext.getString(R.string.corresponding_label) + " " + date2;

            String space = "\n";
            date1.setText(String.format("%s%s%s", date, space, date2));
            date1.setContentDescription(fullDate);
        }
    }
}
