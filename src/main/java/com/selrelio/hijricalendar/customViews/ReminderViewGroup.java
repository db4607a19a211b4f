/*
 * Edits the reminders of one calendar event as a vertical list of inflated rows, each with a
 * minutes spinner, a method spinner and a remove button. Callers set the event id, the allowed
 * methods and the row limit, then call updateUi, which clears the rows, reloads the stored
 * reminders into mOldReminders and adds one row per reminder. Rows can be added through the button
 * passed to setAddButton and removed with their own button; nothing is stored until save. save
 * rebuilds Reminder objects from the rows' selected spinner items and writes them only if they
 * differ from the snapshot taken at load time.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import be.billington.calendar.recurrencepicker.R;

import com.selrelio.hijricalendar.adapters.ReminderMethodsAdapter;
import com.selrelio.hijricalendar.adapters.ReminderMinutesAdapter;
import com.selrelio.hijricalendar.calendar.Reminder;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ReminderViewGroup extends LinearLayout implements View.OnClickListener {

    private LayoutInflater mInflater;
    private String mAllowedMethods;
    /**
     * Upper bound on child views; add silently ignores requests once getChildCount reaches it.
     */
    private int mMaxReminderCount = 5;

    private long mEventId;
    /**
     * Snapshot of the reminders loaded for mEventId, compared against the rows in save to decide
     * whether anything must be written.
     */
    private List mOldReminders;

    /**
     * Minutes preselected in rows created by the add button.
     */
    private int mDefReminderMinutes = 0;

    /**
     * Minute values in the same order as the minutes spinner entries, used to map a stored minute
     * count to a spinner position.
     */
    private int[] mMinutesValue;

    public ReminderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private View getChildItem() {
        return mInflater.inflate(com.selrelio.hijricalendar.R.layout.edit_reminder_item, this, false);
    }

    /**
     * Returns position 0 when the value is missing from the array, so a stored minute count with
     * no matching entry shows the first entry instead of failing.
     */
    private int getMinutesValueIndex(int minutes) {
        for (int i = 0; i < mMinutesValue.length; i++) {
            if (mMinutesValue[i] == minutes)
                return i;
        }
        return 0;
    }

    private List<Reminder> getReminders() {
        List<Reminder> mReminders = new ArrayList<>();
        Reminder reminder;
        int x = getChildCount();
        for (int i = 0; i < x; i++) {
            View c = getChildAt(i);
            // Skips children that are not reminder rows, so only inflated edit_reminder_item views
            // produce reminders.
            if (c.getId() != com.selrelio.hijricalendar.R.id.reminder_item)
                continue;

            Spinner minutes = c.findViewById(com.selrelio.hijricalendar.R.id.minutes_spinner);
            Spinner methods = c.findViewById(com.selrelio.hijricalendar.R.id.method_spinner);
            View minutesItemView = minutes.getSelectedView();
            View methodsItemView = methods.getSelectedView();
            // Defaults of 0 minutes and method 1 apply when a spinner has no selected view.
            int minutesValue = 0;
            if (minutesItemView != null) {
                minutesValue = Utils.objectToInt(minutesItemView.getTag(), 0);
            }
            int method = 1;
            if (methodsItemView != null) {
                method = Utils.objectToInt(methodsItemView.getTag(), 1);
            }

            reminder = new Reminder();
            reminder.setMinutes(minutesValue);
            reminder.setMethod(method);
            mReminders.add(reminder);
        }
        return mReminders;
    }

    /**
     * Order-sensitive: rows with the same reminders in a different order count as changed, as does
     * any size difference.
     */
    private boolean hasChanged(List mReminders) {

        if (mReminders.size() != mOldReminders.size())
            return true;

        for (int i = 0; i < mReminders.size(); i++) {
            if (!((Reminder)mReminders.get(i)).equals(mOldReminders.get(i)))
                return true;
        }
        return false;
    }

    private void init() {
        mMinutesValue = getResources().getIntArray(R.array.reminder_minutes_values);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOldReminders = new ArrayList<>();
        mDefReminderMinutes = Preferences.getDefaultReminderMinutes(getContext());
        // A stored default of -1 becomes 0 minutes, so new rows still get a valid preselection.
        if (mDefReminderMinutes == -1)
            mDefReminderMinutes = 0;

    }

    private void initDeleteButton(View c) {
        View view = c.findViewById(com.selrelio.hijricalendar.R.id.reminder_remove);
        view.setTag(com.selrelio.hijricalendar.R.id.reminder_index, mOldReminders.size());
        view.setTag(com.selrelio.hijricalendar.R.id.reminder_parent, c);
        view.setOnClickListener(this);
    }

    /**
     * Reads mAllowedMethods, so setAllowedReminderMethods must run before rows are created; if the
     * reminder's method is not among the allowed values, the spinner keeps its default first
     * position.
     */
    private void initMethodSpinner(Reminder reminder, View c) {
        Spinner spinner = c.findViewById(com.selrelio.hijricalendar.R.id.method_spinner);
        ReminderMethodsAdapter adapter = new ReminderMethodsAdapter(getContext(), mAllowedMethods);
        spinner.setAdapter(adapter);
        int[] methods = adapter.getAllowedMethodsValue();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i] == reminder.getMethod()) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void initMinuteSpinner(Reminder reminder, View c) {
        Spinner spinner = c.findViewById(com.selrelio.hijricalendar.R.id.minutes_spinner);
        spinner.setAdapter(new ReminderMinutesAdapter(getContext()));
        spinner.setSelection(getMinutesValueIndex(reminder.getMinutes()));
    }

    /**
     * Expects removeAllViews beforehand, as updateUi does; otherwise loaded rows are appended to
     * the existing ones.
     */
    private void loadData() {
        mOldReminders.clear();
        ArrayList reminders = Reminder.loadReminders(getContext(), mEventId);
        if (reminders != null)
            mOldReminders.addAll(reminders);

        if (mOldReminders != null && !mOldReminders.isEmpty()) {
            for (Reminder reminder : (List<Reminder>) mOldReminders) {
                add(reminder);
            }
        }
    }

    /**
     * Rows beyond mMaxReminderCount are dropped without notice, including stored reminders during
     * loadData.
     */
    public void add(Reminder reminder) {
        if (getChildCount() < mMaxReminderCount) {
            View c = getChildItem();
            initDeleteButton(c);
            initMinuteSpinner(reminder, c);
            initMethodSpinner(reminder, c);
            addView(c);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.selrelio.hijricalendar.R.id.reminder_remove) {
            // The button's tag holds its own row, set in initDeleteButton, so the matching row is
            // removed without searching the children.
            View parent = (View) v.getTag(com.selrelio.hijricalendar.R.id.reminder_parent);
            removeView(parent);
        }
    }

    /**
     * Replaces rather than merges: all reminders of the event are deleted, then each row is
     * inserted in display order.
     */
    public void save() {
        List<Reminder> mReminders = getReminders();
        if (!hasChanged(mReminders))
            return;

        Reminder.deleteRemindersFromEvent(getContext(), mEventId);
        for (Reminder reminder : mReminders) {
            Reminder.insertReminder(
                    getContext(),
                    mEventId,
                    reminder.getMinutes(),
                    reminder.getMethod()
            );
        }
    }

    public void setAddButton(View v) {
        v.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Reminder reminder = new Reminder();
                reminder.setMinutes(mDefReminderMinutes);
                add(reminder);
            }
        });
    }

    public void setAllowedReminderMethods(String methods) {
        mAllowedMethods = methods;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public void setMaxReminder(int max) {
        mMaxReminderCount = max;
    }

    /**
     * Installs a fresh adapter in every row's method spinner; each spinner's selection then
     * follows the new adapter rather than the previously chosen method.
     */
    public void updateMethodSpinner(String allowedMethods) {
        mAllowedMethods = allowedMethods;
        int x = getChildCount();
        for (int i = 0; i < x; i++) {
            View c = getChildAt(i);
            Spinner methods = c.findViewById(com.selrelio.hijricalendar.R.id.method_spinner);
            methods.setAdapter(new ReminderMethodsAdapter(getContext(), mAllowedMethods));

        }
    }

    public void updateUi() {
        removeAllViews();
        loadData();
    }
}
