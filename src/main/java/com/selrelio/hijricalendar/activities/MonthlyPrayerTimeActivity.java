/*
 * Shows one month of prayer times as a table drawn into two bitmaps: a header row and a body with
 * one row per day, with both sized from the width of image1. Text size, Hijri or Gregorian month
 * and the sunrise column are read from shared preferences by initPrefs. The options dialog writes
 * those preferences, and closing it makes the activity re-read them and redraw. The date picker
 * replaces the shown month, and printing stacks fresh header and table bitmaps into one image. The
 * drawing methods share one TextPaint, one Rect and mColorOnSurface, changing them as they go, so
 * each sets the paint state it needs before drawing.
 */
package com.selrelio.hijricalendar.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.print.PrintHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.MonthlyPrayerSettingsLayoutBinding;
import com.selrelio.hijricalendar.databinding.MonthlyPrayerTimeLayoutBinding;
import com.selrelio.hijricalendar.dialogs.DatePickerDialog;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTime;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MonthlyPrayerTimeActivity extends AppCompatActivity {

    /**
     * ARGB_8888 is used for the header, the table and the combined print bitmap alike.
     */
    private final Bitmap.Config mBitmapConfig = Bitmap.Config.ARGB_8888;
    private MonthlyPrayerTimeLayoutBinding mBinding;
    private DateTime mDateTime;
    private PrayerTime mPrayer;
    private Locale mGregorianLocale;
    private Locale mHijriLocale;
    private Context mContext;
    /**
     * Set on the first global layout so the delayed first draw is scheduled only once.
     */
    private boolean layoutComplete = false;
    private Rect bounds;
    private float density;
    private TextPaint paint;
    private float fontSize;
    private int mColorOnSurface;
    private int mColorAccent;
    private boolean mIsLightTheme;
    private boolean showSunrise;
    private boolean isRTL = false;
    private boolean isHijri = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Keeps the context passed in before LocaleHelper wraps it; print hands this one to
        // PrintHelper.
        mContext = newBase;
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        changeLanguage();

        // The table splits image1's width evenly among its six or seven columns, and the screen is
        // held in landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mBinding = MonthlyPrayerTimeLayoutBinding.inflate(getLayoutInflater());
        setContentView(mBinding.getRoot());
        AppTheme.initialize(this);

        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        // init must run before the first draw, because it creates the paint, sets the month and
        // loads the prayer settings used by drawHeader and drawMonth.
        init();
        setTitle(null);

        // Before layout, image1 has width zero and no bitmap could be sized from it. The first
        // layout pass schedules one updateUi a second later. Later passes, such as the one caused
        // by drawHeader changing the header's layout params, do nothing.
        mBinding.image1.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!layoutComplete) {
                layoutComplete = true;
                new Handler(Looper.getMainLooper()).postDelayed(this::updateUi, 1000);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.prayer_month_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.settings_action) {
            OptionsDialog optionsDialog = new OptionsDialog();
            // A bare DialogInterface serves as the callback. Either way the dialog closes, the
            // activity re-reads the stored options and redraws both bitmaps.
            optionsDialog.setCallback(new DialogInterface() {
                @Override
                public void cancel() {
                    initPrefs();
                    updateUi();
                }

                @Override
                public void dismiss() {
                    initPrefs();
                    updateUi();
                }
            });
            optionsDialog.show(getSupportFragmentManager(), "OptionsDialog");

        } else if (id == R.id.go_to_date) {
            DatePickerDialog datePickerDialog = new DatePickerDialog();

            datePickerDialog.setShowTodayButton(false);
            // Only month and year can be chosen. The picked DateTime replaces mDateTime and the
            // table is redrawn right away without initPrefs.
            datePickerDialog.hideDayPicker(true);
            datePickerDialog.setIsHijri(isHijri);
            datePickerDialog.setOnDateChangedListener(dateTime -> {
                mDateTime = dateTime;
                updateUi();
            });
            datePickerDialog.show(getSupportFragmentManager(), "");
        } else if (id == R.id.print_action) {
            print();
        }

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order matters: paint must exist before initPrefs sets its text size, and mDateTime must
     * exist before initPrefs moves it to day 1 and before updatePrayerTimes sets its time zone.
     */
    private void init() {
        mHijriLocale = Settings.getHijriNumberLocale(this);
        mGregorianLocale = Settings.getGregorianNumberLocale(this);
        isRTL = getResources().getBoolean(R.bool.right_to_left);
        mDateTime = DateTime.currentDate();
        density = getResources().getDisplayMetrics().density;
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTypeface(ViewUtil.getDefTypeface(this));

        initPrefs();
        bounds = new Rect();
        updatePrayerTimes();
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnSurface, typedValue, true);
        mColorOnSurface = typedValue.data;
        getTheme().resolveAttribute(com.google.android.material.R.attr.colorSurface, typedValue, true);
        // The colorSurface value resolved just above is overwritten here by the accent, and only
        // the accent is kept.
        getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true);
        mColorAccent = typedValue.data;
        mIsLightTheme = AppTheme.isLightMode(this);
    }

    private void initPrefs() {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        SharedPreferences pref = Settings.getPrefs(this);
        // Stored as a size in sp, then scaled to pixels; for example, 14 at a scaledDensity of 2.0
        // gives a fontSize of 28 px.
        fontSize = pref.getInt("monthly_prayer_time_text_size", 14) * scaledDensity;
        paint.setTextSize(fontSize);
        isHijri = pref.getBoolean("monthly_prayer_time_is_hijri", true);
        showSunrise = pref.getBoolean("monthly_prayer_time_show_sunrise", true);
        // Moves mDateTime to the first day of its month in the chosen calendar, so drawMonth
        // starts its rows at day 1.
        if (isHijri){
            mDateTime.setHijriDayOfMonth(1);
            mDateTime.setHijriMonth(mDateTime.getHijriMonth());
            mDateTime.setHijriYear(mDateTime.getHijriYear());
            mDateTime.convert(false);
        } else {
            mDateTime.set(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Each cell is pieceWidth wide, and the row is fontSize plus 8 dp of padding above and below.
     * For example, at density 2 and a fontSize of 28 the row is 28 + 32 = 60 px high.
     */
    private Bitmap drawHeader(boolean printMode) {
        int n = showSunrise ? 7 : 6;
        float width = mBinding.image1.getWidth();
        float height = fontSize + (8 * density) * 2;
        float pieceWidth = (float) mBinding.image1.getWidth() / n;
        paint.setFakeBoldText(true);
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, mBitmapConfig);
        // When printMode is true the text is black, otherwise white.
        mColorOnSurface = printMode ? Color.BLACK : Color.WHITE;
        Canvas canvas = new Canvas(bitmap);
        String[] headers = new String[n];
        // For right-to-left layouts the columns are reversed, so drawing slot i = 0 holds the last
        // column (isha) and the month name ends up at the right edge.
        int[] rtlArray6 = new int[]{5, 4, 3, 2, 1, 0};
        int[] rtlArray7 = new int[]{6, 5, 4, 3, 2, 1, 0};
        for (int i = 0; i < n; i++) {
            int index = i;
            if (isRTL) {
                if (showSunrise) {
                    index = rtlArray7[i];
                } else {
                    index = rtlArray6[i];
                }
            }
            // Column 0 is the month name and column 1 is fajr. When sunrise is hidden every later
            // label moves down one index; for example, index 2 becomes dhuhr instead of sunrise.
            if (index == 0) {
                if (isHijri){
                    headers[i] = getResources().getStringArray(R.array.months2)[mDateTime.getHijriMonth()];
                } else {
                    headers[i] = mDateTime.toString("MMMM");
                }
            } else if (index == 1) {
                headers[i] = getString(R.string.fajr);
            } else if (index == 2 && showSunrise) {
                headers[i] = getString(R.string.sunrise);
            } else {
                headers[i] = getString(index == (showSunrise ? 3 : 2) ? R.string.dhuhr : index == (showSunrise ? 4 : 3) ? R.string.asr :
                        index == (showSunrise ? 5 : 4) ? R.string.maghrib : R.string.ishaa);
            }
        }
        for (int i = 0; i < n; i++) {
            String text = headers[i];
            canvas.save();
            paint.setColor(mColorOnSurface);
            paint.getTextBounds(text, 0, text.length(), bounds);
            float dx = i * pieceWidth;
            // Shifts each label down by half its measured text height inside the row.
            float dy = (float) bounds.height() * 0.5f;
            canvas.translate(dx, dy);
            StaticLayout layout = Utils.getStaticLayout(text, paint, (int) pieceWidth, Layout.Alignment.ALIGN_CENTER);
            layout.draw(canvas);
            canvas.restore();
        }
        // Sets the header view's height to match the bitmap and keeps it placed below the app bar.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
        params.addRule(RelativeLayout.BELOW, R.id.app_bar_layout);
        mBinding.headerImg.setLayoutParams(params);
        // Bold is turned off again because the same paint draws the table body.
        paint.setFakeBoldText(false);
        return bitmap;
    }

    private Bitmap drawMonth(boolean printMode, boolean lightTheme) {
        int n = showSunrise ? 7 : 6;
        // The row count comes from the month length in whichever calendar is selected.
        int daysInMonth = isHijri? mDateTime.getMonthLength() : mDateTime.getActualMaximum(Calendar.DAY_OF_MONTH);
        mColorOnSurface = lightTheme ? Color.BLACK : Color.WHITE;
        DateTime currentDate = DateTime.create(this);
        // The copy is what steps day by day, so mDateTime itself stays on day 1 of the month.
        DateTime dateTime = DateTime.create(this);
        dateTime.setTimeInMillis(mDateTime.getTimeInMillis());
        dateTime.convert(true);
        float space = 2 * (8 * density);
        float width = mBinding.image1.getWidth();
        float pieceWidth = (float) mBinding.image1.getWidth() / n;
        float pieceHeight = fontSize + space;
        // For example, 30 days at a pieceHeight of 60 px give a bitmap 1800 px tall.
        float height = daysInMonth * pieceHeight;
        Bitmap bitmap = Bitmap.createBitmap(mBinding.image1.getWidth(), (int) height, mBitmapConfig);
        Canvas canvas = new Canvas(bitmap);
        int[] rtlArray6 = new int[]{5, 4, 3, 2, 1, 0};
        int[] rtlArray7 = new int[]{6, 5, 4, 3, 2, 1, 0};
        for (int j = 0; j < daysInMonth; j++) {
            // Today's row gets an accent-coloured outline, but only when printMode is true, as it
            // is for the on-screen table drawn by updateUi.
            if (dateTime.getJulianDay() == currentDate.getJulianDay() && printMode) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
                paint.setColor(mColorAccent);
                canvas.drawRect(0, j * pieceHeight, width, (j * pieceHeight) + pieceHeight, paint);
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(0);
                paint.setStyle(Paint.Style.FILL);
            }
            // Even rows (0, 2, 4 and so on) get a light or dark grey fill at alpha 50, giving
            // striped rows.
            if (j % 2 == 0) {
                paint.setColor(ColorUtil.addAlphaValue(lightTheme ? Color.LTGRAY : Color.DKGRAY, 50));
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, j * pieceHeight, width, (j * pieceHeight) + pieceHeight, paint);
                paint.setColor(Color.BLACK);
            }
            // One prayer-time array is computed per day, and the columns pick their entries from
            // it.
            DateTime[] prayerTime = PrayerTimeHelper.getPrayerTimes2(this, mPrayer, dateTime);
            for (int i = 0; i < n; i++) {
                int index = i;
                if (isRTL) {
                    if (showSunrise) {
                        index = rtlArray7[i];
                    } else {
                        index = rtlArray6[i];
                    }
                }
                String text;
                if (index > 0) {
                    // Without the sunrise column, columns after fajr skip the sunrise entry
                    int previous = index - 1;
                    // With sunrise shown, column k reads prayerTime[k - 1]; for example, dhuhr in
                    // column 3 reads entry 2. Without sunrise, column 1 still reads entry 0, but
                    // columns 2 and up keep their own index; for example, dhuhr in column 2 also
                    // reads entry 2, so entry 1 is never shown.
                    if (showSunrise || previous < 1) {
                        index = previous;
                    }
                    DateTime dateTime2 = prayerTime[index];
                    text = DateUtil.timeFormat(this, dateTime2.getHourOfDay(), dateTime2.getMinute());
                } else {
                    // The day number is formatted with the digit locale of the chosen calendar.
                    text = String.format(isHijri ? mHijriLocale : mGregorianLocale, "%d", isHijri ? dateTime.getHijriDayOfMonth() :
                            dateTime.getDay());
                }
                paint.getTextBounds(text, 0, text.length(), bounds);
                paint.setColor(mColorOnSurface);
                canvas.save();
                float x = i * pieceWidth;
                float y = (j * pieceHeight) + (float) bounds.height() * 0.5f;
                canvas.translate(x, y);
                StaticLayout layout = Utils.getStaticLayout(text, paint, (int) pieceWidth,
                        Layout.Alignment.ALIGN_CENTER);
                layout.draw(canvas);
                canvas.restore();
            }
            // Stepping by the same calendar that set daysInMonth makes the rows cover exactly one month.
            if (isHijri){
                dateTime.addHijriDay(1);
            }else {
                dateTime.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return bitmap;
    }

    /**
     * Builds the calculation object from the stored settings. Latitude and longitude fall back to
     * fixed defaults when they are not stored.
     */
    public void updatePrayerTimes() {
        SharedPreferences pref = Settings.getPrefs(this);
        mPrayer = PrayerTimeHelper.getPrayerTime(this);
        PrayerTimeHelper.updatePrayerSettings(this, mPrayer);
        double lat = Preferences.strToDouble(pref, "latitude", 21.3891);
        double lon = Preferences.strToDouble(pref, "longitude", 39.8579);
        double timeZone = PrayerTimeHelper.getOffset(pref);
        mPrayer.setLat(lat);
        mPrayer.setLng(lon);
        mPrayer.setTimeZone(timeZone);
        mPrayer.setTimeZoneId(PrayerTimeHelper.getTimeZoneId(pref));
        mPrayer.setOffsets(PrayerTimeHelper.getPrayersTimeOffset(this));
        // mDateTime takes the prayer time zone, so the day stepping and the times in drawMonth use
        // that zone.
        TimeZone tz = TimeZone.getTimeZone(mPrayer.getTimeZoneId());
        mDateTime.setTimeZone(tz);
    }

    private void updateUi() {
        Bitmap topBitmap = drawHeader(mIsLightTheme);
        Bitmap tableBitmap = drawMonth(true, mIsLightTheme);
        mBinding.headerImg.setImageBitmap(topBitmap);
        mBinding.image1.setImageBitmap(tableBitmap);
    }


    /**
     * Redraws with black header text and a light-theme table, whatever the screen theme is, then
     * fits the result onto a portrait page.
     */
    private void print() {
        PrintHelper printHelper = new PrintHelper(mContext);
        printHelper.setOrientation(PrintHelper.ORIENTATION_PORTRAIT);
        printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        Bitmap headerBitmap = drawHeader(true);
        Bitmap tableBitmap = drawMonth(false, true);
        int height = headerBitmap.getHeight() + tableBitmap.getHeight();
        // The width comes from the table, and the height is header plus table, so the header sits
        // directly on top of the rows.
        Bitmap mPrintBitmap = Bitmap.createBitmap(tableBitmap.getWidth(), height, mBitmapConfig);
        Canvas mPrintCanvas = new Canvas(mPrintBitmap);
        mPrintCanvas.save();
        mPrintCanvas.drawBitmap(headerBitmap, 0, 0, paint);
        mPrintCanvas.translate(0, headerBitmap.getHeight());
        mPrintCanvas.drawBitmap(tableBitmap, 0, 0, paint);
        mPrintCanvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        // Draws an outline around the whole image. It uses the paint's current colour, which the
        // table pass just left black, with the hairline width set in drawMonth.
        mPrintCanvas.drawRect(0, 0, tableBitmap.getWidth(), mPrintBitmap.getHeight(), paint);
        paint.setStyle(Paint.Style.FILL);
        printHelper.printBitmap(getString(R.string.monthly_prayer_time), mPrintBitmap);
    }

    /**
     * Options editor that writes each change straight to the same preference keys that initPrefs
     * reads, and reports its closing through the callback.
     */
    public static class OptionsDialog extends DialogFragment {
        private DialogInterface mCallback;

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (mCallback != null) {
                mCallback.cancel();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MonthlyPrayerSettingsLayoutBinding binding = MonthlyPrayerSettingsLayoutBinding.inflate(getLayoutInflater());
            // These defaults (14, true, true) match the ones in initPrefs, so the controls start
            // out showing what the table is drawn with.
            int fontSize = Settings.getPrefs(getContext()).getInt("monthly_prayer_time_text_size", 14);
            boolean hijri = Settings.getPrefs(getContext()).getBoolean("monthly_prayer_time_is_hijri", true);
            boolean showSunrise = Settings.getPrefs(getContext()).getBoolean("monthly_prayer_time_show_sunrise",
                    true);
            Typeface typeface = ViewUtil.getDefTypeface(getActivity());
            binding.hijriSwitch.setTypeface(typeface);
            binding.sunriseSwitch.setTypeface(typeface);
            binding.bodyFontSizeSlider.setValue(fontSize);
            binding.hijriSwitch.setChecked(hijri);
            binding.sunriseSwitch.setChecked(showSunrise);
            binding.bodyFontSizeSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) {

                }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    // The text size is saved only when the slider is released, not on every step
                    // of a drag.
                    Settings.getPrefs(getContext()).edit().putInt("monthly_prayer_time_text_size",
                            (int) slider.getValue()).apply();
                }
            });
            binding.hijriSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Settings.getPrefs(getContext()).edit().putBoolean("monthly_prayer_time_is_hijri", isChecked).apply();
            });
            binding.sunriseSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Settings.getPrefs(getContext()).edit().putBoolean("monthly_prayer_time_show_sunrise", isChecked).apply();
            });
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setView(binding.getRoot());
            // The close button has no listener of its own; it simply dismisses the dialog, which
            // reaches the callback through onDismiss.
            builder.setNegativeButton(R.string.close, null);
            return builder.create();
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mCallback != null) {
                mCallback.dismiss();
            }
        }

        /**
         * The callback is kept only in this field, so it must be set before show, as
         * onOptionsItemSelected does.
         */
        public void setCallback(DialogInterface callback) {
            mCallback = callback;
        }
    }
}
