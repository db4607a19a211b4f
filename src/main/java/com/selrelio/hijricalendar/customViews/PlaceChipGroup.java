/*
 * Shows a horizontally scrolling, single-select chip row of places followed by a button that opens
 * PlacesActivity. The first chip stands for the current location and carries tag -1. Each saved
 * place from PlaceData gets a chip tagged with its index and a PrayerTime built ahead of time in
 * mPrayerTimeList at the same index. Selecting a different chip sends a PrayerTime and place name
 * to the registered listener. Selecting the current-location chip again opens
 * LocationEditorDialog. Nothing is built in the constructor; updateUi must be called to load
 * places and create the chips, and it rebuilds them from scratch each time.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.PlacesActivity;
import com.selrelio.hijricalendar.database.PlaceData;
import com.selrelio.hijricalendar.dialogs.LocationEditorDialog;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTime;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.TimeZone;

public class PlaceChipGroup extends HorizontalScrollView implements View.OnClickListener {

    private Context mContext;
    private PlaceData mPlaces;
    private OnPrayerTimeObjectChangedListener mOnPrayerTimeObjectChangedListener;

    private PrayerTime[] mPrayerTimeList;

    public PlaceChipGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Uses the stored city name when there is one. Otherwise it shows the coordinates with at most
     * two decimals, for example the fallback 21.3891/39.8579 becomes "21.39/39.86", written in the
     * time-number locale's symbols.
     */
    private String getLocationName() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Settings.getTimeNumberLocale(mContext));
        NumberFormat df = new DecimalFormat("#.##", symbols);
        SharedPreferences prefs = Settings.getPrefs(mContext);

        String city_name = prefs.getString("city_name", null);
        if (TextUtils.isEmpty(city_name)) {
            double latitude = Preferences.strToDouble(prefs, "latitude", 21.3891);
            double longitude = Preferences.strToDouble(prefs, "longitude", 39.8579);
            city_name = df.format(latitude) + "/" + df.format(longitude);
        }
        return city_name;
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * With no saved places, the button shows an add icon chosen for the light or dark theme and
     * opens PlacesActivity with the ADD_PLACE action. With saved places it shows a list icon and
     * opens the activity without an action.
     */
    private void initEditButton(LinearLayout linearLayout) {
        ImageView imageView = new ImageView(mContext);
        int res = AppTheme.isLightMode(mContext) ? R.drawable.ic_add_black_24dp : R.drawable.ic_add_light_24dp;
        if (mPlaces.size() > 0) {
            res = R.drawable.baseline_format_list_bulleted_24;
        }
        Drawable drawable = ContextCompat.getDrawable(mContext, res);
        TypedValue value = new TypedValue();
        mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        imageView.setBackgroundResource(value.resourceId);
        mContext.getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnSurface, value, true);

        final float DENSITY = getResources().getDisplayMetrics().density;
        int size = (int) (48 * DENSITY);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);

        // These margins are plain pixel values (16 px on each side), unlike the density-scaled
        // size.
        layoutParams.rightMargin = 16;
        layoutParams.leftMargin = 16;

        imageView.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, PlacesActivity.class);
            if (mPlaces.size() == 0) {
                intent.setAction("com.selrelio.action.ADD_PLACE");
            }
            mContext.startActivity(intent);
        });

        layoutParams.gravity = Gravity.CENTER;
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageDrawable(drawable);
        linearLayout.addView(imageView);
    }

    /**
     * -1 matches the current-location chip, which is checked initially and on every rebuild. A
     * first tap on it counts as a repeat and opens the editor.
     */
    private int currentTag = -1;

    /**
     * Reloads PlaceData on every call. The chip tag and the array index stay aligned: tag i means
     * mPlaces.get(i) and mPrayerTimeList[i].
     */
    private void setupUi() {
        LinearLayout linearLayout = new LinearLayout(mContext);

        final float DENSITY = getResources().getDisplayMetrics().density;
        int textViewHeight = (int) (48 * DENSITY);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textViewHeight);
        int padding = (int) (16 * DENSITY);
        linearLayout.setPadding(padding, 0, padding, 0);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater layoutInflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        mPlaces = new PlaceData();
        mPlaces.load(mContext);
        ChipGroup chipGroup = new ChipGroup(mContext);
        chipGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        chipGroup.setSingleSelection(true);
        // Single selection with selection required means one chip is always checked, and tapping
        // the checked chip does not uncheck it.
        chipGroup.setSelectionRequired(true);
        Typeface typeface = ViewUtil.getDefTypeface(mContext);

        Chip currentPlaceChip = (Chip) layoutInflater.inflate(R.layout.chip_item_1, null);
        currentPlaceChip.setTag(-1);
        currentPlaceChip.setTypeface(typeface);
        currentPlaceChip.setChipIconVisible(true);
        currentPlaceChip.setOnClickListener(this);
        currentPlaceChip.setChecked(true);
        currentPlaceChip.setChipIcon(ContextCompat.getDrawable(mContext, R.drawable.baseline_location_on_24));
        currentPlaceChip.setText(getLocationName());
        chipGroup.addView(currentPlaceChip);

        mPrayerTimeList = new PrayerTime[mPlaces.size()];

        // One timestamp is shared by all places, so each offset reflects daylight saving at the
        // moment the list is built.
        long timestamp = System.currentTimeMillis();
        for (int i = 0; i < mPlaces.size(); i++) {
            PlaceData.PlaceHolder place = mPlaces.get(i);

            Chip chip = (Chip) layoutInflater.inflate(R.layout.chip_item_1, null);

            chip.setText(place.getLocationName());
            chip.setOnClickListener(this);
            chip.setTag(i);
            chip.setTypeface(typeface);

            // offset in hours, keeping fractional zones such as +5:30
            double timeZone = (double) TimeZone.getTimeZone(place.getTimeZoneId()).getOffset(timestamp) / 3600 / 1000;

            PrayerTime prayerTime = new PrayerTime();
            prayerTime.setCalcMethod(place.getCalcMethod());
            prayerTime.setAsrJuristic(place.getAsrJuristic());
            prayerTime.setAdjustHighLats(place.getAdjustingMethod());
            prayerTime.setTimeFormat(1);

            prayerTime.setLat(place.getLatitude());
            prayerTime.setLng(place.getLongitude());
            prayerTime.setTimeZone(timeZone);
            prayerTime.setTimeZoneId(place.getTimeZoneId());

            mPrayerTimeList[i] = prayerTime;
            chipGroup.addView(chip);
        }
        linearLayout.addView(chipGroup);
        initEditButton(linearLayout);
        this.addView(linearLayout);
    }

    /**
     * A tap on the chip that is already current only does something for tag -1, where it opens the
     * editor. This needs the context to be an AppCompatActivity.
     */
    @Override
    public void onClick(View view) {
        int tag = (int) view.getTag();
        if (currentTag == tag) {
            if (tag == -1) {
                LocationEditorDialog locationEditorDialog = new LocationEditorDialog();
                locationEditorDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "LocationEditorDialog");
            }
            return;
        } else {
            currentTag = tag;
        }

        if (mOnPrayerTimeObjectChangedListener != null) {
            // get current location
            PrayerTime prayerTime = null;
            String placeName = "";

            // The current-location PrayerTime is made fresh from preferences on each selection,
            // using the same fallback coordinates as getLocationName.
            if (tag == -1) {
                prayerTime = PrayerTimeHelper.getPrayerTime(mContext);

                SharedPreferences prefs = Settings.getPrefs(mContext);
                double latitude = Preferences.strToDouble(prefs, "latitude", 21.3891);
                double longitude = Preferences.strToDouble(prefs, "longitude", 39.8579);
                double timezone = PrayerTimeHelper.getOffset(prefs);

                prayerTime.setLat(latitude);
                prayerTime.setLng(longitude);
                prayerTime.setTimeZone(timezone);
                prayerTime.setTimeZoneId(PrayerTimeHelper.getTimeZoneId(prefs));

            } else {
                // get place
                prayerTime = mPrayerTimeList[tag];
                PlaceData.PlaceHolder holder = mPlaces.get(tag);
                placeName = holder.getLocationName();
            }

            // For a chip, its text becomes the place name, so the current-location chip reports
            // getLocationName's result instead of "".
            if (view instanceof Chip) {
                placeName = (String) ((Chip) view).getText();
            }
            mOnPrayerTimeObjectChangedListener.onPrayerTimeChanged(prayerTime, placeName);
        }
    }

    public void setOnPrayerTimeObjectChangedListener(OnPrayerTimeObjectChangedListener listener) {
        mOnPrayerTimeObjectChangedListener = listener;
    }

    /**
     * The tag is reset because the rebuilt current-location chip starts checked. Removing the old
     * views first is required because a HorizontalScrollView accepts only one direct child.
     */
    public void updateUi() {
        currentTag = -1;
        removeAllViews();
        setupUi();
    }

    public interface OnPrayerTimeObjectChangedListener {
        void onPrayerTimeChanged(PrayerTime prayerTime, String placeName);
    }
}
