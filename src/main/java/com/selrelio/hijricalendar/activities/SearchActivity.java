/*
 * Searches the device calendar's events together with the reminders in the app database by title,
 * and opens a tapped result in EventDetailsActivity. loadData rebuilds mAllEvents from both
 * sources. Each change to the search text refills mResults with every event whose title contains
 * the text, ignoring case, and hands that list to the adapter. onResume reloads the data and
 * filters again, so changes made elsewhere appear in the results.
 */
package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.adapters.EventListAdapter;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.DatabaseHandler;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The search activity
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Calendar events, app reminders, and their combined list, which is the one searched.
     */
    private List mEvents,
            mReminders,
            mAllEvents;

    /**
     * The same list instance is cleared and refilled on each search and passed to the adapter
     * every time.
     */
    private List mResults = new ArrayList();

    // views
    private EditText mSearchEdit;
    private ImageButton mClearButton;

    private EventListAdapter mAdapter;

    private ListView mListView;

    private boolean searching = false;

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = Preferences.getThemeId(this);
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        AppTheme.updateTaskDescription(this);


        // mSearchEdit is still null at this point, so only loadData takes effect here.
        loadEvents();

        mSearchEdit = findViewById(R.id.search_edit_text);
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides the clear button and empties the results instead of matching
                // every event.
                if (TextUtils.isEmpty(s.toString())) {
                    mClearButton.setVisibility(View.GONE);
                    mResults.clear();
                    mAdapter.setEvents(mResults);
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    filterEventsByTitle(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        mListView = findViewById(R.id.list_View1);

        mAdapter = new EventListAdapter(this);
        mAdapter.setShowAdsItem(false);
        mAdapter.setEvents(mResults);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);

        mClearButton = this.findViewById(R.id.delete_text);
        mClearButton.setOnClickListener(this);

        // Matches the clear button to any text already in the field.
        mClearButton.setVisibility(TextUtils.isEmpty(mSearchEdit.getText().toString()) ?
                View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeLanguage();
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    /**
     * Lowercases the query and each title, then tests containment. Events with a null or empty
     * title are skipped. "Eid" matches both "Eid al-Fitr" and "Before Eid".
     */
    private void filterEventsByTitle(String name) {
        String title = TextUtils.isEmpty(name) ? "" : name.toLowerCase();

        mResults.clear();

        for (CEvent event : (List<CEvent>) mAllEvents) {
            if (!TextUtils.isEmpty(event.getTitle())) {

                String eventTitle = event.getTitle().toLowerCase();

                if (eventTitle.contains(title)) {
                    mResults.add(event);
                }
            }
        }

        mAdapter.setEvents(mResults);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mClearButton.getId()) {
            // Setting empty text fires onTextChanged, which clears the results.
            mSearchEdit.setText("");
        }
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // position is used directly as an index into mResults, the list handed to the adapter.
        CEvent event = (CEvent) mResults.get(position);

        if (event != null) {

            Intent intent = new Intent(this, EventDetailsActivity.class);
            // The event goes along as a bundle with its start time; only type-1 events also get
            // the event_type extra.
            intent.putExtra("cevent", CEventUtil.toBundle(event));
            intent.putExtra("time_in_millis", event.getStartTime());

            if (event.getType() == 1)
                intent.putExtra("event_type", 1);

            startActivity(intent);
        }
    }


    private void loadEvents() {
        loadData();

        if (mSearchEdit != null) {
            filterEventsByTitle(mSearchEdit.getText().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-filters only when there is text, since empty text shows no results.
        loadData();

        if (mSearchEdit != null) {
            if (!TextUtils.isEmpty(mSearchEdit.getText().toString()))
                filterEventsByTitle(mSearchEdit.getText().toString());
        }
    }

    private void loadData() {
        // Calendar events load only with read permission; without it mEvents keeps its previous
        // value, which is null at first.
        if (PermissionUtil.checkReadPermission(this)) {
            mEvents = CalendarReader.getEventList(this);
        }

        // load reminders
        DatabaseHandler handler = new DatabaseHandler(this);
        mReminders = handler.getEvents();

        // The same list is reused, cleared and refilled with calendar events first, then
        // reminders.
        if (mAllEvents == null) {
            mAllEvents = new ArrayList();
        } else
            mAllEvents.clear();

        if (mEvents != null)
            mAllEvents.addAll(mEvents);

        if (mReminders != null)
            mAllEvents.addAll(mReminders);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
