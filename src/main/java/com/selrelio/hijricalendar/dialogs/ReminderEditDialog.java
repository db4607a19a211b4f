/*
 * Shows a full-screen dialog fragment for creating a new reminder or editing a stored one.
 * onCreate prepares preferences, the database handler and the repeat labels. onCreateView wires
 * the views and reads the arguments, which give either a start time or the id of an event to load.
 * The date, time, repeat and color pickers all change one shared start date and rebuild the
 * recurrence rule from it. The save action turns that state into an event, inserts or updates it,
 * then broadcasts the change and asks for alarms to be rescheduled.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.colorpicker.ColorPickerDialog;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.database.OnlineDatabaseHelper;
import com.selrelio.hijricalendar.helpers.DatePickerHelper;
import com.selrelio.hijricalendar.helpers.SpeechInputHelper;
import com.selrelio.hijricalendar.ical.Frequency;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ReminderReceiver;
import com.selrelio.hijricalendar.services.StatusBarService;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"deprecation"})
public
class ReminderEditDialog extends DialogFragment implements View.OnClickListener,
		DatePickerHelper.OnDatePickedListener, CompoundButton.OnCheckedChangeListener {

	// The one start date that every picker edits. After each setTimeInMillis the code calls
	// convert(true) before it reads any Hijri field from it.
	private final DateTime				mStartDate = new DateTime();
	private       SwitchCompat    		mAllDaySwitch, mHijriSwitch;
	private       Button          		mStartButton, mTimeButton, mRepButton;
	private       Toolbar         		mToolbar;
	private       EditText        		mTitleEdit, mDesEdit;
	private       CEvent				 	mEvent;
	private       int             		mEventColor;
	private       Dialog          		mRepDialog;
	private       Typeface        		mTypeface;
	private       View            		headerLayout;
	private       LayoutInflater 		mInflater;
	private       Context         		mContext;
	private       DatabaseHandler 		mDataHandler;
	private       SharedPreferences 	mPrefs;
	// The recurrence rule text, such as "FREQ=WEEKLY;DTSTART=<millis>;BYDAY=MO,TH;". Null or blank
	// means the reminder does not repeat.
	private       String          		mRRule;
	// Label 0 is "do not repeat" and the recurrence_freq strings follow it. The code relies on
	// these positions matching the repeat constants, so the repeat button's text maps back to its
	// index through indexOf.
	private       ArrayList       		mRepLabelList;
	private       View            		mWeekDaysLayout;
	private       TextView        		mFriday, mMonday, mSaturday, mSunday, mThursday, mTuesday, mWednesday;
	private       OnReminderSavedListener mOnReminderSavedListener;
	private       SpeechInputHelper 	mSpeechInputHelper;
	private       ActivityResultLauncher mResultLauncher;

	/* Repeat constants*/
	private final int DO_NOT_REPEAT = 0, REPEAT_DAILY = 1, REPEAT_WEEKLY = 2, REPEAT_MONTHLY = 3, REPEAT_YEARLY = 4;
	// Indexed by Calendar.DAY_OF_WEEK minus one, so SUNDAY (1) gives "SU" and SATURDAY (7) gives
	// "SA".
	private final String[] mWeekDays = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
	private boolean        mIsHijri = true;

	// Field initializers run before the constructor body, so mColors is already filled here even
	// though it is declared at the end of the class.
	public ReminderEditDialog () {
		defColor = mColors[0];
	}

	// Collects the selected days in Sunday-to-Saturday order and cuts the trailing comma. With
	// Monday and Thursday selected it builds "MO,TH," and returns "MO,TH". With no day selected it
	// falls back to the start date's weekday: a Wednesday (DAY_OF_WEEK 4) gives index 3 and "WE",
	// so BYDAY is never empty.
	private String buildByDayArray () {
		StringBuilder builder = new StringBuilder();

		if (mSunday.isSelected()) {
			builder.append(mWeekDays[0]).append(",");
		}
		if (mMonday.isSelected()) {
			builder.append(mWeekDays[1]).append(",");
		}
		if (mTuesday.isSelected()) {
			builder.append(mWeekDays[2]).append(",");
		}
		if (mWednesday.isSelected()) {
			builder.append(mWeekDays[3]).append(",");
		}
		if (mThursday.isSelected()) {
			builder.append(mWeekDays[4]).append(",");
		}
		if (mFriday.isSelected()) {
			builder.append(mWeekDays[5]).append(",");
		}
		if (mSaturday.isSelected()) {
			builder.append(mWeekDays[6]).append(",");
		}

		String result = builder.toString();

		if ( ! TextUtils.isEmpty(result) ) {
			return result.substring(0, result.length() - 1);
		}

		int day = mStartDate.get(Calendar.DAY_OF_WEEK) - 1;

		return mWeekDays[day];
	}

	// When editing, the loaded event is reused so its id is kept and update() writes to the same
	// row. A new CEvent is made only for a new reminder.
	private void buildEvent () {
		if (mEvent == null) {
			mEvent = new CEvent();
		}

		mStartDate.set(Calendar.SECOND, 0);
		mStartDate.set(Calendar.MILLISECOND, 0);

		mEvent.setTitle(mTitleEdit.getText().toString());
		mEvent.setAllDay(mAllDaySwitch.isChecked());
		mEvent.setStartTime(mStartDate.getTimeInMillis());
		mEvent.setStartDay(mStartDate.getJulianDay());
		mEvent.setType(1);
		mEvent.setRRule(mRRule);
		mEvent.setEventColor(mEventColor);
		mEvent.setIsHijri(mIsHijri);
		mEvent.setDescription(mDesEdit.getText().toString());

		// Year, month and day are stored in whichever calendar the Hijri switch selects, while
		// start time and Julian day are stored either way.
		if (mIsHijri) {
			mEvent.setYear(mStartDate.getHijriYear());
			mEvent.setMonth(mStartDate.getHijriMonth());
			mEvent.setDay(mStartDate.getHijriDayOfMonth());
		}
		else {
			mEvent.setYear(mStartDate.getYear());
			mEvent.setMonth(mStartDate.getMonth());
			mEvent.setDay(mStartDate.getDay());
		}
	}

	// Turns a repeat index into rule text and stores it in mRRule. DTSTART holds the start millis,
	// so the rule has to be rebuilt whenever the date or time changes. For a Gregorian yearly
	// repeat on zero-based month 2, day 15, it gives "BYMONTHDAY=15;BYMONTH=3;". An index outside
	// 0 to 4, such as -1 from a label that is not found, returns early and leaves mRRule as it
	// was.
	private void handleRepeat (int repeatType) {
		int day        = mStartDate.get(Calendar.DAY_OF_WEEK);
		int dayOfMonth = mIsHijri ? mStartDate.getHDay() : mStartDate.getDay();
		int month      = mIsHijri ? mStartDate.getHMonth() : mStartDate.getMonth();
		String rule    = null;

		switch (repeatType) {
		case DO_NOT_REPEAT:
			rule = null;
			break;
		case REPEAT_DAILY:
			// The daily rule also carries BYDAY, set to the start date's weekday.
			rule = String.format("FREQ=DAILY;DTSTART=%s;BYDAY=%s;",
					"" + mStartDate.getTimeInMillis(), mWeekDays[day - 1]);
			break;
		case REPEAT_WEEKLY:
			String byDay = buildByDayArray();

			rule = String.format("FREQ=WEEKLY;DTSTART=%s;BYDAY=%s;", "" + mStartDate.getTimeInMillis(), byDay);
			break;
		case REPEAT_MONTHLY:
			// Locale.US keeps %d in ASCII digits whatever the device locale is. The daily and
			// weekly formats contain only %s strings.
			rule = String.format(Locale.US, "FREQ=MONTHLY;DTSTART=%s;BYMONTHDAY=%d;",
					"" + mStartDate.getTimeInMillis(), dayOfMonth);
			break;
		case REPEAT_YEARLY:
			rule = String.format(Locale.US, "FREQ=YEARLY;DTSTART=%s;BYMONTHDAY=%d;BYMONTH=%d;",
					"" + mStartDate.getTimeInMillis(), dayOfMonth, month + 1 /* 0 Based*/);
			break;
		default:
			return;
		}

		mRRule = rule;
	}

	// The microphone is shown only when at least one activity resolves the speech intent.
	// mResultLauncher must already be registered, which onCreate does.
	private void initVoiceInput ( View root ) {
		mSpeechInputHelper = new SpeechInputHelper(mResultLauncher);
		Intent intent = mSpeechInputHelper.getIntent();

		List<ResolveInfo> list =
				getActivity().getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );

		ImageView microphoneImage = root.findViewById( R.id.title_mic_image );
		microphoneImage.setVisibility( list.size() > 0 ? View.VISIBLE : View.GONE );
		microphoneImage.setOnClickListener( this );
	}

	// getShortWeekdays is indexed by the Calendar day constants, from 1 to 7. The day row is shown
	// only when a loaded event's rule is weekly. INVISIBLE keeps the row's space in the layout.
	// This must run after readExtras, because it reads mEvent.
	private
	void initWeekDayPicker ( final View root ) {
		mSunday    =  root.findViewById( R.id.sunday    );
		mMonday    =  root.findViewById( R.id.monday    );
		mTuesday   =  root.findViewById( R.id.tuesday   );
		mWednesday =  root.findViewById( R.id.wednesday );
		mThursday  =  root.findViewById( R.id.thursday  );
		mFriday    =  root.findViewById( R.id.friday    );
		mSaturday  =  root.findViewById( R.id.saturday  );

		String[] labels = new DateFormatSymbols().getShortWeekdays();
		mSunday    .setText( labels[ Calendar.SUNDAY    ] );
		mMonday    .setText( labels[ Calendar.MONDAY    ] );
		mTuesday   .setText( labels[ Calendar.TUESDAY   ] );
		mWednesday .setText( labels[ Calendar.WEDNESDAY ] );
		mThursday  .setText( labels[ Calendar.THURSDAY  ] );
		mFriday    .setText( labels[ Calendar.FRIDAY    ] );
		mSaturday  .setText( labels[ Calendar.SATURDAY  ] );

		mSunday    .setOnClickListener( this );
		mMonday    .setOnClickListener( this );
		mTuesday   .setOnClickListener( this );
		mWednesday .setOnClickListener( this );
		mThursday  .setOnClickListener( this );
		mFriday    .setOnClickListener( this );
		mSaturday  .setOnClickListener( this );

		if ( mEvent != null && ! TextUtils.isEmpty( mEvent.getRRule() ) ) {
			RRule rRule = new RRule();
			rRule.setRRule( mEvent.getRRule() );

			Frequency     fre = rRule.getFrequencyType();
			if ( fre == Frequency.WEEKLY ) {
				mWeekDaysLayout.setVisibility( View.VISIBLE );
				selectWeekDay( rRule );
			} else {
				mWeekDaysLayout.setVisibility( View.INVISIBLE );
			}
		} else {
			mWeekDaysLayout.setVisibility( View.INVISIBLE );
		}
	}

	// "time_in_millis" opens a new reminder at that time and takes precedence. Otherwise
	// "event_id" loads that event for editing, and the title is cleared. Each value must be a
	// Long, or the cast throws.
	private void readExtras (View root) {
		mToolbar.setTitle( R.string.new_reminder_title );

		Bundle bundle = getArguments();
		if (bundle != null) {
			Long time  = (Long) bundle.get ("time_in_millis");
			Long event = (Long) bundle.get ("event_id");

			if (time != null) {
				mStartDate.setTimeInMillis(time);
				mStartDate.convert(true);
				mTitleEdit.requestFocus();
			}
			else if (event != null) {
				mEvent = mDataHandler.getEventById (event);
				if (mEvent != null) {
					mStartDate.setTimeInMillis(mEvent.getStartTime());
					mStartDate.convert(true);

					mAllDaySwitch .setChecked (mEvent.getAllDay());
					mTitleEdit    .setText (mEvent.getTitle());
					mRRule         =  mEvent.getRRule();
					mEventColor   =  mEvent.getEventColor();
					mIsHijri       =  mEvent.getIsHijri();
					mHijriSwitch  .setChecked(mIsHijri);
					mDesEdit      .setText  (mEvent.getDescription());

					setHeaderColor(mEventColor);

					mToolbar.setTitle(null);
				}
			}
		}
	}

	// The new event is written to the local database first and then passed to
	// OnlineDatabaseHelper.autoInsert.
	private void save () {
		buildEvent();
		mDataHandler.insert(mEvent);
		OnlineDatabaseHelper.autoInsert(mEvent);
	}

	// Marks one Calendar weekday as selected without changing its text style. It is used to
	// preselect the start weekday when weekly repeat is picked.
	private void selectWeekDay (int dayOfWeek) {
		TextView day = null;
		switch (dayOfWeek) {
		case Calendar.MONDAY:
			day = mMonday;
			break;
		case Calendar.TUESDAY:
			day = mTuesday;
			break;
		case Calendar.WEDNESDAY:
			day = mWednesday;
			break;
		case Calendar.THURSDAY:
			day = mThursday;
			break;
		case Calendar.FRIDAY:
			day = mFriday;
			break;
		case Calendar.SATURDAY:
			day = mSaturday;
			break;
		case Calendar.SUNDAY:
			day = mSunday;
			break;
		}

		if (day != null) {
			day.setSelected (true);
		}
	}

	// Splits the loaded rule's BYDAY list on commas and selects each matching day with the
	// selected text style. Codes other than the seven two-letter days are ignored.
	private void selectWeekDay (RRule rRule) {
		String byDay = rRule.getByDay();
		if ( byDay != null && ! byDay.isEmpty() ) {
			String[] splits = byDay.split( "," );

			TextView view;
			for ( String day : splits ) {
				view = null;
				switch ( day ) {
					case "SU":
						view = mSunday;
						break;
					case "MO":
						view = mMonday;
						break;
					case "TU":
						view = mTuesday;
						break;
					case "WE":
						view = mWednesday;
						break;
					case "TH":
						view = mThursday;
						break;
					case "FR":
						view = mFriday;
						break;
					case "SA":
						view = mSaturday;
						break;
				}

				if ( view != null ) {
					view.setSelected( true );
					setTextAppearance( view );
				}
			}
		}
	}

	private void setActionBarColor( int color ) {
		if ( mToolbar == null ) return;

		ColorDrawable drawable = new ColorDrawable();
		drawable.setColor( color );

		mToolbar.setBackground( drawable );
	}

	// Hour and minute are read before the overwrite and put back afterward, so picking a date
	// never moves the chosen time.
	private void setDate (DateTime calendar) {
		int hour   = mStartDate.getHourOfDay();
		int minute = mStartDate.getMinute();

		mStartDate.setTimeInMillis (calendar.getTimeInMillis());
		mStartDate.convert(true);
		mStartDate.set(Calendar.HOUR_OF_DAY, hour);
		mStartDate.set(Calendar.MINUTE, minute);
		mStartDate.set(Calendar.SECOND, 0);
		mStartDate.set(Calendar.MILLISECOND, 0);
		// The chosen repeat is rebuilt so its day and start follow the new date.
		handleRepeat(mRepLabelList.indexOf(mRepButton.getText().toString()));

		updateUi();
	}

	// The header and toolbar get the color darkened by 0.8, and the status bar gets an even darker
	// shade of that.
	private void setHeaderColor ( int color ) {
		color = ColorUtil.toDarkColor(color, 0.8f);

		headerLayout.setBackgroundColor( color );
		setActionBarColor ( color );
		setStatusBarColor ( color );
	}

	// Does nothing when no dialog exists.
	private void setStatusBarColor (int color) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			window.setStatusBarColor(ColorUtil.toDarkerColor(color));
		}
	}

	// A selected day uses the inverse small style and an unselected day the normal small style, so
	// toggling a day must call this again.
	private
	void setTextAppearance ( TextView textView ) {
		@StyleRes
		int resId = textView.isSelected() ? androidx.appcompat.R.style.TextAppearance_AppCompat_Small_Inverse : androidx.appcompat.R.style.TextAppearance_AppCompat_Small;

		TextViewCompat.setTextAppearance( textView, resId );
	}

	// On save, an event with an id above 0 is updated and anything else is inserted. Then come the
	// local change broadcast, the alarm-schedule broadcast to ReminderReceiver, the status-bar
	// refresh, the listener and dismiss. Storage happens before the broadcasts, so receivers read
	// the new data. The handler returns false for every item.
	private void setupToolbar () {
		mToolbar.inflateMenu(R.menu.reminder_edit_menu);
		mToolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);

		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick (MenuItem item) {
				if (item.getItemId() == R.id.save_action) {

					if (mEvent != null && mEvent.getEventId() > 0) {
						update();
					}
					else {
						save();
					}

					LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.selrelio.EVENT_CHANGED"));

					Intent serviceIntent = new Intent (mContext, ReminderReceiver.class);
					serviceIntent.setAction("com.selrelio.action.ACTION_SCHEDULE_ALARM");

					mContext.sendBroadcast(serviceIntent);
					updateStatusBarEvents();

					if (mOnReminderSavedListener != null) {
						mOnReminderSavedListener.onReminderSaved();
					}

					dismiss();
				}
				return false;
			}
		});

		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View v) {
				dismiss();
			}
		});
	}

	// The views are looked up before readExtras fills them. updateUi follows readExtras so the
	// buttons show the loaded date and repeat. The microphone is hidden first and initVoiceInput
	// shows it only if a recognizer exists. The host context must be an AppCompatActivity for the
	// casts here and in the pickers.
	private void setupUi (View root) {
		root.findViewById(R.id.title_mic_image).setVisibility(View.GONE);

		mTitleEdit        = root.findViewById( R.id.title_edit );
		mAllDaySwitch     = root.findViewById( R.id.all_day_switch);
		mDesEdit          = root.findViewById( R.id.event_des_edit_text );
		mWeekDaysLayout   = root.findViewById( R.id.week_days );
		mStartButton      = root.findViewById( R.id.start_button);
		mTimeButton       = root.findViewById( R.id.time_button );
		mRepButton        = root.findViewById( R.id.rep_button );
		mHijriSwitch      = root.findViewById( R.id.hijri_switch);
		mHijriSwitch      .setOnCheckedChangeListener(this);

		root.findViewById( R.id.color_palette ).setOnClickListener ( this );
		mStartButton.setOnClickListener(this);
		mToolbar                  =  root.findViewById( R.id.toolbar );
		mRepButton.setOnClickListener(this);
		headerLayout              =  root.findViewById( R.id.header_layout );
		mTimeButton.setOnClickListener(this);
		mAllDaySwitch.setOnCheckedChangeListener(this);

		readExtras (root);
		updateUi ();
		setupToolbar();
		setHeaderColor (mEventColor);
		initVoiceInput (root);
		initWeekDayPicker (root);

		ViewUtil.loadBanner ((AppCompatActivity) mContext, root, R.string.reminderUnitId);
	}

	// The palette opens with the current color selected. A pick only changes mEventColor and the
	// header, and it is stored only when the reminder is saved.
	private void showColorPickerDialog () {
		ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(com.android.colorpicker.R.string.color_picker_default_title,
				mColors, mEventColor, 4, 2);

		colorPickerDialog.setOnColorSelectedListener(selectedColor -> {
			mEventColor = selectedColor;
			setHeaderColor( mEventColor );
		});

		colorPickerDialog.show(getParentFragmentManager(), "ColorPickerDialog");
	}

	// A copy is handed to the picker so mStartDate stays unchanged until onDateSet returns the
	// chosen date.
	private void showDatePickerDialog () {

		DateTime calendar = new DateTime();
		calendar.setTimeInMillis( mStartDate.getTimeInMillis() );
		calendar.convert( true );

		calendar.set(Calendar.HOUR_OF_DAY, mStartDate.getHourOfDay() );
		calendar.set(Calendar.MINUTE, mStartDate.getMinute());

		DatePickerHelper.showDatePickerDialog( (AppCompatActivity) mContext, calendar, mIsHijri, this );

	}

	// The list dialog is built once and then reshown. A list position equals the repeat index, and
	// position 2 (weekly) shows the day row and preselects the start weekday.
	private void showRepDialog () {
		if (mRepDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			ListView            list    = new ListView (mContext);
			list.setDivider(null);
			list.setAdapter(new RepeatListAdapter());
			list.setOnItemClickListener((parent, v, position, id) -> {
				if (position == 2) {
					mWeekDaysLayout.setVisibility( View.VISIBLE );
					selectWeekDay( mStartDate.get( Calendar.DAY_OF_WEEK ) );
				} else {
					mWeekDaysLayout.setVisibility( View.INVISIBLE );
				}

				String text = ((TextView) v).getText().toString();
				mRepButton.setText(text);
				handleRepeat(position);
				mRepDialog.dismiss();
			});

			builder.setView(list);
			mRepDialog = builder.show();
		}
		else {
			mRepDialog.show();
		}
	}

	// Uses the "time_24_hour_format" preference, false by default. The new time rebuilds the rule,
	// because DTSTART carries the full start millis.
	private void showTimePickerDialog () {

		boolean is24HourFormat = mPrefs.getBoolean( "time_24_hour_format", false );

		final MaterialTimePicker picker = new MaterialTimePicker.Builder()
				.setTimeFormat( is24HourFormat ? TimeFormat.CLOCK_24H  : TimeFormat.CLOCK_12H )
				.setHour(   mStartDate.getHourOfDay())
				.setMinute( mStartDate.getMinute() )
				.build();

		picker.addOnPositiveButtonClickListener( v -> {
			int hr  = picker.getHour   ();
			int min = picker.getMinute ();

			mStartDate.set( Calendar.HOUR_OF_DAY, hr  );
			mStartDate.set( Calendar.MINUTE     , min );
			mStartDate.set( Calendar.SECOND     , 0   );
			mStartDate.set( Calendar.MILLISECOND, 0   );
			handleRepeat(mRepLabelList.indexOf(mRepButton.getText().toString()));

			updateUi();
		} );

		picker.show( getParentFragmentManager(), "MaterialTimePicker" );

	}

	// The event's last-notify value is set to "" before the row is written.
	private void update () {
		buildEvent();
		mEvent.setLastNotify ("");
		mDataHandler.update(mEvent);
	}

	// Runs only when the status-bar setting is on, and starts the service in the foreground with
	// the "update_event_list" action.
	private void updateStatusBarEvents () {
		if ( ! Settings.isStatusBarEnabled( mContext ) ) return;

		Intent intent = new Intent( this.mContext, StatusBarService.class );
		intent.setAction( "update_event_list" );
		ContextCompat.startForegroundService( mContext, intent );
	}

	// The repeat label comes from mRRule, not from the button. For example, "FREQ=MONTHLY;..."
	// gives the label at index 3, and a frequency not listed keeps label 0.
	private void updateUi () {
		String dateText     = mIsHijri ? DateUtil.defHijriFormat( mContext, mStartDate ) : DateUtil.gregorianDateFormatWithDayName( mContext, mStartDate, TimeZone.getDefault() );
		String contentDescr = mIsHijri ? DateUtil.fullHijriFormat( mContext, mStartDate ) : DateUtil.fullGregorianDateFormat( mContext, mStartDate, TimeZone.getDefault() );
		mStartButton.setText (dateText);
		mStartButton.setContentDescription (contentDescr);
		mTimeButton.setText( DateUtil.timeFormat( mContext, mStartDate ) );

		String repeat   = mRepLabelList.get(0).toString();

		if ( mRRule != null && ! mRRule.trim().isEmpty() ) {
			RRule    rule      = new RRule ();
			rule.setRRule( mRRule );
			switch (rule.getFreq()) {
				case "DAILY":
					repeat = mRepLabelList.get(REPEAT_DAILY).toString();
					break;
				case "WEEKLY":
					repeat = mRepLabelList.get(REPEAT_WEEKLY).toString();
					break;
				case "MONTHLY":
					repeat = mRepLabelList.get(REPEAT_MONTHLY).toString();
					break;
				case "YEARLY":
					repeat = mRepLabelList.get(REPEAT_YEARLY).toString();
					break;
			}
		}

		mRepButton.setText (repeat);
	}

	// Turning the Hijri switch rebuilds only monthly and yearly rules, since only those hold day
	// and month numbers, which differ between the calendars. The all-day switch hides the time
	// button but keeps the stored time.
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		int id = button.getId();

		if ( id == R.id.hijri_switch ) {
			mIsHijri = isChecked;
			updateUi();
			int rep = mRepLabelList.indexOf(mRepButton.getText().toString());
			if ( rep == REPEAT_MONTHLY || rep == REPEAT_YEARLY ) {
				handleRepeat(rep);
			}
		} else if ( id == R.id.all_day_switch ) {
			mTimeButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
		}
	}

	// Tapping a weekday toggles it and rebuilds the weekly rule (index 2) from every selected day,
	// then refreshes its text style.
	@Override
	public void onClick ( View view ) {
		int id = view.getId();

		if ( id == R.id.sunday    || id == R.id.monday   || id == R.id.tuesday ||
			 id == R.id.wednesday || id == R.id.thursday || id == R.id.friday  || id == R.id.saturday) {
			boolean isSelected = ! view.isSelected();
			view.setSelected(isSelected);
			handleRepeat(2);
			setTextAppearance( (TextView)view );
		} else if ( id == R.id.start_button ) {
			showDatePickerDialog();
		} else if ( id == R.id.rep_button ) {
			showRepDialog();
		} else if ( id == R.id.time_button ) {
			showTimePickerDialog();
		} else if ( id == R.id.color_palette ) {
			showColorPickerDialog();
		} else if ( id == R.id.title_mic_image ) {
			mSpeechInputHelper.startVoiceInput();
		}
	}

	// The result launcher is registered here because AndroidX requires registration before the
	// fragment starts. The repeat labels are built before any view reads them.
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getContext();
		mResultLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					String speechResult = mSpeechInputHelper.onActivityResult( 100, result.getResultCode(), result.getData() );
					// A cancelled recognizer gives "", which leaves the typed title as it is.
					if ( ! TextUtils.isEmpty( speechResult ) )
						mTitleEdit.setText( speechResult );
				});

		DialogUtils.applyFullScreenStyle(mContext, this);

		mPrefs         = Settings.getPrefs( mContext );
		mInflater      = getLayoutInflater();
		mTypeface      = ViewUtil.getDefTypeface(mContext);
		mDataHandler   = new DatabaseHandler(mContext);
		mEventColor    = defColor;
		String[] array = getResources ().getStringArray(be.billington.calendar.recurrencepicker.R.array.recurrence_freq);

		mRepLabelList = new ArrayList();
		mRepLabelList.add(getString (R.string.do_not_repeat_label));
		mRepLabelList.addAll(Arrays.asList(array));

		// Brings the Hijri fields in line with the current time for a new reminder.
		mStartDate.convert( true );
	}

	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();

		window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;

		return dialog;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.reminder_editor_layout, container, false);

		setupUi (root);

		return root;
	}

	@Override
	public void onDateSet (DateTime dateTime) {
		setDate (dateTime);
	}

	// The listener is called after a save, just before the dialog is dismissed.
	public void setOnReminderSavedListener (OnReminderSavedListener listener) {
		mOnReminderSavedListener = listener;
	}

	public interface OnReminderSavedListener {

		public void onReminderSaved ();
	}

	// Shows the repeat labels and reuses convertView when one is given. getItem and getItemId
	// return fixed values, because the click handler reads the label from the view's text and uses
	// the position as the repeat index.
	private class RepeatListAdapter extends BaseAdapter {

		@Override
		public int getCount () {
			return mRepLabelList.size();
		}

		@Override
		public Object getItem (int position) {

			return null;
		}

		@Override
		public long getItemId (int position) {
			return 0;
		}

		@Override
		public View getView (int position, View convertView, final ViewGroup parent) {
			TextView view;

			if (convertView == null) {
				view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				view.setTypeface(mTypeface);
				int padding = ViewUtil.dpToPixel (mContext, 16f);
				view.setPadding(padding, padding, padding, padding);
			}
			else {
				view = (TextView) convertView;
			}

			view.setText (mRepLabelList.get (position).toString());

			return view;
		}
	}

	private final int defColor;
	// Palette handed to the color picker. Its first entry is the default color for new reminders.
	private final int[] mColors = {-5980676, -11421879, -12134693, -18312,
			-272549, -30596, -11238163, -1973791, -2350809,
			-8722497, -2380289, -6062974, -6122345, -3908738,
			-6405704, -15444807, -10263092, -8100916, -9156427,
			-9529415, -9522248, -10373742, -16742839, -3557557,
			-7950277, -11622632, -15684764, -3629780, -3377397,
			-3391488, -7713223, -6579301, -5816779};
}
