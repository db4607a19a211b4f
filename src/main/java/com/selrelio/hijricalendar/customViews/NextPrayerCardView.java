/*
 * Shows the next prayer as a horizontal card: a text column on the start side with the prayer name
 * and time, followed by a 180dp PrayerProgressCircle. The circle owns the timing logic, and this
 * view only copies its getPrayerNameText and getNextPrayerTime results into the two labels. The
 * labels are refreshed on creation, whenever the circle reports onFinished, and one second after
 * setPrayerTime hands the circle new data. The initial PrayerTime comes from PrayerTimeHelper for
 * the given context.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.prayerstimes.PrayerTime;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class NextPrayerCardView extends LinearLayout implements PrayerProgressCircle.OnFinishedListener {

    private PrayerProgressCircle prayerProgressCircle;
    private PrayerTime mPrayerTime;
    private TextView mNameTextView;
    private TextView mTimeTextView;

    private int mColorOnSurface;
    private int mColorAccent;

    public NextPrayerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * initTextContainer must run before initProgress, because initProgress writes into
     * mNameTextView and mTimeTextView. The order also puts the text column before the circle in
     * the horizontal layout.
     */
    private void init(Context context) {
        mPrayerTime = PrayerTimeHelper.getPrayerTime(context);
        mColorAccent = ContextCompat.getColor(context, R.color.colorAccent);

        // One TypedValue is reused for both theme lookups, so each resolved value is read right
        // after its lookup, before the next lookup overwrites it.
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnSurface, value, true);
        mColorOnSurface = value.data;

        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimaryDark, value, true);
        setBackgroundColor(value.data);

        final float DENSITY = getResources().getDisplayMetrics().density;
        initTextContainer(context, DENSITY);
        initProgress(context, DENSITY);
    }

    /**
     * The circle is square with a 180dp side (for example, density 2.0 gives 360 px). It uses the
     * theme's on-surface colour for its text and the accent colour for its progress.
     */
    private void initProgress(Context context, float density) {
        prayerProgressCircle = new PrayerProgressCircle(context);
        prayerProgressCircle.setPrayerTime(mPrayerTime);
        prayerProgressCircle.setOnFinishedListener(this);

        int size = (int) (180 * density);
        LayoutParams progressLayoutParams = new LayoutParams(size, size);
        progressLayoutParams.gravity = Gravity.CENTER;

        prayerProgressCircle.setTextColor(mColorOnSurface);
        prayerProgressCircle.setProgressColor(mColorAccent);
        // The name is hidden inside the circle because the text column already shows it.
        prayerProgressCircle.setShowPrayerName(false);
        prayerProgressCircle.setLayoutParams(progressLayoutParams);

        addView(prayerProgressCircle);

        mNameTextView.setText(prayerProgressCircle.getPrayerNameText());
        mTimeTextView.setText(prayerProgressCircle.getNextPrayerTime());
    }

    /**
     * The column has weight 1 with wrap_content width, so it takes the horizontal space the circle
     * leaves free, with a 24dp start margin.
     */
    private void initTextContainer(Context context, float density) {
        this.setOrientation(HORIZONTAL);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMarginStart((int) (24 * density));
        linearLayout.setLayoutParams(layoutParams);

        Typeface typeface = ViewUtil.getDefTypeface(context);

        mNameTextView = new TextView(context);
        mNameTextView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // setTextSize is called after setTextAppearance so that the 22sp size replaces the size
        // from the HeadlineSmall appearance.
        TextViewCompat.setTextAppearance(mNameTextView,
                com.google.android.material.R.style.TextAppearance_Material3_HeadlineSmall);
        mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

        mTimeTextView = new TextView(context);
        mTimeTextView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextViewCompat.setTextAppearance(mTimeTextView,
                com.google.android.material.R.style.TextAppearance_Material3_HeadlineSmall);
        mTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

        mNameTextView.setTypeface(typeface);
        mTimeTextView.setTypeface(typeface);

        linearLayout.addView(mNameTextView);
        linearLayout.addView(mTimeTextView);

        this.addView(linearLayout);
    }

    /**
     * Called by the circle through the listener registered in initProgress, so the labels follow
     * the circle when it reaches its end.
     */
    @Override
    public void onFinished() {
        mNameTextView.setText(prayerProgressCircle.getPrayerNameText());
        mTimeTextView.setText(prayerProgressCircle.getNextPrayerTime());
    }

    /**
     * Replaces the data in the circle and calls update(). The labels are read from the circle one
     * second later on the main looper, not right away.
     */
    public void setPrayerTime(PrayerTime prayerTime) {
        mPrayerTime = prayerTime;
        prayerProgressCircle.setPrayerTime(prayerTime);
        prayerProgressCircle.update();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            mNameTextView.setText(prayerProgressCircle.getPrayerNameText());
            mTimeTextView.setText(prayerProgressCircle.getNextPrayerTime());
        }, 1000);
    }

}
