/*
 * Builds a titled stepper that stores an integer in the app's shared preferences under a key. The
 * view inflates number_picker_item and wires touch and long-click handling to the decrement and
 * increment buttons. A tap steps the value once when the finger lifts. A long press starts a
 * runnable that steps it every 100 ms until the finger lifts or the gesture is cancelled. Each
 * step clamps the value to mMinValue..mMaxValue, shows it as two digits in the time-number locale,
 * and writes it to preferences. setKey must be called to load a stored value, and save does
 * nothing while the key is empty.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;

import java.util.Locale;

public class NumberPickerView extends FrameLayout implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
    private Context mContext;

    private TextView mTitleText;
    private ImageView mDecrementButton;
    private ImageView mIncrementButton;
    private TextView mValueText;

    /**
     * Set by onLongClick and cleared on down, up and cancel. The repeating runnable keeps going
     * only while this is true.
     */
    private boolean mLongClick;
    private View mLongClickedView;

    private int defaultValue = 10;
    private String mKey;
    private String mTitle;
    private int mMinValue = 5;
    private int mMaxValue = 60;
    private Locale mTimeLocale;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself before each step, so repeats come about every 100 ms. It stops as soon as
     * mLongClick is false.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLongClick) {
                handler.postDelayed(this, 100);
                handleClickEvent(mLongClickedView);
            } else {
                handler.removeCallbacks(this);
            }
        }
    };

    public NumberPickerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * If the text is empty the value counts as mMinValue. Otherwise the shown text is parsed.
     */
    private int getValue() {
        return TextUtils.isEmpty(mValueText.getText().toString())
                ? mMinValue : Integer.parseInt(mValueText.getText().toString());
    }

    /**
     * Steps only while inside the bounds. For example, with max 60 a value of 60 stays 60, and it
     * is still rewritten and saved.
     */
    private void handleClickEvent(View view) {
        if (view == null) return;

        int id = view.getId();
        int value = getValue();

        if (id == R.id.decrement_button) {
            if (mMinValue < value)
                value--;
        } else if (id == R.id.increment_button) {
            if (value < mMaxValue)
                value++;
        }
        setValueText(value);
        save();
    }

    private void init(Context context) {
        mContext = context;
        mTimeLocale = Settings.getTimeNumberLocale(mContext);

        View rootView = LayoutInflater.from(mContext).inflate(R.layout.number_picker_item, this, false);
        addView(rootView);

        mTitleText = rootView.findViewById(R.id.title1);
        mDecrementButton = rootView.findViewById(R.id.decrement_button);
        mIncrementButton = rootView.findViewById(R.id.increment_button);
        mValueText = rootView.findViewById(R.id.value_text);

        mIncrementButton.setOnLongClickListener(this);
        mDecrementButton.setOnLongClickListener(this);

        mDecrementButton.setOnTouchListener(this);
        mIncrementButton.setOnTouchListener(this);

        mTitleText.setText(mTitle);
    }

    private void initValue() {
        int value = Settings.getPrefs(mContext).getInt(mKey, defaultValue);
        setValueText(value);
    }

    /**
     * Zero-pads to two digits, so 5 is shown as "05", using the digits of mTimeLocale.
     */
    private void setValueText(int value) {
        mValueText.setText(String.format(mTimeLocale, "%02d", value));
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Returns false and relies on the touch handler to clear the repeat. The first repeated step
     * happens 100 ms after the long press is detected.
     */
    @Override
    public boolean onLongClick(View view) {
        mLongClick = true;
        mLongClickedView = view;
        handler.postDelayed(mRunnable, 100);
        return false;
    }

    /**
     * Passes the event to the button's own onTouchEvent so that pressed state and long-click
     * detection still work, then handles it here and consumes it. On a lift, one step is taken
     * before the repeat is stopped, so a long press ends with one extra step.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                handleClickEvent(view);
                view.performClick();
                mLongClick = false;
                handler.removeCallbacks(mRunnable);
                break;

            case MotionEvent.ACTION_CANCEL:
                mLongClick = false;
                handler.removeCallbacks(mRunnable);
                break;

            case MotionEvent.ACTION_DOWN:
                mLongClick = false;
                break;
        }
        return true;
    }

    /**
     * initValue first loads the stored value, then the default value overwrites it and is
     * persisted.
     */
    public void reset() {
        initValue();
        setValueText(defaultValue);
        save();
    }

    /**
     * Reads the shown text back with Integer.parseInt.
     */
    public void save() {
        if (TextUtils.isEmpty(mKey)) return;
        int value = Integer.parseInt(mValueText.getText().toString());
        Settings.getPrefs(mContext).edit().putInt(mKey, value).apply();
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setKey(String key) {
        mKey = key;
        initValue();
    }

    public void setMaxValue(int maxValue) {
        this.mMaxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.mMinValue = minValue;
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    public void setTitleTextSize(float size) {
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

}
