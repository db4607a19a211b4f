/*
 * Opens a dialog with one NumberPickerView per entry of the prayers array. Each picker is bound to
 * a preferences key chosen by the prayer's position and the type attribute, and all share one
 * min/max range with a per-prayer default. XML attributes are read once at construction, and the
 * dialog and its layout are built on the first click and reused afterwards. The Reset button asks
 * for confirmation, then calls reset on every picker in the cached layout.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.NumberPickerView;

public class PrayerMinutesPickerPreference extends Preference {

    private Context mContext;
    private String[] mItems;
    /**
     * These bounds are shared by every picker; the max and min XML attributes can override them.
     */
    private int mMaxValue = 60, mMinValue = 5;
    /**
     * Per-prayer defaults in picker order: fajr, duhur, jummah, asr, maghrib, ishaa. A matching
     * *_default_minutes attribute can override each one.
     */
    private int mFajrDefValue = 10, mDuhurDefValue = 10, mJummahDefValue = 10, mAsrDefValue = 10, mMaghribDefValue = 10, mIshaaDefValue = 10;
    private LinearLayout mMainLayout;
    /**
     * Built lazily in onClick and kept, so the pickers and mMainLayout survive between openings.
     */
    private AlertDialog mDialog;
    /**
     * Selects the key family in getKey: 0 is minutes-before, 1 iqama minutes, 2 silent-after-athan
     * and 3 silent duration. Defaults to 0.
     */
    private int mType;

    public PrayerMinutesPickerPreference(Context context) {
        super(context);
        init(context, null);
    }

    public PrayerMinutesPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PrayerMinutesPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PrayerMinutesPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void addItem(LinearLayout linearLayout, int i) {
        NumberPickerView numberPickerView = new NumberPickerView(mContext);

        numberPickerView.setMinValue(mMinValue);
        numberPickerView.setMaxValue(mMaxValue);

        // The picker's default, key and title all come from the same index i, so the order of
        // mItems must match the prayer order used by getDefaultValue and getKey.
        numberPickerView.setDefaultValue(getDefaultValue(i));
        numberPickerView.setKey(getKey(i));
        numberPickerView.setTitle(mItems[i]);
        linearLayout.addView(numberPickerView);
    }

    /**
     * An index outside 0 to 5 yields 10, the same value as the unconfigured defaults.
     */
    private int getDefaultValue(int i) {
        switch (i) {
            case 0:
                return mFajrDefValue;
            case 1:
                return mDuhurDefValue;
            case 2:
                return mJummahDefValue;
            case 3:
                return mAsrDefValue;
            case 4:
                return mMaghribDefValue;
            case 5:
                return mIshaaDefValue;
        }

        return 10;
    }

    // An unknown type falls through to the next prayer's keys
    private String getKey(int i) {

        // Example: i = 3 with mType = 1 returns "asr_iqama_minutes", while any i above 5 returns
        // null.
        switch (i) {
            case 0:
                if (mType == 0) {
                    return "minutes_before_fajr_time";
                } else if (mType == 1) {
                    return "fajr_iqama_minutes";
                } else if (mType == 2) {
                    return "fajr_silent_after_athan";
                } else if (mType == 3) {
                    return "fajr_silent_duration";
                }
            case 1:
                if (mType == 0) {
                    return "minutes_before_duhur_time";
                } else if (mType == 1) {
                    return "duhur_iqama_minutes";
                } else if (mType == 2) {
                    return "duhur_silent_after_athan";
                } else if (mType == 3) {
                    return "duhur_silent_duration";
                }
            case 2:
                if (mType == 0) {
                    return "minutes_before_jummah_time";
                } else if (mType == 1) {
                    return "jummah_iqama_minutes";
                } else if (mType == 2) {
                    return "jummah_silent_after_athan";
                } else if (mType == 3) {
                    return "jummah_silent_duration";
                }
            case 3:
                if (mType == 0) {
                    return "minutes_before_asr_time";
                } else if (mType == 1) {
                    return "asr_iqama_minutes";
                } else if (mType == 2) {
                    return "asr_silent_after_athan";
                } else if (mType == 3) {
                    return "asr_silent_duration";
                }
            case 4:
                if (mType == 0) {
                    return "minutes_before_maghrib_time";
                } else if (mType == 1) {
                    return "maghrib_iqama_minutes";
                } else if (mType == 2) {
                    return "maghrib_silent_after_athan";
                } else if (mType == 3) {
                    return "maghrib_silent_duration";
                }
            case 5:
                if (mType == 0) {
                    return "minutes_before_ishaa_time";
                } else if (mType == 1) {
                    return "ishaa_iqama_minutes";
                } else if (mType == 2) {
                    return "ishaa_silent_after_athan";
                } else if (mType == 3) {
                    return "ishaa_silent_duration";
                }
        }

        return null;
    }

    private View getMainLayout() {
        mMainLayout = new LinearLayout(mContext);
        mMainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Converts 16dp to pixels; at density 2.0 the padding is 32 px on every side.
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        mMainLayout.setPadding(padding, padding, padding, padding);
        mMainLayout.setOrientation(LinearLayout.VERTICAL);
        // Adds one picker per prayers entry, top to bottom in array order.
        for (int i = 0; i < mItems.length; i++) {
            this.addItem(mMainLayout, i);
        }

        return mMainLayout;
    }

    private void init(Context context, AttributeSet attrs) {
        // Attributes are parsed before mContext is set, which works because readAttrs does not
        // need the context.
        if (attrs != null) {
            readAttrs(attrs);
        }
        this.mContext = context;
        mItems = context.getResources().getStringArray(R.array.prayers);
    }

    private void readAttrs(AttributeSet attrs) {

        // Attribute names are matched ignoring case, and unrecognised names are skipped. A
        // non-integer value for any recognised name makes Integer.parseInt throw
        // NumberFormatException during construction.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);

            if (name.equalsIgnoreCase("type")) {
                mType = Integer.parseInt(value);
            } else if ("max".equalsIgnoreCase(name)){
                mMaxValue = Integer.parseInt(value);
            } else if ("min".equalsIgnoreCase(name)){
                mMinValue = Integer.parseInt(value);
            } else if ("fajr_default_minutes".equalsIgnoreCase(name)){
                mFajrDefValue = Integer.parseInt(value);
            } else if ("duhur_default_minutes".equalsIgnoreCase(name)){
                mDuhurDefValue = Integer.parseInt(value);
            } else if ("jummah_default_minutes".equalsIgnoreCase(name)){
                mJummahDefValue = Integer.parseInt(value);
            } else if ("asr_default_minutes".equalsIgnoreCase(name)){
                mAsrDefValue = Integer.parseInt(value);
            } else if ("maghrib_default_minutes".equalsIgnoreCase(name)){
                mMaghribDefValue = Integer.parseInt(value);
            } else if ("ishaa_default_minutes".equalsIgnoreCase(name)){
                mIshaaDefValue = Integer.parseInt(value);
            }
        }
    }

    private void reset() {

        // Works on the layout built by getMainLayout, which exists only after the first onClick.
        // The reset dialog can only be opened from that dialog.
        int childCount = mMainLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = mMainLayout.getChildAt(i);

            // Only NumberPickerView children are reset; anything else in the layout is skipped.
            if (childView instanceof NumberPickerView) {
                NumberPickerView numberPickerView = (NumberPickerView) childView;
                numberPickerView.reset();
            }
        }

    }

    private void showConformResetDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mContext.getString(R.string.reset_message));
        builder.setTitle(mContext.getString(R.string.reset));
        // Reset runs only after OK; Cancel leaves the pickers as they are.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reset();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    protected void onClick() {
        super.onClick();

        // The dialog is built once and later clicks reshow it, so attribute values read at
        // construction stay fixed for its lifetime.
        if (mDialog == null) {
            View view = getMainLayout();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(view);
            builder.setTitle(getTitle());
            builder.setNegativeButton(R.string.close, null);
            // The neutral button opens a second, confirmation dialog instead of resetting
            // directly.
            builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showConformResetDialog();
                }
            });

            mDialog = builder.create();
        }

        mDialog.show();


    }
}
