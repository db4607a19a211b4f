/*
 * Shows one selected date as a Hijri line over a Gregorian line, followed by previous, today and
 * next buttons. All three buttons share one click handler that reads each button's integer tag as
 * a day step. The handler moves the shared DateTime, recomputes its Hijri fields with
 * convert(true), redraws both lines and then notifies the listener. setTimeZoneId follows the same
 * convert, redraw and notify order after resetting to the current moment.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.TextViewCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class DateNavigationView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private TextView primaryDateTextView;
    private TextView secDateTextView;
    /**
     * The single date every method reads and changes; after each change convert(true) runs before
     * updateDate so the Hijri text matches the new instant.
     */
    private DateTime mDateTime;
    private boolean mIsRTL;
    /**
     * Optional; while it is null, date changes are shown but reported to no one.
     */
    private DateNavigationView.OnDateChangeListener mOnDateChangeListener;

    public DateNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds the weighted column holding the two date lines. init must already have created and
     * converted mDateTime, because updateDate is called here before this method returns.
     */
    private LinearLayout getTextLayout() {
        Typeface typeface = ViewUtil.getDefTypeface(mContext);

        LinearLayout dateLayout = new LinearLayout(mContext);
        dateLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams childParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        // 8 dp start margin converted to pixels; at density 2.0 this is 16 px.
        childParams.setMarginStart((int) (8 * getResources().getDisplayMetrics().density));
        // Zero width with weight 1 lets the text column take all the width left after the three
        // fixed-size buttons.
        childParams.weight = 1f;
        childParams.gravity = Gravity.CENTER_VERTICAL;
        dateLayout.setLayoutParams(childParams);

        primaryDateTextView = new TextView(mContext);
        LayoutParams param1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        primaryDateTextView.setLayoutParams(param1);

        secDateTextView = new TextView(mContext);
        LayoutParams param2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        secDateTextView.setLayoutParams(param2);


        // Runs only after both TextViews exist, since updateDate writes to both of them.
        updateDate();
        dateLayout.addView(primaryDateTextView);
        dateLayout.addView(secDateTextView);
        TextViewCompat.setTextAppearance(primaryDateTextView, com.google.android.material.R.style.TextAppearance_Material3_BodyLarge);
        TextViewCompat.setTextAppearance(secDateTextView, com.google.android.material.R.style.TextAppearance_Material3_LabelMedium);


        // Set after the text appearances so the font carried by those styles does not replace the
        // app typeface.
        primaryDateTextView.setTypeface(typeface);
        secDateTextView.setTypeface(typeface);

        return dateLayout;
    }

    private void init(Context context) {
        mContext = context;
        mIsRTL = getResources().getBoolean(R.bool.right_to_left);
        mDateTime = new DateTime();
        // Fills the Hijri fields for the current moment before any text is drawn.
        mDateTime.convert(true);
        setOrientation(LinearLayout.HORIZONTAL);
        // The text column is added first, so the buttons follow it in layout order.
        addView(getTextLayout());
        initControllerViews();

    }

    private void initControllerViews() {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectable background so each button shows touch feedback; its
        // resourceId is reused for all three buttons.
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        // 48 dp square touch target; at density 3.0 this is 144 px.
        int buttonSize = (int) (48 * getResources().getDisplayMetrics().density);
        // One LayoutParams object is shared by all three buttons, so changing it changes each of
        // them.
        LayoutParams params = new LayoutParams(buttonSize, buttonSize);
        params.gravity = Gravity.CENTER_VERTICAL;
        int nextRes = R.drawable.ic_navigate_next_white_24dp, previousRes = R.drawable.ic_navigate_before_white_24dp;

        AppCompatImageView imageView1 = new AppCompatImageView(mContext);
        imageView1.setScaleType(ImageView.ScaleType.CENTER);
        imageView1.setImageResource(previousRes);
        imageView1.setLayoutParams(params);
        imageView1.setBackgroundResource(typedValue.resourceId);
        imageView1.setOnClickListener(this);
        // Tags are the day step onClick applies: -1 here, 0 for today, 1 for next.
        imageView1.setTag(-1);
        addView(imageView1);


        imageView1 = new AppCompatImageView(mContext);
        imageView1.setScaleType(ImageView.ScaleType.CENTER);
        imageView1.setImageResource(R.drawable.ic_today_white);
        imageView1.setLayoutParams(params);
        imageView1.setBackgroundResource(typedValue.resourceId);
        imageView1.setOnClickListener(this);
        imageView1.setTag(0);
        addView(imageView1);


        imageView1 = new AppCompatImageView(mContext);
        imageView1.setScaleType(ImageView.ScaleType.CENTER);
        imageView1.setImageResource(nextRes);
        imageView1.setLayoutParams(params);
        imageView1.setBackgroundResource(typedValue.resourceId);
        imageView1.setTag(1);
        imageView1.setOnClickListener(this);
        addView(imageView1);
    }

    private void updateDate() {
        String primaryDate = DateUtil.defHijriFormat(mContext, mDateTime);

        String secDate = DateUtil.gregorianDateFormat(mContext, mDateTime, mDateTime.getTimeZone());

        primaryDateTextView.setText(primaryDate);
        secDateTextView.setText(secDate);
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag set in initControllerViews; only -1, 0 and 1 are set there.
        int tag = (int) v.getTag();

        long currentTime = mDateTime.getTimeInMillis();
        // 0 jumps to the current moment instead of adding zero days.
        if (tag == 0) {
            mDateTime.setTimeInMillis(System.currentTimeMillis());
        } else {
            // Calendar.add rolls across month and year ends, so next on January 31 gives February
            // 1.
            mDateTime.add(Calendar.DATE, tag); //0 = today

        }

        // Recomputes the Hijri fields from the new time; without it the Hijri line would still
        // show the old date.
        mDateTime.convert(true);

        updateDate();
        if (mOnDateChangeListener != null) {
            mOnDateChangeListener.onDateChanged(mDateTime);
        }
    }

    public void setOnDateChangeListener(DateNavigationView.OnDateChangeListener onDateChangeListener) {
        mOnDateChangeListener = onDateChangeListener;
    }

    public void setTimeZoneId(String zoneId) {
        //getting local time, then adding timezone, then apply getting day month etc... based on the new timezone
        mDateTime.setTimeInMillis(System.currentTimeMillis());

        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so the view then shows
        // GMT dates instead of failing.
        mDateTime.setTimeZone(TimeZone.getTimeZone(zoneId));//changing time zone
        mDateTime.convert(true);
        updateDate();//update new date with the new time zone
        if (mOnDateChangeListener != null) {
            mOnDateChangeListener.onDateChanged(mDateTime);
        }
    }

    /**
     * Receives the view's own DateTime object after each change, not a copy.
     */
    public interface OnDateChangeListener {
        void onDateChanged(DateTime dateTime);
    }
}
