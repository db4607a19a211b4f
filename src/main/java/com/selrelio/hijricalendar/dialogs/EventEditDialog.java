/*
 * Shows a full-screen dialog that creates or edits a calendar event and writes it to the Android
 * Calendar provider through CalendarReader. onCreate runs init for default times and the speech
 * launcher; onCreateView then runs setupUi, which reads the arguments into mOriginalEvent and
 * mNewEvent and picks the edit mode, before updateUi(CEvent) fills the views. Edits made through
 * text watchers, spinners and pickers are written into mNewEvent, while mBeginCalendar and
 * mEndCalendar hold the shown start and end. On save, getValues turns mNewEvent into ContentValues
 * and saveEvent inserts, updates or splits the event, stores reminders and sends change
 * broadcasts.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import be.billington.calendar.recurrencepicker.EventRecurrence;
import be.billington.calendar.recurrencepicker.EventRecurrenceFormatter;
import be.billington.calendar.recurrencepicker.RecurrencePickerDialog;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.selrelio.hijricalendar.Dialogs;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CColor;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.calendar.Reminder;
import com.selrelio.hijricalendar.customViews.CalendarSpinner;
import com.selrelio.hijricalendar.customViews.ReminderViewGroup;
import com.selrelio.hijricalendar.helpers.SpeechInputHelper;
import com.selrelio.hijricalendar.ical.Frequency;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ActionsReceiver;
import com.selrelio.hijricalendar.timezonepicker.TimeZoneInfo;
import com.selrelio.hijricalendar.timezonepicker.TimeZonePickerDialog;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.EventListWidget;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dialog is its own click listener for the date, time, all-day, repeat and time-zone views,
 * and its own TextWatcher for the title, location and description fields.
 */
public class EventEditDialog extends DialogFragment implements View.OnClickListener, TextWatcher {
    /**
     * INSERT adds a new row. UPDATE rewrites the existing row. SPLIT rewrites the original series
     * with mPrevEvent's values and inserts mNewEvent as a new row.
     */
    private enum EditMode{
        UPDATE, INSERT, SPLIT
    }
    private Toolbar mToolbar;
    private EditText mTitleEdit;
    private EditText mDesEdit;
    private EditText mLocEdit;
    private Button mStartDateButton;
    private Button mEndDateButton;
    private TextView mStartTimeText;
    private TextView mEndTimeText;

    private SwitchCompat mAllDaySwitch;
    private SwitchCompat mHijriSwitch;
    private TextView mZoneTextView;
    private TextView mZoneGmtTextView;
    private LinearLayout mTimeZoneLayout;
    private TextView mRepButton;

    private ReminderViewGroup mReminderViewGroup;

    /**
     * Event the editor opened with: parsed from the "cevent" argument or built by createEvent. Its
     * values fill the views, and its id is the target for update and split.
     */
    private CEvent mOriginalEvent;
    /**
     * Receives every edit made in the dialog; getValues converts it to ContentValues. In UPDATE
     * mode it starts as a blank CEvent, and the split option replaces it with the second half of
     * the series.
     */
    private CEvent mNewEvent;
    /**
     * Set only when the user picks the split option; it holds the part of the series before the
     * split point.
     */
    private CEvent mPrevEvent;

    /**
     * Date the editor was opened for: now by default, or the "time_in_millis" argument. It is the
     * start of a new event and the split point for recurring edits.
     */
    private DateTime mCalendar;
    /**
     * Start and end shown in the views. adjustTimes keeps their seconds and milliseconds at zero
     * and keeps the end from falling before the start.
     */
    private DateTime mBeginCalendar;
    private DateTime mEndCalendar;
    /**
     * Created lazily. It holds a copy of the edited date for the calendar-style picker, so
     * browsing in that picker does not move the live value.
     */
    private DateTime tempCal;

    /**
     * These labels prefix the accessibility descriptions of the date and time views; init loads
     * them once.
     */
    private String mStartDateLabel;
    private String mEndDateLabel;
    private String mStartTimeLabel;
    private String mEndTimeLabel;

    private Spinner mPrivacySpinner;
    private Spinner mAvailabilitySpinner;

    private CalendarSpinner mCalSpinner;

    private ImageView mColorPickerButton;
    private ArrayList mEventColors;

    private SharedPreferences mPrefs;
    private View root;
    /**
     * Starts as the device zone. It becomes the event's own zone for an existing timed event, is
     * changed by the zone picker, and is forced to "UTC" by getValues for all-day events.
     */
    private String mTimeZoneId;
    private ActivityResultLauncher mResultLauncher;
    private SpeechInputHelper mSpeechInputHelper;
    /**
     * readExtras sets this first, and the edit-mode dialog for recurring events may change it
     * before saving.
     */
    private EditMode mMode;
    private Context mContext;
    /**
     * Calendar selected in the spinner. While it is null, the save actions show the add-account
     * dialog instead of saving.
     */
    private CAccount mCAccount;
    /**
     * True when the date-type argument is 0. It sets the Hijri switch's initial state.
     */
    private boolean mIsHijri = false;

    /**
     * Locale whose digits format the GMT offset text in setTimeZoneText.
     */
    private Locale mTimeLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mContext must be assigned before the steps below, which all read it. init runs here
        // because registerForActivityResult has to be called before the fragment starts, and
        // because setupUi later needs the calendars it creates.
        super.onCreate(savedInstanceState);
        mContext = getContext();
        DialogUtils.applyFullScreenStyle(mContext, this);
        requestPermission();

        mTimeLocale = Settings.getTimeNumberLocale(mContext);

        init();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Uses the platform's standard dialog window animation for opening and closing.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.event_editor_layout,
                container, false);
        // setupUi must run before updateUi, because its readExtras call creates mOriginalEvent.
        // showEditModeOption runs last because its choice can replace mNewEvent and change the
        // mode.
        setupUi(root);
        updateUi(mOriginalEvent);
        setTimeZoneText(null);
        showEditModeOption();
        mTitleEdit.requestFocus();

        // Only new events get the default reminder. A preference of -1 adds none; any value from 0
        // up adds one reminder with that many minutes.
        if (mMode == EditMode.INSERT) {
            int defaultMinutes = Preferences.getDefaultReminderMinutes(mContext);
            if (defaultMinutes > -1) {
                Reminder minutesReminder = new Reminder();
                minutesReminder.setMinutes(defaultMinutes);
                mReminderViewGroup.add(minutesReminder);
            }
        }

        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This menu path mirrors the toolbar handler in setupToolbar: save, refresh the event-list
        // widget, then close.
        if (item.getItemId() == R.id.save_event_action) {
            // If no calendar account found ask the user to add account
            if (mCAccount == null) {
                Dialogs.showAddAccountDialog(mContext);
            } else {
                saveEvent();
                ViewUtil.updateWidget(mContext, EventListWidget.class);
                dismiss();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        mPrefs = Preferences.getPrefs(mContext);
        // Placeholder one-hour range. setEventTime replaces it once the event is known.
        mBeginCalendar = DateTime.currentDate();
        mEndCalendar = DateTime.currentDate();
        mEndCalendar.add(Calendar.HOUR_OF_DAY, 1);
        mCalendar = DateTime.currentDate();
        mTimeZoneId = TimeZone.getDefault().getID();

        mResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The helper receives request code 100 along with the result and returns
                        // the recognized text.
                        String speechText = mSpeechInputHelper.onActivityResult(100, result.getResultCode(), result.getData());
                        // A cancelled recognizer gives "", which leaves the typed title as it is.
                        if (TextUtils.isEmpty(speechText)) return;
                        // The text goes into the event and the view. setText also fires
                        // afterTextChanged, which writes the title again if the title field has
                        // focus.
                        mNewEvent.setTitle(speechText);
                        mTitleEdit.setText(speechText);
                    }
                });

        mSpeechInputHelper = new SpeechInputHelper(mResultLauncher);

        mStartDateLabel = getString(R.string.start_date_label);
        mEndDateLabel = getString(R.string.end_date_label);
        mStartTimeLabel = getString(R.string.start_time_label);
        mEndTimeLabel = getString(R.string.end_time_label);
    }

    private void setupToolbar() {
        // Must run before readExtras, which sets this toolbar's title.
        mToolbar = root.findViewById(R.id.toolbar);
        mToolbar.inflateMenu(R.menu.reminder_edit_menu);
        mToolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.save_action) {
                    // If no calendar account found ask the user to add account
                    if (mCAccount == null) {
                        Dialogs.showAddAccountDialog(mContext);
                    } else {
                        saveEvent();
                        ViewUtil.updateWidget(mContext, EventListWidget.class);
                        dismiss();
                    }
                }
                // The save action is handled above whether this returns true or false.
                return false;
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupUi(View root) {
        setupToolbar();
        // Runs before the spinners and the color button are set up, because those read
        // mOriginalEvent, which is created here.
        readExtras();

        mTitleEdit = root.findViewById(R.id.event_title_edit_text);
        mLocEdit = root.findViewById(R.id.location_edit_text);
        mDesEdit = root.findViewById(R.id.event_des_edit_text);
        mAllDaySwitch = root.findViewById(R.id.event_all_day_switch);
        mStartTimeText = root.findViewById(R.id.event_start_time_button);
        mEndTimeText = root.findViewById(R.id.event_end_time_button);
        mZoneTextView = root.findViewById(R.id.time_zone_text_view);
        mZoneGmtTextView = root.findViewById(R.id.time_zone_gmt_text_view);
        mStartDateButton = root.findViewById(R.id.start_date_view);
        mEndDateButton = root.findViewById(R.id.end_date_view);
        mTimeZoneLayout = root.findViewById(R.id.time_zone_layout);
        mRepButton = root.findViewById(R.id.rep_button);

        mHijriSwitch = root.findViewById(R.id.hijri_switch);
        // The switch is set before its listener is attached at the end of setupUi, so this initial
        // state does not trigger a redraw.
        mHijriSwitch.setChecked(mIsHijri);

        mReminderViewGroup = root.findViewById(R.id.test_reminder_group);
        // The reminder group uses this label as its add button.
        mReminderViewGroup.setAddButton(root.findViewById(R.id.add_reminder_label));

        mStartTimeText.setOnClickListener(this);
        mEndTimeText.setOnClickListener(this);
        mAllDaySwitch.setOnClickListener(this);
        mStartDateButton.setOnClickListener(this);
        mEndDateButton.setOnClickListener(this);
        mRepButton.setOnClickListener(this);
        mTimeZoneLayout.setOnClickListener(this);

        mTitleEdit.addTextChangedListener(this);
        mLocEdit.addTextChangedListener(this);
        mDesEdit.addTextChangedListener(this);

        // The calendar spinner sets mCAccount here, and the color button that follows uses the
        // colors loaded for that account.
        initSpinners(root);

        initColorButton(root);

        // Any toggle redraws the date labels in the chosen calendar system.
        mHijriSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUi();
            }
        });

        initVoiceInput(root);

        // Requires the host context to be an AppCompatActivity.
        ViewUtil.loadBanner((AppCompatActivity) mContext, root, R.string.editorUnitId);
    }

    private void initVoiceInput(View root) {
        Intent intent = mSpeechInputHelper.getIntent();
        // Checks for any activity that can handle the recognizer intent.
        final List<ResolveInfo> activities = mContext.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        ImageView micButton = root.findViewById(R.id.title_mic_image);
        // The mic stays hidden when no activity resolves, so startVoiceInput can only be reached
        // when a recognizer exists.
        micButton.setVisibility(activities.size() > 0 ? View.VISIBLE : View.GONE);
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpeechInputHelper.startVoiceInput();
            }
        });
    }

    private void initSpinners(View root) {
        initPrivacySpinner(root);
        initAvailabilitySpinner(root);
        initCalendarsSpinner(root);
    }

    private void initPrivacySpinner(View root) {
        mPrivacySpinner = root.findViewById(R.id.privacy_spinner);
        String[] privacyValues = mContext.getResources()
                .getStringArray(be.billington.calendar.recurrencepicker.R.array.visibility);
        ArrayAdapter<String> privacyAdapter = new ArrayAdapter<>(mContext,
                android.R.layout.simple_spinner_item, privacyValues);
        privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPrivacySpinner.setAdapter(privacyAdapter);

        int defIndex = 0;
        // Stored levels map to positions by subtracting one: ACCESS_PRIVATE (2) becomes position 1
        // and ACCESS_PUBLIC (3) becomes position 2. A stored 0 stays at position 0.
        if (mOriginalEvent != null && mOriginalEvent.getAccessLevel() != 0)
            defIndex = mOriginalEvent.getAccessLevel() - 1;
        mPrivacySpinner.setSelection(defIndex);
        mPrivacySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener also fires for the first selection after layout, so mNewEvent gets
                // the access level even if the user never touches the spinner.
                mNewEvent.setAccessLevel(getAccessLevel());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initAvailabilitySpinner(View root) {
        mAvailabilitySpinner = root.findViewById(R.id.availability_spinner);
        String[] availabilities = mContext.getResources()
                .getStringArray(be.billington.calendar.recurrencepicker.R.array.availability);
        ArrayAdapter<String> availabilityAdapter = new ArrayAdapter<>(mContext,
                android.R.layout.simple_spinner_item,availabilities);
        availabilityAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAvailabilitySpinner.setAdapter(availabilityAdapter);
        // The stored availability value is used directly as the spinner position, and
        // getAvailability reads it back the same way.
        int defIndex = mOriginalEvent == null ? 0 : mOriginalEvent.getAvailability();
        mAvailabilitySpinner.setSelection(defIndex);
        mAvailabilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mNewEvent.setAvailability(getAvailability());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private int getAccessLevel()
    {
        int privacyIndex = mPrivacySpinner.getSelectedItemPosition();
        // Inverse of the mapping in initPrivacySpinner. Any position outside 0 to 2 falls back to
        // 0, the same value as ACCESS_DEFAULT.
        switch (privacyIndex) {
            case 0:
                return Events.ACCESS_DEFAULT;
            case 1:
                return Events.ACCESS_PRIVATE;
            case 2:
                return Events.ACCESS_PUBLIC;
        }
        return 0; // default
    }

    private int getAvailability() {
        return mAvailabilitySpinner.getSelectedItemPosition();
    }

    private void initCalendarsSpinner(View root) {
        mCalSpinner = root.findViewById(R.id.calendar_spinner);
        // Each calendar change reloads that account's event colors and reminder methods and
        // recolors the header.
        mCalSpinner.setOnIndexChangeListener(new CalendarSpinner.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(CAccount calendar) {
                mCAccount = calendar;
                mEventColors = CColor.loadColors(mContext, mCAccount, 1);
                showHideColorButton();

                int headerColor;
                // Without account colors, the header uses the calendar's own color and the color
                // button is hidden.
                if (mEventColors != null && !mEventColors.isEmpty()) {
                    headerColor = getHeaderColor();
                } else {
                    headerColor = calendar.getIntCalendarColor();
                }
                setHeaderColor(headerColor);
                // Limits the reminder method choices to what the newly selected account allows.
                mReminderViewGroup.updateMethodSpinner(mCAccount.getAllowedReminders());
            }
        });

        // The default calendar is stored as a string preference, with 0 when unset. saveEvent
        // writes it after each save.
        int defCalId = Preferences.strToInt(Preferences.getPrefs(mContext),
                "default_calendar_id", 0);
        // Existing events keep their own calendar; new events use the remembered default.
        int calID = mOriginalEvent.isEventExist() ? mOriginalEvent.getCalendarId() : defCalId;
        mCalSpinner.setSelectedCalendar(calID);
        mCAccount = mCalSpinner.getSelectedCalendar();
    }

    private void initColorButton(View root) {
        mColorPickerButton = root.findViewById(R.id.btn_event_color);
        mColorPickerButton.setOnClickListener(v -> showColorPickerDialog());
        showHideColorButton();
    }

    private void showColorPickerDialog() {
        // Does nothing when the selected account offers no event colors, which is also when the
        // button is hidden.
        if (Utils.isEmptyList(mEventColors)) {
            return;
        }

        // The event's current color is preselected; the grid has four columns.
        int[] colors = CColor.toIntArray(mEventColors);
        ColorPickerDialog colorDialog = ColorPickerDialog.newInstance(
                com.android.colorpicker.R.string.color_picker_default_title,
                colors, mNewEvent.getColor(), 4, 2);
        // The "default" swatch is the darkened calendar color of the account.
        colorDialog.setDefaultColor(ColorUtil.toDarkColor(mCAccount.getIntCalendarColor()));
        colorDialog.setDefaultColorText(mContext.getResources().getString(R.string.event_color_set_to_default));
        colorDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                mNewEvent.setEventColor(color);
                // store the key of the chosen color
                for (int index = 0; index < mEventColors.size(); index++) {
                    CColor eventColor = (CColor) mEventColors.get(index);
                    if (color == eventColor.color) {
                        mNewEvent.setEventColorKey(eventColor.colorKey);
                        break;
                    }
                }
                ((View) mColorPickerButton.getParent()).setBackgroundColor(color);
                setHeaderColor(color);
            }
        });

        // The picker is shown only while the fragment is attached to an activity.
        if ((AppCompatActivity) getActivity() != null) {
            colorDialog.show(getActivity().getSupportFragmentManager(), ColorPickerDialog.class.getSimpleName());
        }
    }

    private void showHideColorButton()
    {
        // INVISIBLE, not GONE, so the header layout keeps the button's space.
        mColorPickerButton.setVisibility(mEventColors == null || mEventColors.isEmpty() ?
                View.INVISIBLE : View.VISIBLE);
    }

    private void setHeaderColor(int headerColor) {
        // Darkened once with factor 0.8 for the header and toolbar. setStatusBarColor darkens it
        // again for the status bar.
        headerColor = ColorUtil.toDarkColor(headerColor, 0.8f);
        ((View) mColorPickerButton.getParent()).setBackgroundColor(headerColor);
        setActionBarColor(headerColor);
        setStatusBarColor(headerColor);
    }

    private void setStatusBarColor(int color) {
        // getDialog is null before the dialog is created, and then the status bar is left as it
        // is.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            color = ColorUtil.toDarkerColor(color);
            window.setStatusBarColor(color);
        }
    }

    private void setActionBarColor(int headerColor) {
        // Called from color callbacks that can arrive before setupToolbar has found the toolbar.
        if (mToolbar == null) {
            return;
        }
        ColorDrawable colorDrawable = new ColorDrawable();
        colorDrawable.setColor(headerColor);
        mToolbar.setBackground(colorDrawable);
    }

    private int getHeaderColor() {
        // Black is kept for an existing event whose color key matches none of the account colors,
        // and for a new event with no account.
        int headerColor = Color.BLACK;
        if (mOriginalEvent.isEventExist()) {
            // The account's colours load when the calendar spinner reports its selection; until
            // then the event's own colour is used.
            if (!TextUtils.isEmpty(mOriginalEvent.getEventColorKey()) && mEventColors != null) {
                for (int index = 0; index < mEventColors.size(); index++) {
                    // The key is compared as a string, so a colorKey of any type matches its text
                    // form.
                    if ((((CColor) mEventColors.get(index)).colorKey + "").equals(mOriginalEvent.getEventColorKey())) {
                        headerColor = ((CColor) mEventColors.get(index)).color;
                        break;
                    }
                }
            } else
                headerColor = mOriginalEvent.getColor();
        } else {
            // New event with selected calendar color
            if (mCAccount != null)
                headerColor = mCAccount.getIntCalendarColor();
        }
        return headerColor;
    }

    private void readExtras() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read as a plain Object and cast, so the argument must have been stored as a long.
            Object timeInMillis = arguments.get("time_in_millis");
            // The default is 1, so a missing argument means Gregorian; only 0 turns on Hijri.
            int dateType = arguments.getInt(Constants.Extra_DATE_TYPE, 1);
            mIsHijri = dateType == 0;
            if (timeInMillis != null) {
                long time = (long) timeInMillis;
                mCalendar.setTimeInMillis(time);
            }

            // A "cevent" bundle means an existing event: it is copied into mOriginalEvent, and
            // mNewEvent starts empty.
            Bundle bundle = (Bundle) arguments.get("cevent");
            if (bundle != null) {
                mOriginalEvent = new CEvent();
                mNewEvent = new CEvent();
                CEventUtil.copyEvent(bundle, mOriginalEvent);
                // All-day events keep the device zone here because getValues stores them in "UTC"
                // anyway.
                mTimeZoneId = mOriginalEvent.getAllDay() ? mTimeZoneId :
                        mOriginalEvent.getEventTimezone();
                mMode = EditMode.UPDATE;
                // Existing events show no toolbar title; new events show the new-event label.
                mToolbar.setTitle(null);
            }
        }

        if (mOriginalEvent == null) {
            // With no event argument, both events are built from mCalendar and the editor inserts
            // on save.
            mOriginalEvent = createEvent();
            mNewEvent = createEvent();
            mMode = EditMode.INSERT;
            mToolbar.setTitle(getString(R.string.new_event_dialog_label));
        }
    }

    private CEvent createEvent()
    {
        CEvent event = new CEvent();
        // Builds a 30-minute event starting at mCalendar; 1800000 ms is 30 minutes, so 14:00 gives
        // 14:00 to 14:30. It also moves mBeginCalendar and mEndCalendar to that range as a side
        // effect.
        event.setStartTime(mCalendar.getTimeInMillis());
        event.setEndTime(mCalendar.getTimeInMillis() + 1800000L);
        mBeginCalendar.setTimeInMillis(event.getStartTime());
        mEndCalendar.setTimeInMillis(event.getEndTime());
        event.setEventTimezone(mBeginCalendar.getTimeZone().getID());
        event.setIsEventExist(false);
        return event;
    }

    private void adjustTimes()
    {
        // Seconds and milliseconds are dropped so the stored times fall on whole minutes.
        mBeginCalendar.set(Calendar.SECOND, 0);
        mBeginCalendar.set(Calendar.MILLISECOND, 0);
        mEndCalendar.set(Calendar.SECOND, 0);
        mEndCalendar.set(Calendar.MILLISECOND, 0);

        // An end equal to the start is allowed. An earlier end is moved to start plus 30 minutes:
        // a start of 10:00 with an end of 09:00 gives an end of 10:30.
        if (mEndCalendar.getTimeInMillis() < mBeginCalendar.getTimeInMillis()) {
            mEndCalendar.setTimeInMillis(mBeginCalendar.getTimeInMillis() + (3600 * 1000/2));
            // Both calendars are converted again after their milliseconds change, as elsewhere in
            // this class.
            mBeginCalendar.convert(true);
            mEndCalendar.convert(true);
        }
    }

    private void readReminders(long eventId) {
        // The reminder group receives the event id before the account limits are set and updateUi
        // refreshes it.
        mReminderViewGroup.setEventId(eventId);

        if (mCAccount != null) {
            // Without an account, the group keeps whatever methods and maximum it already had.
            mReminderViewGroup.setAllowedReminderMethods(mCAccount.getAllowedReminders());
            mReminderViewGroup.setMaxReminder(mCAccount.getMaxRemindersInInteger());
        }

        mReminderViewGroup.updateUi();
    }

    private void saveEvent() {
        // -1 is the "nothing saved" value for the check below; UPDATE falls back to it when the
        // original id is negative.
        long eventId = -1;
        switch (mMode) {
            case INSERT:
                eventId = insertNewEvent(getValues());
                break;
            case UPDATE:
                updateEvent(mOriginalEvent.getEventId(), getValues());
                eventId = mOriginalEvent.getEventId();
                break;
            case SPLIT:
                // Clears the end of the first half before writing it over the original row; the
                // second half is then inserted as a new event.
                mPrevEvent.getContentValues().putNull(Events.DTEND);
                updateEvent(mOriginalEvent.getEventId(), mPrevEvent.getContentValues());
                eventId = insertNewEvent(getValues());
                break;
        }

        // The calendar is remembered as the next default even when the insert failed.
        Preferences.getPrefs(mContext).edit().putString("default_calendar_id",
                String.valueOf(mCalSpinner.getSelectedCalendar().getCalID())).apply();

        // Without a valid id there is no event to attach reminders to and nothing to announce.
        if (eventId < 0) {
            return;
        }
        mReminderViewGroup.setEventId(eventId);
        mReminderViewGroup.save();

        // notify local listeners and ask the receiver to display the next event
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.selrelio.EVENT_CHANGED"));
        // Explicit intent, so only this app's ActionsReceiver handles the display action.
        Intent timeChangeIntent = new Intent(mContext, ActionsReceiver.class);
        timeChangeIntent.setAction("com.selrelio.action.DISPLAY_NEXT_EVENT_ACTION");
        mContext.sendBroadcast(timeChangeIntent);
    }

    private void updateEvent(long eventId, ContentValues eventValues) {
        // A negative id, such as one never assigned, skips the provider call.
        if (eventId < 0)
            return;

        CalendarReader.updateEvent(eventId, mContext.getContentResolver(), eventValues);
    }

    private long insertNewEvent(ContentValues eventValues) {
        // Returns the new event id; saveEvent treats a negative result as no row written.
        return CalendarReader.insertEvent(mContext, mContext.getContentResolver(), eventValues);
    }

    private ContentValues getValues() {
        long start = mBeginCalendar.getTimeInMillis();
        long end = mEndCalendar.getTimeInMillis();

        // For all-day events both calendars are moved to the start of their day, then shifted by
        // the zone's raw offset so local midnight becomes midnight UTC. In UTC+3, local midnight
        // is 21:00 UTC the day before, and adding three hours gives 00:00 UTC. The raw offset
        // leaves daylight saving out.
        if (mAllDaySwitch.isChecked()) {
            DateUtil.setToStartOfDay(mBeginCalendar);
            DateUtil.setToStartOfDay(mEndCalendar);
            start = mBeginCalendar.getTimeInMillis();
            end = mEndCalendar.getTimeInMillis();
            int offset = mBeginCalendar.getTimeZone().getRawOffset();
            start += offset;
            end += offset;
            // This also changes the field, so later saves and the zone label use "UTC" for the
            // event.
            mTimeZoneId = "UTC";
        }

        mNewEvent.setStartTime(start);
        mNewEvent.setEndTime(end);
        mNewEvent.setEventTimezone(mTimeZoneId);
        // Needs a non-null account; both save handlers check this before calling saveEvent.
        mNewEvent.setCalendarId((int) mCAccount.getCalID());

        ContentValues insertValues;
        String rRule = mNewEvent.getRRule();
        // The Calendar provider expects DTEND for single events and DURATION for recurring ones,
        // so each branch nulls the field that does not apply.
        if (rRule == null || rRule.trim().isEmpty()) {
            mNewEvent.setEndTime(mNewEvent.getEndTime());
            insertValues = mNewEvent.getContentValues();
            insertValues.putNull(Events.DURATION);
        } else {
            long duration = getDuration();
            // The duration is written in seconds, so a 90-minute event becomes "P5400S".
            mNewEvent.setDuration("P" + duration + "S");
            insertValues = mNewEvent.getContentValues();
            insertValues.putNull(Events.DTEND);
        }

        return mNewEvent.getContentValues();
    }

    /*
     * Sets the dates and times in the different parts of the UI.
     */
    private void updateUi() {
        // The Hijri switch picks the formatter. The short text fills the button, and the detail
        // text feeds the accessibility description.
        String startDateText = mHijriSwitch.isChecked() ?
                DateUtil.defHijriFormat(mContext, mBeginCalendar) :
                DateUtil.gregorianDateFormatWithDayName(mContext, mBeginCalendar, TimeZone.getDefault());

        String endDateText = mHijriSwitch.isChecked() ?
                DateUtil.defHijriFormat(mContext, mEndCalendar) :
                DateUtil.gregorianDateFormatWithDayName(mContext, mEndCalendar, TimeZone.getDefault());

        String startDateTextDetail = mHijriSwitch.isChecked() ?
                DateUtil.hijriDateFormat(mContext, mBeginCalendar, 2) :
                DateUtil.gregorianDateFormatWithDayName(mContext, mBeginCalendar, TimeZone.getDefault());

        String endDateTextDetail = mHijriSwitch.isChecked() ?
                DateUtil.hijriDateFormat(mContext, mEndCalendar, 2) :
                DateUtil.gregorianDateFormatWithDayName(mContext, mEndCalendar, TimeZone.getDefault());

        mStartDateButton.setText(startDateText);
        // Each description is the field's label followed by its value, so screen readers say which
        // date or time is which.
        mStartDateButton.setContentDescription(String.format("%s %s", mStartDateLabel, startDateTextDetail));
        mEndDateButton.setText(endDateText);
        mEndDateButton.setContentDescription(String.format("%s %s", mEndDateLabel, endDateTextDetail));
        mStartTimeText.setText(DateUtil.timeFormat(mContext, mBeginCalendar));
        mStartTimeText.setContentDescription(String.format("%s %s", mStartTimeLabel, mStartTimeText.getText()));
        mEndTimeText.setText(DateUtil.timeFormat(mContext, mEndCalendar));
        mEndTimeText.setContentDescription(String.format("%s %s", mEndTimeLabel, mEndTimeText.getText()));
        // Re-applies the all-day visibility every time the dates are redrawn.
        showHideTimeViews(root);
    }

    private void showHideTimeViews(View root) {
        // Called from the all-day switch click and from updateUi; it also copies the all-day flag
        // into mNewEvent.
        boolean isAllDay = mAllDaySwitch.isChecked();
        //hide time views if all day enabled
        int visibility = isAllDay ? View.GONE : View.VISIBLE;
        mStartTimeText.setVisibility(visibility);
        mEndTimeText.setVisibility(visibility);
        mTimeZoneLayout.setVisibility(visibility);

        View timeZoneImg = root.findViewById(R.id.time_zone_img);
        // Checked for null because this icon may be absent from the layout.
        if (timeZoneImg != null) {
            timeZoneImg.setVisibility(visibility);
        }
        mNewEvent.setAllDay(isAllDay);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One watcher serves the title, location and description fields, so the source field is
        // found through focus, not through the Editable.
        Dialog dialog = getDialog();

        // don't handle the change if dialog is not showing
        if (dialog == null)
            return;

        // get the currently focused view
        View owner = dialog.getCurrentFocus();

        // if nothing has focus the change is not from the user
        if (owner == null)
            return;

        int id = owner.getId();

        // copy the text into the matching event field
        if (id == mTitleEdit.getId())
            mNewEvent.setTitle(s.toString());
        else if (id == mLocEdit.getId())
            mNewEvent.setEventLocation(s.toString());
        else if (id == mDesEdit.getId()) {
            mNewEvent.setDescription(s.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // The all-day switch uses a click listener, so setChecked calls made in code do not come
        // through here.
        if (v.getId() == R.id.start_date_view || v.getId() == R.id.end_date_view) {
            showDatePickerDialog(v);
        } else if (v.getId() == R.id.event_start_time_button || v.getId() == R.id.event_end_time_button) {
            showTimePickerDialog(v);
        } else if (v.getId() == R.id.event_all_day_switch) {
            showHideTimeViews(root);
        } else if (v.getId() == R.id.rep_button) {
            showRecurrencePickerDialog();
        } else if (v.getId() == R.id.time_zone_layout) {
            showTimeZonePickerDialog();
        }
    }

    public void showDatePickerDialog(View v) {
        // The end date is edited unless the start date view was clicked.
        DateTime calendar = mEndCalendar;
        if (v.getId() == R.id.start_date_view) {
            calendar = mBeginCalendar;
        }

        if (tempCal == null)
            tempCal = new DateTime();

        // The copy keeps the edited value's time of day, and the calendar-style picker works on
        // it.
        tempCal.setTimeInMillis(calendar.getTimeInMillis());
        tempCal.convert(true);
        tempCal.set(Calendar.HOUR_OF_DAY, calendar.getHourOfDay());
        tempCal.set(Calendar.MINUTE, calendar.getMinute());

        AppCompatActivity activity = ((AppCompatActivity) getActivity());

        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The picker style comes from a string preference: 0 is calendar, 1 is spinner, 2 is text
        // input. Any other value shows no picker.
        int datePickerType = Preferences.strToInt(mPrefs,
                "date_picker_type", 0);

        if (datePickerType == 0) {
            showCalendarDatePicker(calendar, fragmentManager);
        } else if (datePickerType == 1) {
            showSpinnerDatePicker(calendar, fragmentManager);
        } else if (datePickerType == 2) {
            showInputDatePicker(calendar, fragmentManager);
        }
    }

    private void showCalendarDatePicker(DateTime calendar, FragmentManager fragmentManager) {
        SimpleDatePickerDialog sdpd = new SimpleDatePickerDialog();
        // This picker gets the copy; only a confirmed pick changes the live calendar.
        sdpd.setCalendar(tempCal);
        sdpd.setIsHijri(mHijriSwitch.isChecked());
        sdpd.setOnDatePickedListener(new SimpleDatePickerDialog.OnDatePickedListener() {
            @Override
            public void onDatePicked(DateTime chosenDate) {
                // The time of day is kept so that picking a date does not reset the event's hour
                // and minute.
                int hour = calendar.getHourOfDay();
                int minute = calendar.getMinute();

                calendar.setTimeInMillis(chosenDate.getTimeInMillis());
                calendar.convert(true);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                // adjustTimes runs after every date change, so a start moved past the end pushes
                // the end to 30 minutes after the start.
                adjustTimes();
                updateUi();
            }
        });
        sdpd.show(fragmentManager, "SimpleDatePickerDialog");
    }

    private void showInputDatePicker(DateTime calendar, FragmentManager fragmentManager) {
        InputDatePickerDialog idpd = new InputDatePickerDialog();
        // Unlike the calendar-style picker, this one receives the live calendar itself.
        idpd.setCalendar(calendar);
        idpd.setIsHijri(mHijriSwitch.isChecked());

        idpd.setOnDatePickedListener(new InputDatePickerDialog.OnDatePickedListener() {
            @Override
            public void onDatePicked(DateTime chosenDate) {
                int hour = calendar.getHourOfDay();
                int minute = calendar.getMinute();

                calendar.setTimeInMillis(chosenDate.getTimeInMillis());
                calendar.convert(true);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                adjustTimes();
                updateUi();
            }
        });
        idpd.show(fragmentManager, "InputDatePickerDialog");
    }

    private void showSpinnerDatePicker(DateTime calendar, FragmentManager fragmentManager) {
        DatePickerDialog form = new DatePickerDialog();
        // Also receives the live calendar; the listener restores the hour and minute after copying
        // the chosen date.
        form.setCalendar(calendar);
        form.setIsHijri(mHijriSwitch.isChecked());
        form.setOnDateChangedListener(new DatePickerDialog.OnDateChangedListener() {
            @Override
            public void onDateChanged(DateTime date) {
                int hour = calendar.getHourOfDay();
                int minute = calendar.getMinute();

                calendar.setTimeInMillis(date.getTimeInMillis());
                calendar.convert(true);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                adjustTimes();
                updateUi();
            }
        });
        form.show(fragmentManager, "SpinnerDatePickerDialog");
    }

    private void showTimePickerDialog(View v) {
        // Begin is the default; only the end time view edits mEndCalendar.
        DateTime calendar = mBeginCalendar;
        if (v.getId() == R.id.event_end_time_button) {
            calendar = mEndCalendar;
        }

        // The picker's clock style comes from the same 24-hour preference the app uses elsewhere.
        boolean is24Format = mPrefs.getBoolean("time_24_hour_format", false);

        // Effectively final copy, so the listener lambdas can capture the selected calendar.
        DateTime finalCalendar = calendar;

        // this dialog is built but never shown; the material picker below is used
        new TimePickerDialog(mContext, (view, hourOfDay, minute) -> {
            finalCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            finalCalendar.set(Calendar.MINUTE, minute);
            adjustTimes();
            mNewEvent.setStartTime(mBeginCalendar.getTimeInMillis());
            mNewEvent.setEndTime(mEndCalendar.getTimeInMillis());
            updateUi();
        }, calendar.getHourOfDay(), calendar.getMinute(), is24Format);

        MaterialTimePicker.Builder builder = new MaterialTimePicker.Builder();
        builder.setHour(calendar.getHourOfDay());
        builder.setMinute(calendar.getMinute());
        builder.setTimeFormat(is24Format ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H);

        MaterialTimePicker picker = builder.build();
        // Only the positive button applies the time; dismissing the picker leaves both calendars
        // unchanged.
        picker.addOnPositiveButtonClickListener(view -> {
            int hour = picker.getHour();
            int minute = picker.getMinute();

            finalCalendar.set(Calendar.HOUR_OF_DAY, hour);
            finalCalendar.set(Calendar.MINUTE, minute);
            adjustTimes();
            // Both times are copied because adjustTimes may have moved the end along with the
            // edited field.
            mNewEvent.setStartTime(mBeginCalendar.getTimeInMillis());
            mNewEvent.setEndTime(mEndCalendar.getTimeInMillis());
            updateUi();
        });
        picker.show(getActivity().getSupportFragmentManager(), "MaterialTimePicker");
    }

    private void showRecurrencePickerDialog() {
        Bundle bundle = new Bundle();
        // The picker starts from the current rule and from the begin time as its anchor.
        bundle.putString("bundle_event_rrule", mNewEvent.getRRule());
        bundle.putLong("bundle_event_start_time", mBeginCalendar.getTimeInMillis());

        RecurrencePickerDialog dialog = new RecurrencePickerDialog();
        dialog.setArguments(bundle);
        dialog.show(getActivity().getSupportFragmentManager(), RecurrencePickerDialog.class.getSimpleName());

        // wait for the picker's frequency spinner and replace its entries
        new Thread(new Runnable() {
            @Override
            public void run() {
                int tryCount = 0;
                // At most 20 tries of 500 ms each, so polling stops after about ten seconds.
                while (tryCount < 20) {
                    tryCount++;

                    synchronized (this) {
                        try {
                            Thread.sleep(500);
                            Field field = RecurrencePickerDialog.class.getDeclaredField("mFreqSpinner");
                            field.setAccessible(true);
                            Spinner spinner = (Spinner) field.get(dialog);
                            if (spinner != null) {
                                String[] gFval = mContext.getResources()
                                        .getStringArray(be.billington.calendar.recurrencepicker.R.array.recurrence_freq);
                                // In Hijri mode only the first two frequency entries are offered;
                                // otherwise the full list is kept.
                                String[] hFval = {gFval[0], gFval[1]};
                                String[] freqVal = mHijriSwitch.isChecked() ? hFval : gFval;
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                                        be.billington.calendar.recurrencepicker.R.layout.recurrencepicker_freq_item, freqVal);
                                adapter.setDropDownViewResource(
                                        be.billington.calendar.recurrencepicker.R.layout.recurrencepicker_freq_item);

                                // Views may only be changed on the UI thread, so the adapter swap
                                // and the dialog refresh are posted there.
                                if (mContext != null && mContext instanceof AppCompatActivity) {
                                    ((AppCompatActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            spinner.setAdapter(adapter);
                                            dialog.updateDialog();
                                        }
                                    });
                                }

                                // Polling stops once the spinner is found, even if the context is
                                // not an activity and no adapter was applied.
                                break;
                            }
                        } catch (NoSuchFieldException | IllegalAccessException | InterruptedException e) {
                            // A failed attempt is only printed, and polling continues until the
                            // try limit.
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();

        // The listener runs when the user confirms a rule, after the dialog has been shown.
        dialog.setOnRecurrenceSetListener(new RecurrencePickerDialog.OnRecurrenceSetListener() {
            @Override
            public void onRecurrenceSet(String icalRrule) {
                // An empty or null rule means "does not repeat"; it clears the rule and enables
                // the Hijri switch again.
                if (icalRrule == null || TextUtils.isEmpty(icalRrule)) {
                    mNewEvent.setRRule(null);
                    String resultString = mContext.getResources().getString(R.string.does_not_repeat);
                    mRepButton.setText(resultString);
                    mHijriSwitch.setEnabled(true);
                } else {
                    EventRecurrence er = new EventRecurrence();
                    Time eventTime = new Time();
                    // The rule is anchored at the begin time so the repeat text matches the
                    // event's start.
                    eventTime.set(mBeginCalendar.getTimeInMillis());
                    er.setStartDate(eventTime);
                    er.parse(icalRrule);
                    String repeatString = EventRecurrenceFormatter.getRepeatString(mContext, mContext.getResources(), er, true);
                    mRepButton.setText(repeatString);
                    mNewEvent.setRRule(icalRrule);
                    // Monthly and yearly rules disable the Hijri switch but leave it checked or
                    // unchecked as it was.
                    boolean helAndMonthly = er.freq == EventRecurrence.MONTHLY ||
                            er.freq == EventRecurrence.YEARLY;
                    mHijriSwitch.setEnabled(!helAndMonthly);
                }
            }
        });
    }

    private void showEditModeOption() {
        // Non-recurring events go straight into the current mode with no choice.
        if (!mOriginalEvent.isRecurringEvent())
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        DateTime startTime = new DateTime(mOriginalEvent.getStartTime());

        String modifyAll = mContext.getResources().getString(R.string.modify_all);
        String modifyAllFollowing = mContext.getResources().getString(R.string.modify_all_following);

        // When the opened date is the instance's own start date, only "modify all" is offered, so
        // the list has one item instead of two.
        String[] editModeOptions = startTime.equalsDate(mCalendar)
                ? new String[]{modifyAll}
                : new String[]{modifyAll, modifyAllFollowing};

        alert.setTitle(R.string.edit_event_label)
                .setItems(editModeOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Modify all" keeps the row and copies the original into mNewEvent; the
                        // second option splits the series at mCalendar into mPrevEvent and
                        // mNewEvent.
                        if (which == 0) {
                            mMode = EditMode.UPDATE;
                            CEventUtil.copyEvent(mOriginalEvent, mNewEvent);
                        } else {
                            CEvent[] splitEvents = CEventUtil.splitEvent(mOriginalEvent, mCalendar.getTimeInMillis());
                            mPrevEvent = splitEvents[0];
                            mNewEvent = splitEvents[1];
                            mMode = EditMode.SPLIT;
                        }
                    }
                });
        // Cancelling the choice closes the whole editor, so it never saves without a mode chosen
        // here.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
        alert.create().show();
    }

    private void setEventTime(CEvent event) {
        long addTime = 0, endTime = 0;
        // recurring instances use the begin and end of the instance
        if (event.getType() == 0 && event.isRecurringEvent()) {
            addTime = event.getBegin();
            endTime = event.getEnd();
        } else {
            addTime = event.getStartTime();
            endTime = event.getEndTime();
        }

        mBeginCalendar.setTimeInMillis(addTime);
        mEndCalendar.setTimeInMillis(endTime);
        // Times are normalized before they are copied into mNewEvent, so the event gets whole
        // minutes and a valid order.
        adjustTimes();

        mBeginCalendar.convert(true);
        mEndCalendar.convert(true);

        mNewEvent.setStartTime(mBeginCalendar.getTimeInMillis());
        mNewEvent.setEndTime(mEndCalendar.getTimeInMillis());
    }

    private void updateUi(CEvent originalEvent) {
        setEventTime(originalEvent);

        // Missing text becomes an empty field.
        ViewUtil.setText(mTitleEdit, originalEvent.getTitle(), "");
        ViewUtil.setText(mLocEdit, originalEvent.getEventLocation(), "");
        ViewUtil.setText(mDesEdit, originalEvent.getDescription(), "");
        mAllDaySwitch.setChecked(originalEvent.getAllDay());
        // Called after setEventTime so the labels show the event's times, not the defaults from
        // init.
        updateUi();
        // Called before readReminders and the spinner callbacks, so the header starts with the
        // event's color or the account color.
        setHeaderColor(getHeaderColor());

        //read reminders for event in case update
        readReminders(originalEvent.getEventId());

        String repeatString;
        EventRecurrence eventRecurrence = new EventRecurrence();
        String rRule = originalEvent.getRRule();
        // A null or empty rule shows "does not repeat" and leaves the Hijri switch untouched.
        if (rRule == null || rRule.isEmpty()) {
            repeatString = mContext.getResources().getString(R.string.does_not_repeat);
        } else {
            // EventRecurrence builds the display text, and RRule is used only to read the
            // frequency.
            eventRecurrence.parse(mOriginalEvent.getRRule());
            repeatString = EventRecurrenceFormatter.getRepeatString(mContext, mContext.getResources(), eventRecurrence, true);
            RRule recurrence = new RRule();
            recurrence.setRRule(rRule);
            if (recurrence.getFrequencyType() == Frequency.MONTHLY ||
                    recurrence.getFrequencyType() == Frequency.YEARLY) {
                // Monthly and yearly rules force Gregorian dates by unchecking and locking the
                // Hijri switch.
                mHijriSwitch.setChecked(false);
                mHijriSwitch.setEnabled(false);
            }
        }
        mRepButton.setText(repeatString);
    }

    private void showTimeZonePickerDialog() {
        Bundle b = new Bundle();
        Calendar cal = Calendar.getInstance();
        // The picker starts from the current time and the device zone, not from the event's zone.
        b.putLong("bundle_event_start_time", cal.getTimeInMillis());
        b.putString("bundle_event_time_zone", cal.getTimeZone().getID());
        TimeZonePickerDialog dialog = new TimeZonePickerDialog();
        dialog.setArguments(b);

        dialog.setOnTimeZoneSetListener(new TimeZonePickerDialog.OnTimeZoneSetListener() {
            @Override
            public void onTimeZoneSet(TimeZoneInfo tzi) {
                setTimeZoneText(tzi);
                // The chosen zone goes into the field and the event; getValues still replaces it
                // with "UTC" for all-day events.
                mTimeZoneId = tzi.mTzId;
                mNewEvent.setEventTimezone(tzi.mTzId);
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), TimeZonePickerDialog.TAG);
    }

    private void setTimeZoneText(TimeZoneInfo tzi) {
        if (tzi == null) {
            // With no picker result, the label is built from mTimeZoneId and its display name.
            TimeZone timeZone = TimeZone.getTimeZone(mTimeZoneId);
            tzi = new TimeZoneInfo(timeZone, "");
            tzi.mDisplayName = timeZone.getDisplayName();
        }

        mZoneTextView.setText(tzi.mDisplayName);
        // Whole hours and leftover minutes of the current offset. An offset of +5:30 is 19800000
        // ms, which gives hours 5 and minutes 30, shown as "GMT+05:30"; negative hours carry their
        // own minus sign.
        int hours = tzi.getNowOffsetMillis() / 3600000;
        int mins = (tzi.getNowOffsetMillis() / 60000) % 60;
        String offsetGmt = String.format(mTimeLocale, "GMT%s%02d:%02d", (hours >= 0 ? "+" : ""), hours, Math.abs(mins));
        mZoneGmtTextView.setText(offsetGmt);
    }

    private void requestPermission() {
        // Asks for calendar write access when it is missing; the host context must be an
        // AppCompatActivity.
        boolean isPermissionGranted = PermissionUtil.checkWritePermission(mContext);
        if (!isPermissionGranted) {
            PermissionUtil.requestWritePermissions((AppCompatActivity) mContext);
        }
    }

    private long getDuration() {
        // Uses end minus start in seconds when an end is set or no duration is stored, so 09:00 to
        // 10:30 gives 5400. Otherwise the stored duration string is parsed.
        if (mNewEvent.getEndTime() != -1 || mNewEvent.getDuration() == null || mNewEvent.getDuration().length() <= 0) {
            return (mNewEvent.getEndTime() - mNewEvent.getStartTime()) / 1000;
        } else {
            return parseDurationValue(mNewEvent.getDuration());
        }
    }

    private int parseDurationValue(String rfc5545Duration) {
        int totalSeconds = 0;

        // Each match is a number followed by one capital letter. "P" and "T" have no digits before
        // them and are skipped, so "P1DT2H" gives 86400 + 7200 = 93600 seconds.
        Pattern pattern = Pattern.compile("(\\d+)([A-Z])");
        Matcher matcher = pattern.matcher(rfc5545Duration);


        while (matcher.find()) {
            String valueStr = matcher.group(1);
            String unit = matcher.group(2);

            int value = Integer.parseInt(valueStr);

            // W, D, H and M are weeks, days, hours and minutes; S and any other letter fall to the
            // default case below.
            switch (unit) {
                case "W":
                    totalSeconds += value * 7 * 24 * 60 * 60;
                    break;
                case "D":
                    totalSeconds += value * 24 * 60 * 60;
                    break;
                case "H":
                    totalSeconds += value * 60 * 60;
                    break;
                case "M":
                    totalSeconds += value * 60;
                    break;
                default:
                    // any other unit is counted as seconds
                    totalSeconds += value;
                    break;
            }
        }

        return totalSeconds;
    }
}
