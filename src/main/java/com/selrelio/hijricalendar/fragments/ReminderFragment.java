/*
 * Shows the user's reminders in a list that a row of chips filters into all, overdue, today,
 * tomorrow and upcoming groups, with search, multi-select delete, and moving selected reminders to
 * a picked date. Events are loaded from DatabaseHandler and sorted into mReminderList. Most
 * changes rebuild ReminderAdapter from that list, and the adapter sorts events into groups by
 * comparing each start day with today's Julian day, using checkRRuleByDate to also place repeating
 * past events under today or tomorrow. The fragment and the adapter share selection state through
 * isEditMode and mSelectedIds, and the support action mode drives delete and move, both of which
 * end with a local broadcast. mActivity is set in onCreate and mBinding in onCreateView, and both
 * must exist before onViewCreated runs setupUi.
 */
package com.selrelio.hijricalendar.fragments;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseUser;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.UserActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.database.OnlineDatabaseHelper;
import com.selrelio.hijricalendar.databinding.ReminderActivityLayoutBinding;
import com.selrelio.hijricalendar.databinding.ReminderListItem1Binding;
import com.selrelio.hijricalendar.dialogs.DatePickerDialog;
import com.selrelio.hijricalendar.dialogs.ReminderEditDialog;
import com.selrelio.hijricalendar.dialogs.SimpleDatePickerDialog;
import com.selrelio.hijricalendar.ical.Frequency;
import com.selrelio.hijricalendar.ical.RRule;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own floating-button click listener and as the menu provider registered in
 * onViewCreated.
 */
public class ReminderFragment extends Fragment implements View.OnClickListener, MenuProvider {

    /**
     * Holds search results. It is cleared on each search and whenever the search view expands, and
     * it is handed directly to ReminderAdapter, so the adapter reads this same list.
     */
    private final List mSearchList = new ArrayList<>();
    /**
     * Shared parser that getView reuses for each row's recurrence text; checkRRuleByDate builds
     * its own instead.
     */
    private final RRule rrule = new RRule();
    /**
     * Callbacks for the selection action mode started from onLongClick or the edit menu item. The
     * floating button is hidden while the mode is active.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mActivity.getMenuInflater().inflate(R.menu.reminder_edit_menu_2, menu);
            mFab.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // The menu does not change after creation, so false reports that nothing was updated.
            return false;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            // Both actions work on the ids collected in mSelectedIds. Returning false leaves the
            // mode open until the delete or move flow calls exitActionMode, so cancelling a dialog
            // keeps the selection.
            if (itemId == R.id.delete_action) {
                confirmDelete();
            } else if (itemId == R.id.move_action) {
                moveReminders();
            }

            return false;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs however the mode ends, including the back button. Edit mode is cleared here and
            // every row is redrawn so its checkbox is hidden.
            exitActionMode();
            mAdapter.setEditMode(false);
            mAdapter.notifyDataSetChanged();
            mFab.show();
        }
    };
    /**
     * Screen density, set in init, used to turn dp sizes for the row icons into pixels.
     */
    private float mDensity;
    /**
     * Number locales read once in onCreate. getEventDate formats Hijri digits with mHijriLocale
     * and Gregorian dates with mGregorianLocale.
     */
    private Locale mHijriLocale, mGregorianLocale, mNumbersLocale;
    private ReminderActivityLayoutBinding mBinding;
    private FloatingActionButton mFab;
    /**
     * True while rows show checkboxes. onLongClick or the edit menu item sets it, and
     * ReminderAdapter.setEditMode clears it when the action mode is destroyed.
     */
    private boolean isEditMode = false;
    private DatabaseHandler mDatabaseHandler;
    /**
     * Recurrence names from the recurrence picker library's array, read at indexes 0 to 3 by
     * getRecurrenceFreq and getRecurrenceFreqFull.
     */
    private String[] mRecurrenceFreq;
    /**
     * Non-null only between startSupportActionMode and exitActionMode.
     */
    private ActionMode mActionMode = null;
    private boolean mSearchMode;
    /**
     * Event ids of the checked rows, stored as boxed longs taken from each card's tag.
     */
    private final List mSelectedIds = new ArrayList<>();
    /**
     * Events read from the database and sorted by updateReminderList. It is null until the first
     * onResume, which is why the chip listener checks it.
     */
    private List mReminderList;
    private AppCompatActivity mActivity;
    private ReminderAdapter mAdapter;
    /**
     * Active chip filter: 1 all, 2 overdue, 3 today, 4 tomorrow, 5 upcoming, as produced by
     * getFilterTypeByViewId and read by ReminderAdapter.getList.
     */
    private int mFilterType = 1;

    /**
     * Check if the event matches the provided date
     */
    private boolean checkRRuleByDate(CEvent event, DateTime dateToCheck) {
        // Rules for whether an event falls on the given date. Timed events match on their own
        // start day. A repeat can match only on days after the event's start.
        RRule rrule = new RRule();
        // Called on the checked date before any of its Hijri, Gregorian or Julian day getters are
        // read below.
        dateToCheck.convert(true);
        DateTime eventDate = new DateTime();
        eventDate.setTimeInMillis(event.getStartTime());

        // Day and month of the checked date, taken in the event's own calendar. eventMonth holds
        // the checked date's month, not the event's, and is compared with BYMONTH below.
        int dateToCheckDay, eventMonth;

        if (event.getIsHijri()) {
            dateToCheckDay = dateToCheck.getHDay();
        } else {
            dateToCheckDay = dateToCheck.getDay();
        }

        if (event.getIsHijri()) {
            eventMonth = dateToCheck.getHMonth();
        } else {
            eventMonth = dateToCheck.getMonth();
        }

        if (!event.getAllDay()) {

            // All-day events skip this test and can match only through their recurrence rule.
            if (dateToCheck.getJulianDay() == eventDate.getJulianDay()) {
                return true;
            }
        }

        // Example: an event starting on Julian day 100 checked against day 100 as an all-day event
        // gives false here. Checked against day 105 with a non-empty rule, it goes on to the rule
        // parsing.
        if (eventDate.getJulianDay() >= dateToCheck.getJulianDay() ||
                event.getRRule() == null ||
                event.getRRule().isEmpty()) {
            return false;
        }

        rrule.setRRule(event.getRRule());


        // Daily rules match every day after the start.
        if (rrule.getFrequencyType() == Frequency.DAILY) {
            return true;
        } else if (rrule.getFrequencyType() == Frequency.WEEKLY) {
            // Weekday of the checked date in Calendar's numbering, compared against each BYDAY
            // code in turn. Example: BYDAY "MO,WE" checked on a Wednesday matches on the second
            // code.
            int weekDay = dateToCheck.get(Calendar.DAY_OF_WEEK);
            String byDay = rrule.getByDay(); // MO,WE
            if (!TextUtils.isEmpty(byDay)) {
                String[] split = byDay.split(",");
                for (String s : split) {
                    if (s.equals("SU") && weekDay == Calendar.SUNDAY) {
                        return true;
                    } else if (s.equals("MO") && weekDay == Calendar.MONDAY) {
                        return true;
                    } else if (s.equals("TU") && weekDay == Calendar.TUESDAY) {
                        return true;
                    } else if (s.equals("WE") && weekDay == Calendar.WEDNESDAY) {
                        return true;
                    } else if (s.equals("TH") && weekDay == Calendar.THURSDAY) {
                        return true;
                    } else if (s.equals("FR") && weekDay == Calendar.FRIDAY) {
                        return true;
                    } else if (s.equals("SA") && weekDay == Calendar.SATURDAY) {
                        return true;
                    }
                }
            }
        } else if (rrule.getFrequencyType() == Frequency.MONTHLY) {
            // BYMONTHDAY must hold a number, because parseInt throws NumberFormatException on an
            // empty or non-numeric value. Example: BYMONTHDAY 15 matches the 15th of every month
            // in the event's calendar.
            int intByMonthDay = Integer.parseInt(rrule.getByMonthDay());
            return dateToCheckDay == intByMonthDay;
        } else if (rrule.getFrequencyType() == Frequency.YEARLY) {

            // BYMONTH is one-based while the month getters are zero-based. Example: BYMONTH 3 with
            // BYMONTHDAY 15 gives _month 2, which matches only a checked date on day 15 of the
            // third month.
            int _month = Integer.parseInt(rrule.getByMonth()) - 1; // We start with zero
            int _dayOfMonth = Integer.parseInt(rrule.getByMonthDay());

            return dateToCheckDay == _dayOfMonth && eventMonth == _month;
        }

        // A weekly rule with no matching day code falls through to here, as does any frequency not
        // handled above.
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void confirmDelete() {

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(mActivity);
        alertDialog.setTitle(R.string.delete_reminder_title);
        alertDialog.setMessage(getString(R.string.message_confirm_delete_reminder));
        alertDialog.setPositiveButton(R.string.delete_label, (dialogInterface, i) -> {
            deleteSelected();


            for (Object itemId : mSelectedIds) {
                mDatabaseHandler.delete((long) itemId);
            }

            updateReminderList();
            mAdapter = new ReminderAdapter(mReminderList);
            mBinding.listView.setAdapter(mAdapter);


            sendLocalBroadCast();
        });

        alertDialog.setNegativeButton(android.R.string.cancel, null);
        alertDialog.show();
    }

    /**
     * Finds checked rows in the four group layouts, deletes each row's event by the id in its card
     * tag and hides the row, then reloads the list and ends the action mode. It must run while an
     * action mode is active, because exitActionMode calls finish on mActionMode.
     */
    private void deleteSelected() {
        List itemList = getSelectedItems();

        for (Object item : itemList) {
            ReminderListItem1Binding itemBinding = (ReminderListItem1Binding) item;
            long tag = (long) itemBinding.cardView.getTag();
            mDatabaseHandler.delete(tag);
            itemBinding.getRoot().setVisibility(View.GONE);
        }

        updateReminderList();

        exitActionMode();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void exitActionMode() {
        // finish makes the framework run onDestroyActionMode, where edit mode is cleared and the
        // floating button is shown again.
        mActionMode.finish();
        mActionMode = null;
    }

    /**
     * Shows the chips again and switches the adapter back to the full list. mSearchList keeps its
     * last results until the next search or expand.
     */
    private void exitSearchMode() {
        mBinding.chipGroup.setVisibility(View.VISIBLE);
        mSearchMode = false;

        mAdapter = new ReminderAdapter(mReminderList);
        mBinding.listView.setAdapter(mAdapter);
    }

    /**
     * Linear scan of the loaded list. It returns null when the id is absent, and moveToDate skips
     * such ids.
     */
    private CEvent getEventById(long id) {

        for (Object obj : mReminderList) {
            CEvent event = (CEvent) obj;

            if (event.getEventId() == id) {
                return event;
            }
        }

        return null;
    }

    /**
     * Builds both a Hijri and a Gregorian string and returns the one matching the event's
     * calendar. The Hijri month is zero-based, hence the +1, and %02d pads to at least two digits.
     * Example: Hijri day 5, month index 8, year Y gives Y/09/05 in the Arabic interface and
     * 05/09/Y otherwise.
     */
    private String getEventDate(CEvent event) {

        DateTime dateTime = DateTime.create(mActivity);
        dateTime.setTimeInMillis(event.getStartTime());
        dateTime.convert(true);

        String hijriDate, gregorianDate, timeStr;

        if (getString(R.string.language).equals("ar")) {
            hijriDate = String.format(mHijriLocale, "%02d/%02d/%02d",
                    dateTime.getHijriYear(),
                    dateTime.getHijriMonth() + 1,
                    dateTime.getHijriDayOfMonth());
            gregorianDate = dateTime.toString(mGregorianLocale, "yyyy/MM/dd");
        } else {
            hijriDate = String.format(mHijriLocale, "%02d/%02d/%02d",
                    dateTime.getHijriDayOfMonth(),
                    dateTime.getHijriMonth() + 1,
                    dateTime.getHijriYear());

            gregorianDate = dateTime.toString(mGregorianLocale, "dd/MM/yyyy");
        }

        timeStr = event.getIsHijri() ? hijriDate : gregorianDate;
        return timeStr;
    }

    /**
     * Maps a checked chip id to the mFilterType codes. Any unrecognised id falls back to 1, the
     * full list.
     */
    private int getFilterTypeByViewId(int viewId) {
        if (R.id.all_chip == viewId) {
            return 1;
        } else if (R.id.overdue_chip == viewId) {
            return 2;
        } else if (R.id.today_chip == viewId) {
            return 3;
        } else if (R.id.tomorrow_chip == viewId) {
            return 4;
        } else if (R.id.upcoming_chip == viewId) {
            return 5;
        } else {
            return 1;
        }
    }

    /**
     * Maps the frequency to its index in mRecurrenceFreq, with daily and every other value using
     * 0. It returns the text after the first space; when the entry has no space, indexOf gives -1
     * and substring(0) keeps the whole entry. For instance, an entry such as "Repeat weekly"
     * becomes "weekly".
     */
    private String getRecurrenceFreq(Frequency frequency) {
        int index;
        switch (frequency) {
            case WEEKLY:
                index = 1;
                break;
            case MONTHLY:
                index = 2;
                break;
            case YEARLY:
                index = 3;
                break;
            default:
                index = 0;
                break;
        }

        String name = mRecurrenceFreq[index];
        return name.substring(name.indexOf(' ') + 1);
    }

    /**
     * Uses the same index mapping as getRecurrenceFreq but returns the whole entry, which getView
     * uses as the row's content description.
     */
    private String getRecurrenceFreqFull(Frequency frequency) {
        int index;
        switch (frequency) {
            case WEEKLY:
                index = 1;
                break;
            case MONTHLY:
                index = 2;
                break;
            case YEARLY:
                index = 3;
                break;
            default:
                index = 0;
                break;
        }

        return mRecurrenceFreq[index];
    }

    /**
     * Collects the checked rows from the overdue, today, tomorrow and upcoming group layouts, in
     * that order.
     */
    private List getSelectedItems() {
        List<ReminderListItem1Binding> selectedItems = new ArrayList<>();

        getSelectedItems(mBinding.overdueLayout, selectedItems);
        getSelectedItems(mBinding.todayLayout, selectedItems);
        getSelectedItems(mBinding.tomorrowLayout, selectedItems);
        getSelectedItems(mBinding.upcomingLayout, selectedItems);


        return selectedItems;
    }

    /**
     * Binds every child as a list-item layout, so each child must contain the views that bind
     * looks up. Unchecked rows are skipped.
     */
    private void getSelectedItems(ViewGroup containerLayout, List selectedItems) {
        int childCount = containerLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View listItem = containerLayout.getChildAt(i);

            ReminderListItem1Binding listItemBinding = ReminderListItem1Binding.bind(listItem);

            if (listItemBinding.checkBox.isChecked()) {
                selectedItems.add(listItemBinding);
            }
        }
    }

    /**
     * All-day events show the all-day label; other events show their start time formatted by
     * DateUtil.
     */
    private String getStartTimeString(CEvent event) {

        String allDayStr = getString(R.string.edit_event_all_day_label);
        DateTime dateTime = new DateTime();
        String timeStr = allDayStr;
        dateTime.setTimeInMillis(event.getStartTime());

        if (!event.getAllDay()) {
            timeStr = DateUtil.timeFormat(mActivity, dateTime);
        }


        return timeStr;
    }

    private String getTitle(CEvent event) {
        // Falls back to the no-title label when the title is null or empty.
        return TextUtils.isEmpty(event.getTitle()) ? getString(R.string.no_title_label) : event.getTitle();
    }

    /**
     * Reads the density and recurrence names that getView needs, creates the database handler used
     * for every load, delete and update, and gives the chips the app typeface. It must run after
     * mActivity and mBinding are set.
     */
    private void init(View view) {
        mDensity = getResources().getDisplayMetrics().density;
        mRecurrenceFreq = getResources().getStringArray(be.billington.calendar.recurrencepicker.R.array.recurrence_freq);
        mDatabaseHandler = new DatabaseHandler(mActivity);
        mFab = view.findViewById(R.id.fab);
        mFab.setOnClickListener(this);

        Typeface typeface = ViewUtil.getDefTypeface(mActivity);
        mBinding.allChip.setTypeface(typeface);
        mBinding.overdueChip.setTypeface(typeface);
        mBinding.todayChip.setTypeface(typeface);
        mBinding.tomorrowChip.setTypeface(typeface);
        mBinding.upcomingChip.setTypeface(typeface);
    }

    private void initSearchView(Menu menu) {
        // Both lookups return the same search item. The SearchView is linked to this activity's
        // searchable configuration, and its text is turned white when the inner text field is
        // found.
        MenuItem searchMenuItem = menu.findItem(R.id.search_action);
        MenuItem item = menu.findItem(R.id.search_action);
        SearchView searchView = (SearchView) item.getActionView();
        EditText et = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (et != null) {
            et.setTextColor(Color.WHITE);
        }
        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
        // Only a submitted query runs a search; typing alone changes nothing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Expanding hides the chips and shows an empty result list until a query is
                // submitted.
                mBinding.chipGroup.setVisibility(View.GONE);

                mSearchList.clear();
                mAdapter = new ReminderAdapter(mSearchList);
                mBinding.listView.setAdapter(mAdapter);

                mSearchMode = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing restores the chips and the full list through exitSearchMode.
                exitSearchMode();
                return true;
            }
        });
    }

    private void moveReminders() {
        // A preference value of 0 selects the calendar picker, and any other value selects the
        // spinner.
        int val = Preferences.strToInt(Settings.getPrefs(mActivity), "date_picker_type", 0);

        if (val == 0) { // Calendar
            showCalendarDatePicker();
        } else { // Spinner
            showSpinnerDatePicker();
        }
    }

    /**
     * For each selected id, starts from the event's own start time, sets the picked Gregorian
     * year, month and day, and converts. It then recomputes the Julian start day and the stored
     * year, month and day in the event's own calendar before saving.
     */
    private void moveToDate(DateTime pickedDate) {
        DateTime dateTime = DateTime.create(mActivity);

        for (Object id : mSelectedIds) {
            CEvent event = getEventById((long) id);

            if (event != null) {
                pickedDate.printGregorian();
                dateTime.setTimeInMillis(event.getStartTime());
                dateTime.set(pickedDate.getYear(), pickedDate.getMonth(), pickedDate.getDay());
                dateTime.convert(true);


                event.setStartTime(dateTime.getTimeInMillis());
                event.setStartDay(dateTime.getJulianDay());


                if (event.getIsHijri()) {
                    event.setYear(dateTime.getHijriYear());
                    event.setMonth(dateTime.getHijriMonth());
                    event.setDay(dateTime.getHijriDayOfMonth());
                } else {
                    event.setYear(dateTime.getYear());
                    event.setMonth(dateTime.getMonth());
                    event.setDay(dateTime.getDay());
                }


                // Each moved event is saved and broadcast on its own, so several selected events
                // send several broadcasts.
                mDatabaseHandler.update(event);
                sendLocalBroadCast();
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void performSearch(String text) {
        mSearchList.clear();

        if (!TextUtils.isEmpty(text)) {

            for (Object obj : mReminderList) {
                CEvent event = (CEvent) obj;
                String title = event.getTitle();

                if (!TextUtils.isEmpty(title) && title.contains(text))
                    mSearchList.add(obj);
            }
        }

        mAdapter = new ReminderAdapter(mSearchList);
        mBinding.listView.setAdapter(mAdapter);
    }

    private void sendLocalBroadCast() {
        // Send local notification that event must be refreshed
        Intent intent = new Intent("com.selrelio.EVENT_CHANGED");
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * Draws a filled 14dp shape in the event's colour beside the title. A 50px corner radius
     * rounds it into a circle whenever that radius is at least half the side; for example, density
     * 3 gives a 42px square. setCompoundDrawables needs the bounds set first.
     */
    private void setOvalDrawable(TextView targetView, CEvent event) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(event.getColor());
        drawable.setCornerRadius(50);

        int size = (int) (14 * mDensity);
        drawable.setBounds(0, 0, size, size);
        int padding = (int) (8 * mDensity);
        targetView.setCompoundDrawablePadding(padding);

        // In right-to-left layouts the shape goes on the right, so it stays at the start of the
        // text.
        boolean rtl = getResources().getBoolean(R.bool.right_to_left);


        if (rtl) {
            targetView.setCompoundDrawables(null, null, drawable, null);
        } else {
            targetView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    /**
     * Uses the same placement rule as setOvalDrawable, with a 16dp icon and a 4dp gap.
     */
    private void setTextViewDrawable(TextView targetView, int drawableResId) {
        Drawable drawable = ViewUtil.getDrawable(mActivity, drawableResId);
        int size = (int) (16 * mDensity);
        drawable.setBounds(0, 0, size, size);
        boolean rtl = getResources().getBoolean(R.bool.right_to_left);


        int padding = (int) (4 * mDensity);
        targetView.setCompoundDrawablePadding(padding);

        if (rtl) {
            targetView.setCompoundDrawables(null, null, drawable, null);
        } else {
            targetView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    private void setupUi(View view) {
        init(view);

        // Only updates mFilterType and redraws, since the adapter already holds every group.
        // Nothing happens before the first load or when no chip is checked.
        mBinding.chipGroup.setOnCheckedStateChangeListener((chipGroup, checkedIds) -> {
            if (checkedIds.size() > 0 && mReminderList != null) {
                mFilterType = getFilterTypeByViewId(checkedIds.get(0));
                mAdapter.notifyDataSetChanged();
            }
        });

        // An invisible, disabled, non-clickable footer 100dp tall adds empty space after the last
        // row.
        View footer = new View(mActivity);
        footer.setVisibility(View.INVISIBLE);
        footer.setEnabled(false);
        footer.setClickable(false);

        int height = (int) (100f * getResources().getDisplayMetrics().density);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));


        mBinding.listView.addFooterView(footer);
    }

    private void showCalendarDatePicker() {
        // After a pick, the events are moved, the action mode is closed and the list is reloaded
        // into a new adapter, in that order.
        SimpleDatePickerDialog simpleDatePickerDialog = new SimpleDatePickerDialog();
        simpleDatePickerDialog.setOnDatePickedListener(pickedDate -> {
            moveToDate(pickedDate);
            exitActionMode();


            updateReminderList();
            mAdapter = new ReminderAdapter(mReminderList);
            mBinding.listView.setAdapter(mAdapter);
        });
        simpleDatePickerDialog.show(mActivity.getSupportFragmentManager(), "SimpleDatePickerDialog");
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showEventEditorActivity() {

        // Opens the editor with no arguments, for a new reminder. A save reloads and rebuilds the
        // list, and nothing is shown if the fragment has no activity.
        ReminderEditDialog dialogFragment = new ReminderEditDialog();

        dialogFragment.setOnReminderSavedListener(() -> {
            updateReminderList();
            mAdapter = new ReminderAdapter(mReminderList);
            mBinding.listView.setAdapter(mAdapter);
        });

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            dialogFragment.show(activity.getSupportFragmentManager(), "ReminderEditDialog");
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showReminderEditorActivity(long eventId) {

        // Passes the event id under event_id so the dialog edits that reminder. Search mode is
        // left before the dialog opens, so the chips and the full list come back.
        ReminderEditDialog dialogFragment = new ReminderEditDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("event_id", eventId);
        dialogFragment.setArguments(bundle);
        AppCompatActivity activity = (AppCompatActivity) getActivity();


        dialogFragment.setOnReminderSavedListener(() -> {
            updateReminderList();
            mAdapter = new ReminderAdapter(mReminderList);
            mBinding.listView.setAdapter(mAdapter);
        });

        if (activity != null) {

            if (mSearchMode) {
                exitSearchMode();
            }

            dialogFragment.show(activity.getSupportFragmentManager(), "ReminderEditDialog");
        }
    }

    private void showSpinnerDatePicker() {
        // Follows the same flow as showCalendarDatePicker, using the spinner dialog.
        DatePickerDialog spinnerDatePickerDialog = new DatePickerDialog();
        spinnerDatePickerDialog.setIsHijri(true); // The default date style (true -> Hijri, false -> Gregorian)
        spinnerDatePickerDialog.setOnDateChangedListener(pickedDate -> {
            moveToDate(pickedDate);
            exitActionMode();

            updateReminderList();
            mAdapter = new ReminderAdapter(mReminderList);
            mBinding.listView.setAdapter(mAdapter);
        });

        spinnerDatePickerDialog.show(mActivity.getSupportFragmentManager(), "SpinnerDatePickerDialog");
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateReminderList() {


        // Reloads every event from the database and sorts the list by CEvent's natural ordering.
        // Callers must build a new ReminderAdapter to show the result.
        mReminderList = mDatabaseHandler.getEvents();
        Collections.sort(mReminderList);
    }

    public boolean isEditMode() {
        return mSearchMode;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab) {
            showEventEditorActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Caches the host activity and locales before any view exists; later methods rely on
        // mActivity being set here.
        mActivity = (AppCompatActivity) getActivity();

        mHijriLocale = com.selrelio.hijricalendar.misc.Settings.getHijriNumberLocale(mActivity);
        mGregorianLocale = com.selrelio.hijricalendar.misc.Settings.getGregorianNumberLocale(mActivity);
        mNumbersLocale = com.selrelio.hijricalendar.misc.Settings.getTimeNumberLocale(mActivity);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.reminder_menu, menu);

        // The backup item is shown only when a Firebase user is signed in, and the search view is
        // wired afterwards.
        FirebaseUser user = OnlineDatabaseHelper.getCurrentFirebaseUser();
        MenuItem item = menu.findItem(R.id.backup_action);
        if (item != null) {
            item.setVisible(user != null);
        }

        initSearchView(menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = ReminderActivityLayoutBinding.inflate(inflater);

        return mBinding.getRoot();
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        // Backup opens UserActivity only for a signed-in user. Edit starts action mode with an
        // empty selection and redraws the rows to show checkboxes; it is ignored when edit mode is
        // already on.
        if (itemId == R.id.backup_action) {
            FirebaseUser user = OnlineDatabaseHelper.getCurrentFirebaseUser();

            if (user != null) {
                startActivity(new Intent(mActivity, UserActivity.class));
                return true;
            }

        } else if (itemId == R.id.edit_action) {
            if (isEditMode)
                return false;

            isEditMode = true;
            mSelectedIds.clear();


            mActionMode = mActivity.startSupportActionMode(mActionModeCallback);
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so events changed while the fragment was paused appear.
        updateReminderList();

        mAdapter = new ReminderAdapter(mReminderList);
        mBinding.listView.setAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Binding the provider to the view lifecycle at RESUMED adds the menu when the fragment
        // resumes and removes it when it pauses or its view is destroyed.
        mActivity.addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);


        setupUi(view);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Splits the given list into overdue, today, tomorrow and upcoming groups once, at
     * construction, and serves whichever group mFilterType selects. The full list is kept as
     * passed, not copied. A tap toggles selection in edit mode or opens the editor otherwise, and
     * a long press starts selection.
     */
    private class ReminderAdapter extends BaseAdapter implements View.OnLongClickListener, View.OnClickListener {
        private final List<CEvent> overdueList;
        private final List<CEvent> todayList;
        private final List<CEvent> tomorrowList;
        private final List<CEvent> upcomingList;
        private final List<CEvent> allReminders;


        public ReminderAdapter(List<CEvent> reminders) {
            this.overdueList = new ArrayList<>();
            this.todayList = new ArrayList<>();
            this.tomorrowList = new ArrayList<>();
            this.upcomingList = new ArrayList<>();

            // Today and tomorrow are compared by Julian day, so event start days must be Julian
            // day numbers too.
            DateTime todayDate = DateTime.create(mActivity);
            DateTime tomorrowDate = DateTime.create(mActivity);
            tomorrowDate.add(Calendar.DAY_OF_MONTH, 1);

            this.allReminders = reminders;

            // Example with today's Julian day J: a start of J-2 goes to overdue, and also to today
            // or tomorrow when its rule matches those dates. A start of J goes to today, J+1 to
            // tomorrow and J+5 to upcoming, so a past repeating event can appear in two groups.
            for (CEvent event : reminders) {
                List listToFill;

                // Overdue
                if (event.getStartDay() < todayDate.getJulianDay()) {

                    // Recurrence Rule exists
                    if (!TextUtils.isEmpty(event.getRRule())) {

                        // Repeats on today's date
                        if (checkRRuleByDate(event, todayDate)) {
                            todayList.add(event);
                        }

                        // Repeat on tomorrow Date
                        else if (checkRRuleByDate(event, tomorrowDate)) {
                            tomorrowList.add(event);
                        }
                    }

                    // Past events always stay in the overdue list as well
                    listToFill = overdueList;
                }

                // Today
                else if (event.getStartDay() == todayDate.getJulianDay()) {
                    listToFill = todayList;
                }

                // Tomorrow
                else if (event.getStartDay() == todayDate.getJulianDay() + 1) {
                    listToFill = tomorrowList;
                }

                // Upcoming
                else if (event.getStartDay() > todayDate.getJulianDay() + 1) {
                    listToFill = upcomingList;
                } else {
                    continue;
                }

                // Fill the list of matching dates
                listToFill.add(event);
            }
        }

        private List getList() {
            List listToFollow;
            // Codes other than 2 to 5, including the default 1, use the full list as passed in.
            if (mFilterType == 2)
                listToFollow = overdueList;
            else if (mFilterType == 3)
                listToFollow = todayList;
            else if (mFilterType == 4)
                listToFollow = tomorrowList;
            else if (mFilterType == 5)
                listToFollow = upcomingList;
            else
                listToFollow = allReminders;

            return listToFollow;
        }

        @Override
        public int getCount() {
            return getList().size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses convertView when one is given. Click listeners are attached only when a row
            // is first inflated, and bind fetches the views in either case.
            View view = convertView;
            ReminderListItem1Binding binding;

            if (view == null) {
                binding = ReminderListItem1Binding.inflate(ReminderFragment.this.getLayoutInflater());
                binding.cardView.setOnLongClickListener(this);
                binding.cardView.setOnClickListener(this);
                view = binding.getRoot();
            }

            binding = ReminderListItem1Binding.bind(view);


            // Positions index the currently filtered list, so getCount and this lookup must read
            // the same mFilterType.
            CEvent event = (CEvent) getList().get(position);


            // Outside edit mode the checkbox keeps its old state, but it is hidden further down.
            if (isEditMode) {
                boolean checked = mSelectedIds.contains(event.getEventId());

                binding.checkBox.setChecked(checked);
            }

            if (!TextUtils.isEmpty(event.getRRule())) {
                // Reuses the shared rrule parser for this row's rule.
                rrule.setRRule(event.getRRule());
                String repeat = getRecurrenceFreq(rrule.getFrequencyType());

                binding.repeatText1.setText(repeat);
                binding.repeatText1.setContentDescription(getRecurrenceFreqFull(rrule.getFrequencyType()));
            } else {
                binding.repeatText1.setText(R.string.once);
                binding.repeatText1.setContentDescription(getString(R.string.never_repeat));
            }


            // The card's tag carries the event id that onClick, onLongClick and deleteSelected
            // read back as a long.
            binding.cardView.setTag(event.getEventId());
            binding.eventTitleText.setText(getTitle(event));

            // Oval drawable to display the event's color
            setOvalDrawable(binding.eventTitleText, event);

            // Different color drawables for the text views
            setTextViewDrawable(binding.eventStartTimeText, R.drawable.baseline_schedule_24);
            setTextViewDrawable(binding.repeatText1, R.drawable.baseline_replay_24);
            setTextViewDrawable(binding.eventStartDateText, R.drawable.baseline_event_24);

            binding.eventStartTimeText.setText(getStartTimeString(event));
            binding.eventStartDateText.setText(getEventDate(event));

            binding.checkBox.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);

            return view;
        }

        @Override
        public void onClick(View view) {
            // In edit mode a tap flips the card's checkbox and mirrors the change in mSelectedIds;
            // otherwise tapping the card opens its editor. The method returns early when no
            // checkbox is found under the card.
            if (isEditMode) {

                CheckBox checkBox = view.findViewById(R.id.check_box);
                if (checkBox == null)
                    return;

                boolean checked = !checkBox.isChecked();
                checkBox.setChecked(checked);
                long id = (long) view.getTag();

                if (checked) {
                    mSelectedIds.add(id);
                } else {
                    // id is a primitive long, so this call boxes it and uses remove(Object),
                    // removing by value rather than by index.
                    mSelectedIds.remove(id);
                }
            } else {
                int viewId = view.getId();
                if (viewId == R.id.card_view) {
                    long tag = (long) view.getTag();
                    showReminderEditorActivity(tag);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press outside edit mode starts selection with only this card checked, opens
            // the action mode and redraws so every row shows its checkbox. In edit mode it is
            // ignored.
            if (isEditMode)
                return false;


            isEditMode = true;

            CheckBox checkBox = view.findViewById(R.id.check_box);
            if (checkBox != null)
                checkBox.setChecked(true);
            long id = (long) view.getTag();
            mSelectedIds.clear();
            mSelectedIds.add(id);


            mActionMode = mActivity.startSupportActionMode(mActionModeCallback);
            notifyDataSetChanged();

            return true;
        }

        /**
         * Called from onDestroyActionMode. It writes the fragment's isEditMode field, so the
         * fragment and every adapter see the change.
         */
        public void setEditMode(boolean value) {
            isEditMode = value;
        }
    }
}
