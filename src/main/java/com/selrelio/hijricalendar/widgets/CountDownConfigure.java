/*
 * Edits one CountDownWidget's settings in memory and writes them to preferences only on save.
 * onCreate checks the widget id, binds the views, loads the stored values through loadSettings,
 * overlays any saved instance state, then draws with updateUi. The date, time, repeat, unit and
 * colour pickers change the fields mDate, mRRule, mUnits and mColors and call updateUi; the title,
 * switches and seek bars keep their own values until save reads them. onSaveInstanceState keeps
 * the fields across recreation.
 */
package com.selrelio.hijricalendar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.NewColorPicker.DialogUiController;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.dialogs.WidgetFontPickerDialog;
import com.selrelio.hijricalendar.helpers.DatePickerHelper;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Configure screen of one CountDownWidget: the event (title, date, time, Hijri or Gregorian,
 * repeat) and its look, written under the per-widget "cdw_*_<id>" keys with the defaults
 * CountDownWidget reads. The font is the global "cw_font_family", saved by the font dialog itself.
 * Save sets RESULT_OK for the widget id and redraws the widget; Up leaves without saving.
 */
public class CountDownConfigure extends AppCompatActivity implements View.OnClickListener,
        DatePickerHelper.OnDatePickedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * FREQ values in the order of the recurrence_freq labels that follow "do not repeat".
     */
    private static final String[] FREQS = {"DAILY", "WEEKLY", "MONTHLY", "YEARLY"};

    /**
     * Set once in onCreate; every preference key is suffixed with it.
     */
    private int mAppWidgetId;
    private SharedPreferences mPrefs;
    /**
     * The countdown target; both the date and time pickers change it in place.
     */
    private final DateTime mDate = new DateTime();
    private boolean mHijri;
    /**
     * null means no repeat; otherwise a "FREQ=X;" string chosen from FREQS.
     */
    private String mRRule;
    /**
     * One flag per entry of R.array.cdw_units, stored as space-separated "true"/"false" words.
     */
    private final boolean[] mUnits = {false, false, false, true, true, true};
    /**
     * Background, border and text colour.
     */
    private final int[] mColors = new int[3];
    /**
     * Index 0 is "do not repeat", indexes 1..4 follow FREQS, as getRepeatIndex expects.
     */
    private String[] mRepLabels;

    private EditText mTitleEdit;
    private TextView mDateButton, mTimeButton, mRepButton, mFontText;
    private SeekBar mTitleSeekBar, mUnitSeekBar, mNumSeekBar;
    private CompoundButton mHijriSwitch, mColonSwitch;

    /**
     * For widget 42, "cdw_hijri_" becomes "cdw_hijri_42".
     */
    private String key(String name) {
        return name + mAppWidgetId;
    }

    /**
     * "FREQ=WEEKLY;" gives 1 + 1 = 2; a FREQ missing from FREQS gives -1 + 1 = 0, shown as "do not
     * repeat".
     */
    private int getRepeatIndex() {
        if (TextUtils.isEmpty(mRRule)) return 0;
        RRule rule = new RRule();
        rule.setRRule(mRRule);
        return Arrays.asList(FREQS).indexOf(rule.getFreq()) + 1;
    }

    private void loadSettings() {
        // A new widget with no stored time starts at the current time.
        mDate.setTimeInMillis(mPrefs.getLong(key("cdw_event_time_"), System.currentTimeMillis()));
        mHijri = mPrefs.getBoolean(key("cdw_hijri_"), true);
        mRRule = mPrefs.getString(key("cdw_rrule_"), null);
        String units = mPrefs.getString(key("cdw_units_"), null);
        // Fewer stored words leave the remaining flags at their defaults, and extra words are
        // ignored; any word other than "true" reads as false.
        if (!TextUtils.isEmpty(units)) {
            String[] tokens = units.split(" ");
            for (int i = 0; i < tokens.length && i < mUnits.length; i++) {
                mUnits[i] = Boolean.parseBoolean(tokens[i]);
            }
        }
        mColors[0] = mPrefs.getInt(key("cdw_background_color_"), Color.BLACK);
        mColors[1] = mPrefs.getInt(key("cdw_border_color_"), Color.TRANSPARENT);
        mColors[2] = mPrefs.getInt(key("cdw_text_color_"), Color.WHITE);

        // Must run after the views are bound, since it sets them directly.
        mTitleEdit.setText(mPrefs.getString(key("cdw_event_title_"), ""));
        mHijriSwitch.setChecked(mHijri);
        mColonSwitch.setChecked(mPrefs.getBoolean(key("cdw_hide_colon_"), false));
        // The seek bar listeners are attached before this runs, so a progress that differs from
        // the layout's fills its number label through onProgressChanged.
        mTitleSeekBar.setProgress(mPrefs.getInt(key("cdw_title_text_size_"), 16));
        mUnitSeekBar.setProgress(mPrefs.getInt(key("cdw_unit_text_size_"), 16));
        mNumSeekBar.setProgress(mPrefs.getInt(key("cdw_numbers_text_size_"), 26));
        setFont(Settings.getWidgetFontId(this, "cw_font_family"));
    }

    private void save() {
        // Joins the flags with single spaces, e.g. "false false false true true true", matching
        // what loadSettings splits.
        StringBuilder units = new StringBuilder();
        for (boolean unit : mUnits) {
            units.append(units.length() == 0 ? "" : " ").append(unit);
        }
        mPrefs.edit()
                .putString(key("cdw_event_title_"), mTitleEdit.getText().toString())
                .putLong(key("cdw_event_time_"), mDate.getTimeInMillis())
                .putBoolean(key("cdw_hijri_"), mHijri)
                .putString(key("cdw_rrule_"), mRRule)
                .putString(key("cdw_units_"), units.toString())
                .putInt(key("cdw_background_color_"), mColors[0])
                .putInt(key("cdw_border_color_"), mColors[1])
                .putInt(key("cdw_text_color_"), mColors[2])
                .putInt(key("cdw_title_text_size_"), mTitleSeekBar.getProgress())
                .putInt(key("cdw_unit_text_size_"), mUnitSeekBar.getProgress())
                .putInt(key("cdw_numbers_text_size_"), mNumSeekBar.getProgress())
                .putBoolean(key("cdw_hide_colon_"), mColonSwitch.isChecked())
                .apply();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // RESULT_OK with the widget id lets the host keep the new widget.
        setResult(RESULT_OK, resultValue);
        ViewUtil.updateWidget(this, CountDownWidget.class);
        finish();
    }

    private void setFont(int fontId) {
        // -1 means no font resource, so the default typeface is used.
        mFontText.setTypeface(fontId == -1 ? null : ResourcesCompat.getFont(this, fontId));
    }

    private void showColorDialog(int index) {
        View layout = getLayoutInflater().inflate(R.layout.color_picker_layout_2, null);
        // The picker starts from the current colour and allows alpha, so a transparent border can
        // be chosen; the colour changes only on OK.
        DialogUiController controller = new DialogUiController(layout, mColors[index]);
        controller.setEnableAlpha(true);
        new AlertDialog.Builder(this)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mColors[index] = controller.getColor();
                    updateUi();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showTimePicker() {
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(Settings.use24Hour(this) ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                .setHour(mDate.getHourOfDay())
                .setMinute(mDate.getMinute())
                .build();
        // Seconds and milliseconds are zeroed, so the target falls on a whole minute.
        picker.addOnPositiveButtonClickListener(v -> {
            mDate.set(Calendar.HOUR_OF_DAY, picker.getHour());
            mDate.set(Calendar.MINUTE, picker.getMinute());
            mDate.set(Calendar.SECOND, 0);
            mDate.set(Calendar.MILLISECOND, 0);
            updateUi();
        });
        picker.show(getSupportFragmentManager(), "MaterialTimePicker");
    }

    private void updateUi() {
        mDate.convert(true);
        // The date text follows mHijri, so toggling the switch only needs this redraw.
        mDateButton.setText(mHijri ? DateUtil.defHijriFormat(this, mDate)
                : DateUtil.gregorianDateFormatWithDayName(this, mDate, TimeZone.getDefault()));
        mTimeButton.setText(DateUtil.timeFormat(this, mDate));
        mRepButton.setText(mRepLabels[getRepeatIndex()]);
        findViewById(R.id.color_view).setBackgroundColor(mColors[0]);
        findViewById(R.id.border_color_view).setBackgroundColor(mColors[1]);
        findViewById(R.id.text_color_view).setBackgroundColor(mColors[2]);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context before the activity uses it, so its strings and layout direction
        // follow the chosen display language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to the views inflated afterwards.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);

        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id there is nothing to configure; finishing without setResult leaves
        // the default RESULT_CANCELED.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        setContentView(R.layout.count_down_config_layout);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);

        mPrefs = Settings.getPrefs(this);
        mRepLabels = new String[FREQS.length + 1];
        mRepLabels[0] = getString(R.string.do_not_repeat_label);
        // Copies the first four recurrence_freq labels into slots 1..4; that array must hold at
        // least four entries or arraycopy throws.
        System.arraycopy(getResources().getStringArray(be.billington.calendar.recurrencepicker.R.array.recurrence_freq),
                0, mRepLabels, 1, FREQS.length);

        mTitleEdit = findViewById(R.id.title_edit);
        mDateButton = findViewById(R.id.date_button);
        mTimeButton = findViewById(R.id.time_button);
        mRepButton = findViewById(R.id.rep_button);
        mFontText = findViewById(R.id.font_text);
        mHijriSwitch = findViewById(R.id.hijri_switch);
        mColonSwitch = findViewById(R.id.colon_switch);
        mTitleSeekBar = findViewById(R.id.title_seek_bar);
        mUnitSeekBar = findViewById(R.id.unit_seek_bar);
        mNumSeekBar = findViewById(R.id.num_seek_bar);

        int[] clickIds = {R.id.date_button, R.id.time_button, R.id.rep_button, R.id.units_button,
                R.id.color_button, R.id.border_color_button, R.id.text_color_button, R.id.font_text};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        mTitleSeekBar.setOnSeekBarChangeListener(this);
        mUnitSeekBar.setOnSeekBarChangeListener(this);
        mNumSeekBar.setOnSeekBarChangeListener(this);

        loadSettings();
        // Saved state overrides only the fields the activity holds itself; the title, switches and
        // seek bars are views with ids, which restore their own state.
        if (savedInstanceState != null) {
            mDate.setTimeInMillis(savedInstanceState.getLong("date", mDate.getTimeInMillis()));
            mHijri = savedInstanceState.getBoolean("hijri", mHijri);
            mRRule = savedInstanceState.getString("rrule", mRRule);
            boolean[] units = savedInstanceState.getBooleanArray("units");
            // Copies at most the shorter length, so a saved array of another size cannot overflow
            // the fields.
            if (units != null) System.arraycopy(units, 0, mUnits, 0, Math.min(units.length, mUnits.length));
            int[] colors = savedInstanceState.getIntArray("colors");
            if (colors != null) System.arraycopy(colors, 0, mColors, 0, Math.min(colors.length, mColors.length));
        }
        // Attached after loadSettings, so the initial setChecked there does not trigger updateUi
        // before the views and fields are ready.
        mHijriSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            mHijri = isChecked;
            updateUi();
        });
        updateUi();

        ViewUtil.loadBanner(this, R.string.countdownUnitId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putLong("date", mDate.getTimeInMillis());
        outState.putBoolean("hijri", mHijri);
        outState.putString("rrule", mRRule);
        outState.putBooleanArray("units", mUnits);
        outState.putIntArray("colors", mColors);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_action) {
            save();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.date_button) {
            // The picker works on a copy, so mDate changes only when onDateSet is called.
            DateTime date = new DateTime();
            date.setTimeInMillis(mDate.getTimeInMillis());
            date.convert(true);
            DatePickerHelper.showDatePickerDialog(this, date, mHijri, this);
        } else if (id == R.id.time_button) {
            showTimePicker();
        } else if (id == R.id.rep_button) {
            new AlertDialog.Builder(this)
                    .setSingleChoiceItems(mRepLabels, getRepeatIndex(), (dialog, which) -> {
                        // Choice 0 clears the rule; choice 3 gives "FREQ=MONTHLY;".
                        mRRule = which == 0 ? null : "FREQ=" + FREQS[which - 1] + ";";
                        updateUi();
                        dialog.dismiss();
                    })
                    .show();
        } else if (id == R.id.units_button) {
            new AlertDialog.Builder(this)
                    .setMultiChoiceItems(R.array.cdw_units, mUnits, (dialog, which, isChecked) -> mUnits[which] = isChecked)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (id == R.id.color_button) {
            showColorDialog(0);
        } else if (id == R.id.border_color_button) {
            showColorDialog(1);
        } else if (id == R.id.text_color_button) {
            showColorDialog(2);
        } else if (id == R.id.font_text) {
            // The dialog stores the font under "cw_font_family" itself; the listener only
            // refreshes the preview.
            WidgetFontPickerDialog dialog = new WidgetFontPickerDialog("cw_font_family");
            dialog.setOnFontPickedListener(this::setFont);
            dialog.show(getSupportFragmentManager(), "WidgetFontPickerDialog");
        }
    }

    /**
     * Takes the picked day and keeps the chosen time of day.
     */
    @Override
    public void onDateSet(DateTime date) {
        // The time of day is read before setTimeInMillis overwrites it with the picked date's
        // time.
        int hour = mDate.getHourOfDay();
        int minute = mDate.getMinute();
        mDate.setTimeInMillis(date.getTimeInMillis());
        mDate.set(Calendar.HOUR_OF_DAY, hour);
        mDate.set(Calendar.MINUTE, minute);
        mDate.set(Calendar.SECOND, 0);
        mDate.set(Calendar.MILLISECOND, 0);
        updateUi();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        // Any bar other than the title and unit bars is taken as the numbers bar.
        int textId = id == R.id.title_seek_bar ? R.id.title_seek_bar_text
                : id == R.id.unit_seek_bar ? R.id.unit_seek_bar_text : R.id.num_seek_bar_text;
        ((TextView) findViewById(textId)).setText(String.valueOf(progress));
    }

    /**
     * Nothing is needed when a drag starts; the number labels update in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
