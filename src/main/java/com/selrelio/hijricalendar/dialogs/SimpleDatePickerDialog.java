/*
 * Presents a date picker dialog that shows and edits one date in either the Hijri or the Gregorian
 * calendar. The date lives in a single DateTime, mCalendar. The calendar grid, the next and
 * previous buttons, the year and month lists and the Today button all change it, and each change
 * is followed by updateTitles so the header shows the new date in both calendars. A second mode
 * swaps the grid for three text fields, which are checked and turned into a new DateTime on OK. A
 * chosen date reaches the caller through OnDatePickedListener, and then the dialog dismisses
 * itself.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.SimpleCalendarView;
import com.selrelio.hijricalendar.customViews.WeekView;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * onCreate reads locales, name arrays and theme, then onCreateDialog inflates the layout and
 * setupUi wires it. For that reason setCalendar, setIsHijri and setOnDatePickedListener belong
 * before the dialog is shown. Across recreation only the mode and the instant are kept, through
 * onSaveInstanceState.
 */
public class SimpleDatePickerDialog extends DialogFragment implements View.OnClickListener
        , View.OnFocusChangeListener {
    /**
     * Bundle key for mIsHijri; the date itself is saved under "time_in_millis".
     */
    private final String EXTRA_IS_HIJRI = "is_hijri";
    /**
     * Year list bounds. YearListAdapter2 has MAX minus MIN rows and row p shows MIN plus p, so
     * Hijri 1445 sits at row 245 and Gregorian 2024 at row 324.
     */
    private final int MIN_HIJRI_YEAR = 1200;
    private final int MAX_HIJRI_YEAR = 1600;
    private final int MIN_GREGORIAN_YEAR = 1700;
    private final int MAX_GREGORIAN_YEAR = 2500;
    // true to display the hijri date, otherwise the gregorian date will be displayed
    // instead (Default is hijri).
    private boolean mIsHijri = true;
    /**
     * Locale whose digits format Hijri numbers in titles and lists; mGregorianLocale does the same
     * for Gregorian numbers.
     */
    private Locale mHijriLocale;
    private Locale mGregorianLocale;
    private Locale mTimeLocale;
    @ColorInt
    private int mTextColor = Color.BLACK;
    private Context mContext;
    /**
     * Set in initNevButton from the layout direction; it swaps the arrow icons and the order of
     * number and month name in the titles.
     */
    private boolean mRtl;
    /**
     * The selected date. Gregorian fields are read with getYear, getMonth and get, and Hijri
     * fields with getHYear and getHMonth. After changing Gregorian fields the code calls
     * convert(true), and after changing Hijri fields it calls convert(false).
     */
    private DateTime mCalendar;
    private OnDatePickedListener mOnDatePickedListener;
    private TextView mDateText;
    private TextView mSecDateText;
    private TextView mMonthYearText;
    private TextView mYearText;
    private ImageView mEditImage;
    /**
     * Years of the date that mCalendar held when onCreateDialog ran.
     */
    private int mCurrentYear;
    private int mCurrentHijriYear;
    private int YEAR_AMOUNT = 200;
    /**
     * One overlay list shared by the year and month pickers; mListPickYear tells its click handler
     * which one is showing.
     */
    private ListView mListView;

    private String[] mMonths;
    private String[] mShortMonths;

    private FrameLayout mFrameLayout;
    /**
     * True reads a clicked row as a year parsed from its text; false reads it as a zero-based
     * month taken from its position.
     */
    private boolean mListPickYear = true;
    /**
     * True when the "gregorian_months_names" preference is 1, which chooses
     * mGregorianMonthsArabicNames over the locale month names.
     */
    private boolean mUseArabicMonthName = false;
    /**
     * Month name arrays indexed by zero-based month, 0 to 11.
     */
    private String[] mGregorianMonthsNames;
    private String[] mGregorianMonthsArabicNames;
    private String[] mHijriMonthsNames;
    private Locale mLocale;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday, which is 1, reads entry 0.
     */
    private String[] mDaysNames;
    @ColorInt
    private int colorAccent = Color.BLUE;
    private boolean mIsLightTheme = true;

    private View mCalendarLayout;
    private View mDateEditLayout;
    /**
     * True while the typed-date fields replace the calendar grid; switchDatePickerMode toggles it
     * and the OK button reads it.
     */
    private boolean isInputMode = false;
    private EditText yearEdit;
    private EditText monthEdit;
    private EditText dayEdit;
    private TextView errorText;

    /**
     * Runs before onCreateDialog. On recreation the fragment starts with no date, so mCalendar is
     * rebuilt from the saved instant, or from the current time when the key is missing, and the
     * saved mode replaces the default Hijri mode. It then loads the number locales, month and day
     * names, accent color, month-name preference and theme used when the views are built.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mIsHijri = savedInstanceState.getBoolean(EXTRA_IS_HIJRI, true);
            long timeInMillis = savedInstanceState
                    .getLong("time_in_millis", System.currentTimeMillis());
            if (mCalendar == null)
                mCalendar = new DateTime();
            mCalendar.setTimeInMillis(timeInMillis);
            // The restored value is a Gregorian instant, so it goes through convert(true) before
            // any Hijri field is read.
            mCalendar.convert(true);
        }
        mContext = getContext();
        mHijriLocale = Settings.getHijriNumberLocale(mContext);
        mGregorianLocale = Settings.getGregorianNumberLocale(mContext);
        mTimeLocale = Settings.getHijriNumberLocale(mContext);
        if (mContext != null) // to remove warning
            mHijriMonthsNames = mContext.getResources().getStringArray(R.array.months);

        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so typedValue.data holds the final color value rather
        // than a resource id.
        mContext.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true);
        colorAccent = typedValue.data;

        // DateFormatSymbols uses the default locale and returns thirteen entries, the last one
        // empty for twelve-month calendars; only indices 0 to 11 are read.
        mGregorianMonthsNames = new DateFormatSymbols().getMonths();
        mGregorianMonthsArabicNames = mContext.getResources()
                .getStringArray(R.array.gregorian_month_name_in_arabic);
        mDaysNames = mContext.getResources().getStringArray(R.array.daysName);
        SharedPreferences prefs = Settings.getPrefs(mContext);
        mUseArabicMonthName = Preferences
                .strToInt(prefs, "gregorian_months_names", 0) == 1;
        mLocale = Preferences.getLocale(mContext);


        Bundle arguments = getArguments();
        String theme;
        // A "base_theme" argument wins over the stored preference; any value other than "light",
        // compared without case, counts as dark.
        if (arguments != null && arguments.containsKey("base_theme")) {
            theme = arguments.getString("base_theme", "light");
        } else {
            theme = prefs.getString("base_theme", "light");
        }
        mIsLightTheme = "light".equalsIgnoreCase(theme);
        mTextColor = mIsLightTheme ? Color.BLACK : Color.WHITE;

    }

    /**
     * Initialize the instances.
     *
     * @param savedInstanceState instance State if any
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent because the builder's dialog hosts it.
        View view = getLayoutInflater().inflate(R.layout.simple_date_picker_layout, null);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
        builder.setView(view);

        // Falls back to the current date when neither setCalendar nor a restored state supplied
        // one, followed by convert(true) as after any Gregorian change.
        if (mCalendar == null) {
            mCalendar = new DateTime();
            mCalendar.convert(true);
        }
        // These arrays are loaded before setupUi because updateTitles, which setupUi calls last,
        // indexes mShortMonths.
        mMonths = mContext.getResources().getStringArray(R.array.months);
        mShortMonths = mContext.getResources().getStringArray(R.array.short_months);

        mCurrentYear = mCalendar.getYear();
        mCurrentHijriYear = mCalendar.getHYear();

        setupUi(view);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_IS_HIJRI, mIsHijri);
        outState.putLong("time_in_millis", mCalendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    /**
     * Switch between gregorian/hijri date.
     *
     * @param isHijri  True if you need to show the hijri date in the calendar. False for
     *                 Gregorian date
     */
    public void setIsHijri(boolean isHijri) {
        // The mode is read once when the views are wired, for the calendar view and the day field
        // limit of 30 or 31. It is read again on every title and list refresh.
        this.mIsHijri = isHijri;
    }

    /**
     * Set the date to be set by default.
     *
     * @param calendar The date to be set by default.
     */
    public void setCalendar(DateTime calendar) {
        // Stored without a copy, so the arrow buttons and the month and year lists change this
        // same object. That lasts until a tap on the grid replaces mCalendar with the view's
        // DateTime.
        this.mCalendar = calendar;
    }

    /**
     * Initialize the UI.
     *
     * @param view view
     */
    private void setupUi(@NonNull View view) {
        // Call order matters. bindViews and the label setups assign the text views, initNevButton
        // sets mRtl, and the calendar and list views come next, all before the final updateTitles
        // reads them. Click handlers that use mListView only run after setup ends, so it may be
        // assigned after they are registered.
        View titleLayout = view.findViewById(R.id.title_layout);
        titleLayout.setBackgroundColor(AppTheme.getColorPrimary());
        initYearText(view);
        bindViews(view);
        initMonthLabel(view);
        initNevButton(view);

        TextView okDateBtn = view.findViewById(R.id.ok_button);
        okDateBtn.setOnClickListener(view12 -> {
            // In input mode OK goes to dateFromInput, which dismisses only when the typed date is
            // valid; otherwise the grid's current date goes to the listener.
            if (isInputMode)
                dateFromInput();
            else {
                if (mOnDatePickedListener != null)
                    mOnDatePickedListener.onDatePicked(mCalendar);

                dismiss();
            }
        });

        TextView cancelDateBtn = view.findViewById(R.id.cancel_button);
        cancelDateBtn.setOnClickListener(view1 -> {
            dismiss();
        });

        TextView todayButton = view.findViewById(R.id.today_button);
        if (todayButton != null)
            todayButton.setOnClickListener(view14 -> {
                // Today moves mCalendar to the current date before handing it over; with no
                // listener set, the button only closes the dialog.
                if (mOnDatePickedListener != null) {
                    DateTime dt = new DateTime();
                    mCalendar.set(dt.getYear(), dt.getMonth(), dt.getDay());
                    mCalendar.convert(true);
                    mOnDatePickedListener.onDatePicked(mCalendar);
                }
                dismiss();
            });

        mEditImage.setOnClickListener(this);

        initCalendarView(view);
        initYearListView(view);
        initWeekView(view);
        updateTitles(mCalendar);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_img) {
            switchDatePickerMode();
        }
    }

    /**
     * Initialize the navigation buttons.
     *
     * @param view view
     */
    private void initNevButton(@NonNull View view) {
        ImageButton mNextButton = view.findViewById(R.id.next_button);
        ImageButton mPrevButton = view.findViewById(R.id.prev_button);

        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, typedValue, false);

        mRtl = Constants.isRightToLeft(view);
        // In right-to-left layouts the two icons are swapped, so the next button points left, the
        // way the text reads.
        if (mRtl) {
            mNextButton.setImageResource(R.drawable.ic_navigate_before_white_24dp);
            mPrevButton.setImageResource(R.drawable.ic_navigate_next_white_24dp);
        } else {
            mNextButton.setImageResource(R.drawable.ic_navigate_next_white_24dp);
            mPrevButton.setImageResource(R.drawable.ic_navigate_before_white_24dp);
        }

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps one month in whichever calendar is active; see addMonth.
                addMonth(1);
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMonth(-1);
            }
        });
    }

    /**
     * Initialize the year label.
     *
     * @param view view
     */
    private void initYearText(@NonNull View view) {
        mYearText = (TextView) view.findViewById(R.id.year_text1);
        mYearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a list is already open or while typed input replaces the grid.
                if (mListView.getVisibility() == View.VISIBLE || isInputMode)
                    return;

                mListPickYear = true;
                mListView.setVisibility(View.VISIBLE);
                int year = mIsHijri ? mCalendar.getHYear() : mCalendar.getYear();
                // A fresh adapter on each open, so the rows follow the current mode and the
                // selected year is highlighted.
                mListView.setAdapter(new YearListAdapter2());
                // Turns the selected year into its row, which is the year minus the lower bound.
                // Gregorian 2024 gives row 324, which is then placed half the list height from the
                // top so it lands near the middle.
                if (mIsHijri)
                    year -= MIN_HIJRI_YEAR;
                else
                    year -= MIN_GREGORIAN_YEAR;
                if (year < 0)
                    year *= -1;
                mListView.setSelectionFromTop(year, mListView.getHeight() / 2);
            }
        });
    }

    /**
     * Initialize the month label.
     *
     * @param view view
     */
    private void initMonthLabel(@NonNull View view) {
        mMonthYearText = (TextView) view.findViewById(R.id.month_year_text1);
        mMonthYearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rows are the twelve months in order, so the zero-based month from mCalendar is
                // already the row to scroll to.
                mListPickYear = false;
                mListView.setVisibility(View.VISIBLE);
                mListView.setAdapter(new MonthListAdapter());
                mListView.setSelectionFromTop(mIsHijri ? mCalendar.getHMonth() : mCalendar.getMonth()
                        , mListView.getHeight() / 2);
            }
        });
    }

    /**
     * Initialize the dialog calendar view.
     *
     * @param view view
     */
    private void initCalendarView(@NonNull View view) {
        mCalendarView = view.findViewById(R.id.calendar_view);
        mCalendarView.setIsHijri(mIsHijri);
        mCalendarView.setDateTime(mCalendar);
        // A tap on the grid hands back a DateTime that replaces mCalendar, so later arrow and list
        // changes act on that object.
        mCalendarView.setOnDateChangeListener(new SimpleCalendarView.OnDateChangeListener() {
            @Override
            public void onDateChanged(DateTime newCalendar) {
                mCalendar = newCalendar;
                updateTitles(mCalendar);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void initWeekView(@NonNull View view) {
        WeekView weekView = view.findViewById(R.id.week_view);
        weekView.setBackground(Color.TRANSPARENT);

        weekView.setTextColor(AppTheme.isLightMode(mContext) ? Color.BLACK : Color.WHITE);
        weekView.setDayOfWeek(Calendar.SUNDAY);
        weekView.setTextSize(getResources().getDimension(R.dimen.picker_week_day_text_size));

    }

    private void initYearListView(@NonNull View view) {
        mListView = view.findViewById(R.id.year_list_view);

        TypedValue typedValue = new TypedValue();
        // The theme's window background lets the overlay list hide the grid beneath it.
        mContext.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        mListView.setBackgroundColor(typedValue.data);
        mListView.setDivider(null);
        // The year adapter is the default; tapping the month label swaps in MonthListAdapter.
        mListView.setAdapter(new YearListAdapter2());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView yearTxt = (TextView) view;
                String yearStr = yearTxt.getText().toString();
                if (mListPickYear) {
                    // Year rows are formatted with a locale's digits; Integer.parseInt accepts any
                    // Unicode decimal digits, so those rows still parse.
                    int year = Integer.parseInt(yearStr);
                    setYear(year);
                } else {
                    // Month rows follow zero-based month order, so the position is the month
                    // index.
                    setMonth(position);
                }
                // Hides the list once a choice is made, which shows the grid again.
                mListView.setVisibility(View.INVISIBLE);
            }
        });

    }

    //////////////// Views ///////////////////////
    private SimpleCalendarView mCalendarView;

    /**
     * Toggles between the grid and the typed fields. The icon shows the mode a tap would switch
     * to.
     */
    private void switchDatePickerMode() {
        isInputMode = !isInputMode;
        int imgId;
        if (isInputMode)
            imgId = R.drawable.ic_baseline_calendar_24;
        else
            imgId = R.drawable.ic_edit_white_24dp;
        mEditImage.setImageResource(imgId);
        Configuration config = getResources().getConfiguration();
        // In portrait the container is pinned to 320dp tall for the grid and wraps its content for
        // the fields; -1 and -2 are MATCH_PARENT and WRAP_CONTENT. At density 2.0 the grid height
        // comes to 640 pixels.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            int dp = (int) (getResources().getDisplayMetrics().density * 320);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, isInputMode ? -2 : dp);
            mFrameLayout.setLayoutParams(params);
        }
        mCalendarLayout.setVisibility(isInputMode ? View.GONE : View.VISIBLE);
        mDateEditLayout.setVisibility(isInputMode ? View.VISIBLE : View.GONE);
        // Any open year or month list is closed so it does not cover the fields.
        mListView.setVisibility(View.GONE);
        // Typed input never touches mCalendar, so leaving input mode just redraws the titles from
        // the grid's date.
        if (isInputMode) {
            mYearText.setText("");
            mDateText.setText(R.string.enter_date);
            mSecDateText.setText("");
        } else {
            updateTitles(mCalendar);
        }
    }

    private void bindViews(View view) {
        mDateText = view.findViewById(R.id.date_text1);
        mSecDateText = view.findViewById(R.id.secondary_date_text);
        mEditImage = view.findViewById(R.id.edit_img);
        mFrameLayout = view.findViewById(R.id.calendar_container);

        mCalendarLayout = view.findViewById(R.id.calendar_layout);
        mDateEditLayout = view.findViewById(R.id.date_edit_layout);
        yearEdit = view.findViewById(R.id.year_edit);
        monthEdit = view.findViewById(R.id.month_edit);
        dayEdit = view.findViewById(R.id.day_edit);
        errorText = view.findViewById(R.id.error_date_text);

        yearEdit.setOnFocusChangeListener(this);
        monthEdit.setOnFocusChangeListener(this);
        dayEdit.setOnFocusChangeListener(this);

        // These limits are range checks only; whether the day fits the month is checked later in
        // dateFromInput.
        yearEdit.setFilters(new InputFilter[]{new InputFilterMinMax("1", "4000")});
        monthEdit.setFilters(new InputFilter[]{new InputFilterMinMax("1", "12")});
        // The day limit is chosen once from the mode at bind time: 30 for Hijri, 31 for Gregorian.
        dayEdit.setFilters(new InputFilter[]{new InputFilterMinMax("1", mIsHijri ? "30" : "31")});

        // Fields run day, month, year. Two characters in the day field move focus to month, and
        // two in month move it to year.
        dayEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String day = editable.toString();
                if (!TextUtils.isEmpty(day) && day.length() > 1)
                    monthEdit.requestFocus();
            }
        });

        monthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String month = editable.toString();
                if (!TextUtils.isEmpty(month) && month.length() > 1)
                    yearEdit.requestFocus();
            }
        });
    }

    /**
     * Fills the four header texts for the active mode. The year is underlined through HTML and
     * sits on the label that opens the year list. Hijri mode shows the formatted date without
     * year, a short month with the year, and the Gregorian date as secondary text. Gregorian mode
     * shows day name, month name and day, the month name with the year, and the Hijri date as
     * secondary text.
     */
    private void updateTitles(@NonNull DateTime calendar) {
        String monthName;
        if (mIsHijri) {
            Spanned text = Html.fromHtml("<u>"
                    + String.format(mHijriLocale, "%d", calendar.getHYear()) + "</u>");
            mYearText.setText(text);
            mDateText.setText(DateUtil.formatDateWithoutYear(mContext, calendar));
            // Right-to-left puts the year number before the short month name; left-to-right puts
            // the month name first.
            if (mRtl)
                mMonthYearText.setText(String.format(mHijriLocale, "%d %s"
                , mCalendar.getHYear(), mShortMonths[mCalendar.getHMonth()]));
            else
                mMonthYearText.setText(String.format(mHijriLocale, "%s %d", mShortMonths[mCalendar.getHMonth()]
                        , mCalendar.getHYear()));
            mSecDateText.setText(DateUtil.gregorianDateFormat(mContext, calendar
                    , TimeZone.getDefault()));
        } else {
            Spanned text = Html.fromHtml("<u>"
                    + String.format(mGregorianLocale, "%d", calendar.getYear()) + "</u>");
            mYearText.setText(text);
            if (mUseArabicMonthName) {
                monthName = mGregorianMonthsArabicNames[calendar.getMonth()];
            } else {
                monthName = mGregorianMonthsNames[calendar.getMonth()];
            }
            // For a Sunday in March, left-to-right reads "Sunday, March 5" and right-to-left reads
            // "Sunday, 5 March", with the names taken from the arrays chosen above.
            String dayName = mDaysNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            String dayText = mRtl ? String.format(mGregorianLocale, "%s, %d %s", dayName,
                    calendar.getDay(), monthName)
                    : String.format(mGregorianLocale, "%s, %s %d", dayName, monthName, calendar.getDay());
            mDateText.setText(dayText);
            mMonthYearText.setText(String.format(mGregorianLocale, "%s %d", monthName
                    , mCalendar.getYear()));
            mSecDateText.setText(DateUtil.hijriDateFormatWithoutDayName(mContext, calendar));
        }
    }

    /**
     * Moves the date by num months in the active calendar, forward when positive and back when
     * negative, then redraws the grid and titles.
     */
    private void addMonth(int num) {
        if (mIsHijri) {
            mCalendar.addHMonths(num);
            mCalendar.convert(false);
        } else {
            mCalendar.add(Calendar.MONTH, num);
            mCalendar.convert(true);
        }
        mCalendarView.setDateTime(mCalendar);
        updateTitles(mCalendar);
    }

    private void setMonth(int newMonth) {
        int h, min;
        // Hour and minute are kept and written back after the change, so picking a month leaves
        // the time of day as it was.
        h = mCalendar.getHourOfDay();
        min = mCalendar.getMinute();
        if (mIsHijri) {
            mCalendar.setHijriMonth(newMonth);
            mCalendar.convert(false);
        } else {
            // For example, on 31 January of a common year, setting February gives 3 March in a
            // lenient calendar. The month check then sees March, and the day-0 step returns 28
            // February.
            mCalendar.set(Calendar.MONTH, newMonth);
            // Day 0 resolves to the last day of the month before, i.e. the picked month.
            if (mCalendar.get(Calendar.MONTH) != newMonth)
                mCalendar.set(Calendar.DAY_OF_MONTH, 0);
            mCalendar.convert(true);
        }

        mCalendar.set(Calendar.HOUR_OF_DAY, h);
        mCalendar.set(Calendar.MINUTE, min);
        mCalendarView.setDateTime(mCalendar);
        updateTitles(mCalendar);
    }

    /**
     * Sets the year in the active calendar from a clicked year row, then redraws the grid and
     * titles.
     */
    private void setYear(Integer newYear) {
        if (mIsHijri) {
            mCalendar.setHijriYear(newYear);
            mCalendar.convert(false);
        } else {
            mCalendar.set(Calendar.YEAR, newYear);
            mCalendar.convert(true);
        }
        mCalendarView.setDateTime(mCalendar);
        updateTitles(mCalendar);

    }

    /**
     * Sets the date listener.
     *
     * @param onDatePickedListener listener
     */
    public void setOnDatePickedListener(OnDatePickedListener onDatePickedListener) {
        // Called with the chosen date on OK or Today, and with a new DateTime for a valid typed
        // date.
        this.mOnDatePickedListener = onDatePickedListener;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (!b && view instanceof EditText) {

            // add zeros and format the view
            String newText = "";
            EditText editText = (EditText) view;
            int id = view.getId();
            if (TextUtils.isEmpty(editText.getText().toString()))
                return;

            if (id == R.id.year_edit) {
                newText = String.format(Locale.getDefault(), "%04d", Integer
                        .parseInt(editText.getText().toString()));
            } else if (id == R.id.month_edit || id == R.id.day_edit) {
                newText = String.format(Locale.getDefault(), "%02d", Integer
                        .parseInt(editText.getText().toString()));
            } else {
                return;
            }

            editText.setText(newText);
        }
    }

    /**
     * Checks the typed fields and, when they form a real date, hands a new DateTime to the
     * listener and closes the dialog. Otherwise the error text is shown and the dialog stays open.
     */
    private void dateFromInput() {
        if (!isInputMode) return;

        if (isValidDate()) {
            errorText.setVisibility(View.GONE);
            if (mOnDatePickedListener != null) {
                int year = Integer.parseInt(yearEdit.getText().toString());
                int month = Integer.parseInt(monthEdit.getText().toString()) - 1; // for zero index
                int day = Integer.parseInt(dayEdit.getText().toString());

                DateTime calendar = new DateTime();
                boolean rolled;
                // A day past the month's end is caught after conversion. A Hijri day 30 in a
                // 29-day month is greater than getMonthLength. A Gregorian 31 April becomes 1 May,
                // so MONTH reads 4 instead of the typed 3.
                if (mIsHijri) {
                    calendar.setH(year, month, day);
                    calendar.convert(false);
                    rolled = day > calendar.getMonthLength();
                } else {
                    calendar.set(year, month, day);
                    calendar.convert(true);
                    rolled = calendar.get(Calendar.MONTH) != month;
                }
                // A day past the end of the typed month rolls into the next month.
                if (rolled) {
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }

                mOnDatePickedListener.onDatePicked(calendar);
                dismiss();
            }
        } else {
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks only that all three fields are filled and positive; the input filters bound each
     * value, and dateFromInput checks the day against the month.
     */
    private boolean isValidDate() {
        String y = yearEdit.getText().toString();
        String m = monthEdit.getText().toString();
        String d = dayEdit.getText().toString();

        if (TextUtils.isEmpty(y) || TextUtils.isEmpty(m) || TextUtils.isEmpty(d))
            return false;
        int year = Integer.parseInt(y);
        int month = Integer.parseInt(m);
        int day = Integer.parseInt(d);

        return year > 0 && month > 0 && day > 0;
    }

    /**
     * Input filter that keeps a field's number within min and max. Returning null accepts the
     * edit, and returning an empty string drops it.
     */
    private class InputFilterMinMax implements InputFilter {

        private int min, max;

        public InputFilterMinMax(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        /**
         * Accepts c between a and b whichever bound is larger, so isInRange(12, 1, 5) is true.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Edits that begin at the start of the field pass unchanged, which includes the first
            // typed character and whole-text replacement by setText.
            if (dstart == 0) return source;
            try {
                // The candidate value is the field text as it reads after the edit. For example,
                // with "1" in the month field, typing "2" gives 12, which is kept, and typing "3"
                // gives 13, which is dropped.
                String newInput = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length()).toString();
                int input = Integer.parseInt(newInput);
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // Anything that fails to parse, such as a non-digit, or that falls outside the range
            // is dropped.
            return "";
        }

    }

    /**
     * Lists years from the lower bound upward, with row p showing MIN plus p; the row equal to the
     * selected year gets 25sp text in the accent color.
     */
    private class YearListAdapter2 extends BaseAdapter {
        private int selectedPos = YEAR_AMOUNT;
        @Override
        public int getCount() {
            // In Gregorian mode, 2500 minus 1700 gives 800 rows, the first showing 1700.
            int size = mIsHijri ? MAX_HIJRI_YEAR - MIN_HIJRI_YEAR
                    : MAX_GREGORIAN_YEAR - MIN_GREGORIAN_YEAR;
            return size;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new TextView(mContext);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            int currentYear = mIsHijri ? mCurrentHijriYear : mCurrentYear;
            int selected = mIsHijri ? mCalendar.getHYear() : mCalendar.getYear();
            int year = mIsHijri ? MIN_HIJRI_YEAR : MIN_GREGORIAN_YEAR;

            final TextView textView = (TextView) view;
            int dp8 = ViewUtil.dpToPixel(mContext, 8);
            textView.setPadding(dp8, dp8, dp8, dp8);
            // Reapplying the text appearance resets the size and color of a recycled row before
            // the selected row is highlighted again.
            TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Medium);
            year += position;
            if (year == selected) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                textView.setTextColor(colorAccent);
            }
            Locale locale = mIsHijri ? mHijriLocale : mGregorianLocale;
            // Digits follow the active mode's locale; the click handler parses this text back into
            // a year.
            textView.setText(String.format(locale, "%d", year));
            return view;
        }
    }

    /**
     * Lists the twelve months of the active calendar in order; the position is the zero-based
     * month.
     */
    private class MonthListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new TextView(mContext);
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
            TextView textView = (TextView) view;
            int dp8 = ViewUtil.dpToPixel(mContext, 8);
            textView.setPadding(dp8, dp8, dp8, dp8);
            // As in the year list, resetting the appearance clears a highlight left on a recycled
            // row.
            TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Medium);
            String monthName;
            if (mIsHijri) {
                monthName = mHijriMonthsNames[position];
            } else {
                if (mUseArabicMonthName) {
                    monthName = mGregorianMonthsArabicNames[position];
                } else {
                    monthName = mGregorianMonthsNames[position];
                }
            }

            int selectedMonth = mIsHijri ? mCalendar.getHMonth() : mCalendar.getMonth();
            if (selectedMonth == position) {
                textView.setTextColor(colorAccent);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            }

            Locale locale = mIsHijri ? mHijriLocale : mGregorianLocale;
            // Position 8 shows "(9)" followed by the ninth month name, with digits in the mode's
            // locale.
            textView.setText(String.format(locale, "(%d) %s", position + 1, monthName));

            return view;
        }
    }

    /**
     * A callback interface that allow you to set an action to be done when a date been set.
     */
    public interface OnDatePickedListener {
        /**
         * OK and Today pass mCalendar itself, while typed input passes a new DateTime built from
         * the fields.
         */
        public void onDatePicked(DateTime dateTime);
    }
}
