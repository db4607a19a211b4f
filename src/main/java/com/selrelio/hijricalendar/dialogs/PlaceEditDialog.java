/*
 * Edits one place's prayer settings, name, coordinates and time zone in a full-screen dialog, and
 * hands the result back through Callback when the dialog closes. onCreate builds the working
 * PlaceHolder from the "place_bundle" argument, or a new one when there are no arguments, and
 * loads the three entry lists. onCreateView then fills each row from that place and wires the row
 * clicks. Each row opens a list, text or time zone picker whose confirm handler writes straight
 * into the same PlaceHolder and refreshes the row's summary. The delete action clears the place
 * before dismissing, and the default button copies the place into the shared preferences.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.database.PlaceData.PlaceHolder;
import com.selrelio.hijricalendar.databinding.FormItemBinding;
import com.selrelio.hijricalendar.databinding.PlaceEditDialogBinding;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.timezonepicker.TimeZonePickerDialog;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;
import com.selrelio.hijricalendar.utils.InputFilterMinMax;
import com.selrelio.hijricalendar.utils.PrayerScheduler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Edits are applied to mPlace as soon as each sub-dialog is confirmed, so closing by the up arrow
 * still returns the edited place.
 */
public class PlaceEditDialog extends DialogFragment
        implements View.OnClickListener {

    private Drawable mBackIcon;
    private PlaceEditDialogBinding mBinding;
    private LayoutInflater mInflater;
    private String[] mCalcMethodList;
    private String[] mJuristicMethodList;
    private String[] mAdjustingMethodList;
    private Callback mCallBack;
    private PlaceHolder mPlace;
    private DecimalFormat mDecimalFormat;
    private final int[] mResId = {R.string.calc_method, R.string.juristic_method
            , R.string.adjusting_methods_for_higher_latitudes_title};
    private final String[] mLocationResId = {"Location name", "Latitude", "Longitude", "Time Zone"};
    private Context mContext;
    private int mColorAccent = Color.GREEN;
    /**
     * Stored calculation method value for each position of prayer_calc_method_entries, so the list
     * order and the stored numbers differ: position 5 stores 8, and position 11 stores 0.
     */
    private int[] mCalcMethodValueList = {1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 0, 7, 14, 15};

    /**
     * Linear search from the value to its list position, for example 8 gives 5. A value not in the
     * table, such as 6, falls back to position 3, which shows and preselects the entry stored as
     * 4.
     */
    private int getCalcMethodIndexByValue(int calcMethodValue) {
        for (int i = 0; i < mCalcMethodValueList.length; i++)
            if (mCalcMethodValueList[i] == calcMethodValue)
                return i;

        return 3; // default value
    }

    /**
     * The delete item clears mPlace before dismissing, so onDismiss hands null to the callback;
     * every other way out hands back the edited place.
     */
    private void initToolbar() {
        Toolbar toolbar = mBinding.toolbar;
        toolbar.setNavigationIcon(mBackIcon);
        toolbar.setNavigationContentDescription(R.string.navigate_up_label);
        toolbar.setBackgroundColor(AppTheme.colorPrimary);
        toolbar.setNavigationOnClickListener((v) -> dismiss());
        toolbar.inflateMenu(R.menu.delete_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.delete_action) {
                    mPlace = null;
                    dismiss();
                }
                // Returning false does not stop the dismissal that has already been started above.
                return false;
            }
        });
        toolbar.setTitle("");
    }

    /**
     * Needs mBinding, mPlace and the three entry lists, which are set in onCreate and onCreateView
     * before this runs.
     */
    private void setupUi() {
        TimeZone timeZone = TimeZone.getTimeZone(mPlace.getTimeZoneId());

        mBinding.calcMethodPrefs.title.setText(getString(R.string.calc_method));
        String currentCalcMethod = mCalcMethodList[getCalcMethodIndexByValue(mPlace.getCalcMethod())];
        mBinding.calcMethodPrefs.summary.setText(currentCalcMethod);

        mBinding.juristicMethodPrefs.title.setText(getString(R.string.juristic_method));
        // The stored juristic and adjusting values are used directly as list positions, so they
        // must lie within the entry arrays.
        String currentJuristicMethod = mJuristicMethodList[mPlace.getAsrJuristic()];
        mBinding.juristicMethodPrefs.summary.setText(currentJuristicMethod);

        mBinding.adjustingHigherLatitudesPrefs.title.setText(getString(R.string.adjusting_methods_for_higher_latitudes_title));
        String currentAdjustingMethod = mAdjustingMethodList[mPlace.getAdjustingMethod()];
        mBinding.adjustingHigherLatitudesPrefs.summary.setText(currentAdjustingMethod);

        mBinding.locationNameLayout.title.setText(R.string.name);
        mBinding.locationNameLayout.summary.setText(mPlace.getLocationName());

        mBinding.coordinateLayout.title.setText(R.string.coordinates);
        updateCoordinateSummary();

        mBinding.timeZoneLayout.title.setText(R.string.time_zone);
        // An unknown zone ID makes TimeZone.getTimeZone return GMT, so the summary then shows
        // GMT's name.
        mBinding.timeZoneLayout.summary.setText(timeZone.getDisplayName());

        mBinding.calcMethodPrefs.getRoot().setOnClickListener(this);
        mBinding.juristicMethodPrefs.getRoot().setOnClickListener(this);
        mBinding.adjustingHigherLatitudesPrefs.getRoot().setOnClickListener(this);
        mBinding.locationNameLayout.getRoot().setOnClickListener(this);
        mBinding.coordinateLayout.getRoot().setOnClickListener(this);
        mBinding.timeZoneLayout.getRoot().setOnClickListener(this);
        mBinding.adhanDefButton.setOnClickListener(this);

        // The default button is enabled only when a prayer-relevant field differs from the default
        // place; the location name is not compared, and coordinates are compared as exact doubles.
        PlaceHolder defaultPlace = PlaceHolder.getDefaultPlace(mContext);

        boolean buttonEnabled = (defaultPlace.getLatitude() != mPlace.getLatitude())
                || (defaultPlace.getLongitude() != mPlace.getLongitude())
                || (defaultPlace.getCalcMethod() != mPlace.getCalcMethod())
                || (defaultPlace.getAsrJuristic() != mPlace.getAsrJuristic())
                || (defaultPlace.getAdjustingMethod() != mPlace.getAdjustingMethod())
                || !defaultPlace.getTimeZoneId().equalsIgnoreCase(mPlace.getTimeZoneId());

        mBinding.adhanDefButton.setEnabled(buttonEnabled);
    }

    /**
     * Builds a two-field form at runtime; each field starts with the value formatted by
     * mDecimalFormat, so at most four fraction digits are shown.
     */
    private void showCoordinatesEditDialog() {
        LinearLayout layout = new LinearLayout(mContext);
        // Density is applied before truncating: at 2.75 this gives 44 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);

        FormItemBinding latBinding = FormItemBinding.inflate(mInflater);
        latBinding.textInputLayout.setHint(R.string.latitude);
        FormItemBinding lonBinding = FormItemBinding.inflate(mInflater);
        lonBinding.textInputLayout.setHint(R.string.longitude);

        latBinding.edit1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        lonBinding.edit1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        latBinding.edit1.setText(mDecimalFormat.format(mPlace.getLatitude()));
        lonBinding.edit1.setText(mDecimalFormat.format(mPlace.getLongitude()));

        // The min/max filters keep typed latitude within -90..90 and longitude within -180..180.
        latBinding.edit1.setFilters(new InputFilter[]{new InputFilterMinMax(-90.0, 90.0)});
        lonBinding.edit1.setFilters(new InputFilter[]{new InputFilterMinMax(-180.0, 180.0)});

        layout.addView(latBinding.getRoot());
        layout.addView(lonBinding.getRoot());

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);
        builder.setTitle(R.string.coordinates);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Editable latText = latBinding.edit1.getText();
            Editable lonText = lonBinding.edit1.getText();

            // Missing or empty text closes the dialog with the stored coordinates unchanged.
            if (latText == null || lonText == null)
                return;

            String latString = latText.toString();
            String lonString = lonText.toString();

            if (TextUtils.isEmpty(latString) || TextUtils.isEmpty(lonString)) {
                return;
            }

            try {
                // Both are read before either is stored, so an unreadable longitude leaves the latitude
                // unchanged too.
                double latitude = parseCoordinate(latString);
                double longitude = parseCoordinate(lonString);
                mPlace.setLatitude(latitude);
                mPlace.setLongitude(longitude);
                updateCoordinateSummary();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Typed text in plain digits, or the shown text in the app's number locale (its digits and
     * decimal separator).
     */
    private double parseCoordinate(String text) throws ParseException {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            // Reached for text that plain Java parsing rejects, such as digits or a decimal comma
            // from the number locale. DecimalFormat reads the longest readable prefix, so for
            // example "21,5" in a comma locale gives 21.5.
            return mDecimalFormat.parse(text).doubleValue();
        }
    }

    /**
     * The array resource ID selects which field is set. Only the calculation method goes through
     * mCalcMethodValueList; the juristic and adjusting values are stored as the chosen position.
     * Choosing a row dismisses at once.
     */
    private void showDialogList(final int array, int selected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setSingleChoiceItems(array, selected, (dialog, which) -> {
            if (array == R.array.prayer_calc_method_entries) {
                mPlace.setCalcMethod(mCalcMethodValueList[which]);
                mBinding.calcMethodPrefs.summary.setText(mCalcMethodList[which]);
            } else if (array == R.array.juristic_method_entries) {
                mPlace.setAsrJuristic(which);
                mBinding.juristicMethodPrefs.summary.setText(mJuristicMethodList[which]);
            } else if (array == R.array.adjusting_Methods_for_higher_latitudes_entries) {
                mPlace.setAdjustingMethod(which);
                mBinding.adjustingHigherLatitudesPrefs.summary.setText(mAdjustingMethodList[which]);
            }
            dialog.dismiss();
        });
        // Any array other than the juristic or adjusting one gets the calculation method title.
        builder.setTitle(array == R.array.juristic_method_entries ? R.string.juristic_method
                : array == R.array.adjusting_Methods_for_higher_latitudes_entries
                ? R.string.adjusting_methods_for_higher_latitudes_title : R.string.calc_method);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showNameEditDialog() {
        LinearLayout layout = new LinearLayout(mContext);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);

        FormItemBinding binding = FormItemBinding.inflate(mInflater);
        binding.textInputLayout.setHint(R.string.name);
        binding.edit1.setText(mPlace.getLocationName());
        layout.addView(binding.getRoot());

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);
        builder.setTitle(R.string.name);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Editable s = binding.edit1.getText();
            // Null text is stored as an empty name; an empty name is accepted as is.
            String name = s == null ? "" : s.toString();
            mPlace.setLocationName(name);
            mBinding.locationNameLayout.summary.setText(name);
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Shows both coordinates as "lat/lon" with up to four fraction digits each, rounded half-even,
     * for example 21.42251 and 39.8262 give "21.4225/39.8262".
     */
    private void updateCoordinateSummary() {
        mBinding.coordinateLayout.summary.setText(String.format(Locale.getDefault(), "%s/%s",
                mDecimalFormat.format(mPlace.getLatitude()), mDecimalFormat.format(mPlace.getLongitude())));
    }

    /**
     * Must be set before the dialog closes; without a callback the result of onDismiss is dropped.
     */
    public void setCallback(Callback callback) {
        mCallBack = callback;
    }

    /**
     * The three list rows fall through to showDialogList with their array and current position;
     * every other row handles its own case and returns.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        int array = -1;
        int selection = -1;

        if (id == R.id.calc_method_prefs) {
            array = R.array.prayer_calc_method_entries;
            selection = getCalcMethodIndexByValue(mPlace.getCalcMethod());
        } else if (id == R.id.juristic_method_prefs) {
            array = R.array.juristic_method_entries;
            selection = mPlace.getAsrJuristic();
        } else if (id == R.id.adjusting_higher_latitudes_prefs) {
            array = R.array.adjusting_Methods_for_higher_latitudes_entries;
            selection = mPlace.getAdjustingMethod();
        } else if (id == R.id.locationNameLayout) {
            showNameEditDialog();
            return;
        } else if (id == R.id.coordinate_layout) {
            showCoordinatesEditDialog();
            return;
        } else if (id == R.id.time_zone_layout) {
            TimeZonePickerDialog dialog = new TimeZonePickerDialog();
            dialog.setOnTimeZoneSetListener(timeZoneInfo -> {
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneInfo.mTzId);
                mPlace.setTimeZoneId(timeZoneInfo.mTzId);
                // Raw offset in milliseconds over 3.6e6 gives hours, for example 19800000 gives
                // 5.5. The raw offset leaves out daylight saving time.
                mPlace.setTimeZoneOffset(timeZone.getRawOffset() / 3.6e6);
                mBinding.timeZoneLayout.summary.setText(timeZoneInfo.mDisplayName);
            });
            // Assumes the fragment's context is an AppCompatActivity, because the picker is shown
            // through its fragment manager.
            dialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "");
            return;
        } else if (id == R.id.adhan_def_button) {
            SharedPreferences prefs = Settings.getPrefs(mContext);

            // Numbers are written as strings. Both "timezone_offset" and "dst_offset" receive the
            // same raw offset, and automatic calculation is switched off. apply() writes
            // asynchronously, before PrayerScheduler.schedule is called.
            prefs.edit()
                    .putBoolean("auto_prayer_calc_settings", false)
                    .putString("prayer_calc_method", "" + mPlace.getCalcMethod())
                    .putString("asr_juristic", "" + mPlace.getAsrJuristic())
                    .putString("prayer_adjusting_for_higher_latitudes_method", "" + mPlace.getAdjustingMethod())
                    .putString("location_time_zone_id", mPlace.getTimeZoneId())
                    .putString("timezone_offset", String.valueOf(mPlace.getTimeZoneOffset()))
                    .putString("dst_offset", String.valueOf(mPlace.getTimeZoneOffset()))
                    .putString("city_name", mPlace.getLocationName())
                    .putString("latitude", "" + mPlace.getLatitude())
                    .putString("longitude", "" + mPlace.getLongitude())
                    .apply();
            PrayerScheduler.schedule(mContext);

            // Disabled after saving so the same values are not written again while the dialog
            // stays open.
            mBinding.adhanDefButton.setEnabled(false);
            return;
        } else
            return;

        showDialogList(array, selection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is cached first because every later step and every sub-dialog uses it.
        mContext = getContext();

        mBackIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back_black_24dp);
        mColorAccent = ContextCompat.getColor(mContext, R.color.colorAccent);

        DialogUtils.applyFullScreenStyle(mContext, this);

        Bundle bundle = getArguments();
        // With no arguments a new PlaceHolder is created; with arguments, the place comes from
        // "place_bundle" when that entry exists.
        if (bundle != null) {
            Bundle placeBundle = bundle.getBundle("place_bundle");
            if (placeBundle != null)
                mPlace = new PlaceHolder(placeBundle);
        } else {
            mPlace = new PlaceHolder();
        }

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Settings.getTimeNumberLocale(mContext));
        // Pattern ".####" keeps up to four fraction digits and uses the app's number locale
        // symbols for digits and the decimal separator, which is why parseCoordinate accepts that
        // form back.
        mDecimalFormat = new DecimalFormat(".####", symbols);

        // Loaded here so setupUi can look up summaries when the view is created.
        mCalcMethodList = getResources().getStringArray(R.array.prayer_calc_method_entries);
        mJuristicMethodList = getResources().getStringArray(R.array.juristic_method_entries);
        mAdjustingMethodList = getResources().getStringArray(R.array.adjusting_Methods_for_higher_latitudes_entries);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tints the status bar with a darker shade of the theme's primary color.
        dialog.getWindow().setStatusBarColor(ColorUtil.toDarkerColor(AppTheme.getColorPrimary()));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBinding = PlaceEditDialogBinding.inflate(inflater, container, false);
        // Kept for the form items inflated later by the name and coordinate sub-dialogs.
        mInflater = inflater;
        // setupUi runs before initToolbar; both need the binding inflated just above.
        setupUi();
        initToolbar();
        return mBinding.getRoot();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mCallBack != null) {
            // A null place here means the delete action was used.
            mCallBack.onFinished(mPlace);
        }
    }

    public interface Callback {
        void onFinished(PlaceHolder place);
    }

}
