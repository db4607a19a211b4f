/*
 * Shows the prayer times for one day at a chosen place, with a date header, day navigation, a next
 * prayer card, a progress circle and menu actions for location, Qibla and settings. onCreate
 * registers the location permission launcher, and onCreateView inflates the binding and runs
 * setupUi, which reads preferences, wires listeners, creates the LocationHandler and local
 * broadcast receiver, then may start a location request. Location callbacks, local broadcasts and
 * onResume all end in updatePrayerTimes, which recomputes the list and the next prayer card. The
 * date shown by mPrayerView is the shared state behind the header text, and every navigation path
 * changes it before calling updateDateText.
 */
package com.selrelio.hijricalendar.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.CompassActivity;
import com.selrelio.hijricalendar.activities.MonthlyPrayerTimeActivity;
import com.selrelio.hijricalendar.activities.QiblaActivity;
import com.selrelio.hijricalendar.customViews.DateNavigationView;
import com.selrelio.hijricalendar.customViews.NextPrayerCardView;
import com.selrelio.hijricalendar.customViews.PlaceChipGroup;
import com.selrelio.hijricalendar.customViews.PrayerProgressCircle;
import com.selrelio.hijricalendar.customViews.PrayerTimeView;
import com.selrelio.hijricalendar.databinding.PrayersActivityLayoutBinding;
import com.selrelio.hijricalendar.dialogs.LocationEditorDialog;
import com.selrelio.hijricalendar.helpers.DatePickerHelper;
import com.selrelio.hijricalendar.helpers.LocationHandler;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTime;
import com.selrelio.hijricalendar.preference.PrayerPreferenceActivity;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.PrayerScheduler;
import com.selrelio.hijricalendar.utils.ServiceUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements each listener interface itself, so the fragment passes `this` to the views, the
 * LocationHandler, the date picker and the menu host instead of creating separate listener
 * objects.
 */
public class PrayerFragment extends Fragment implements View.OnClickListener,
        LocationHandler.CallBack, PlaceChipGroup.OnPrayerTimeObjectChangedListener, DateNavigationView.OnDateChangeListener, DatePickerHelper.OnDatePickedListener, MenuProvider {

    private AppCompatActivity mActivity;
    private PrayersActivityLayoutBinding mBinding;
    private boolean mUse24Hour;
    /**
     * Registered in initReceiver and unregistered in onDestroy; kept in a field so a later
     * initReceiver call can remove the previous instance first.
     */
    private BroadcastReceiver mReceiver;
    private PrayerProgressCircle mProgressCircle;
    private boolean mIsRTL = false;
    private PrayerTimeView mPrayerView;
    private SharedPreferences mPrefs;
    /**
     * Registered in onCreate, because AndroidX requires registerForActivityResult to be called
     * before the fragment is started.
     */
    private ActivityResultLauncher<String[]> locationPermissionRequest;
    private LocationHandler mLocationHandler;
    /**
     * Reused scratch value that setToday sets to the current time before comparing it with the
     * shown date.
     */
    private final DateTime mCurrentDate = new DateTime();
    private TimeZone mTimeZone;
    private DecimalFormat decimalFormat;
    /**
     * Read before handleFirstRun flips the stored flag, so handleAutoLocation in the same setup
     * still sees true on the first run.
     */
    private boolean mIsFirstRun;


    @Override
    public void onAttach(@NonNull Context context) {
        // Passes a wrapped context from LocaleHelper to the superclass, so resources resolved
        // through this fragment follow the app's chosen language.
        super.onAttach(LocaleHelper.onAttach(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationPermissionRequest =
                registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                            // Map.getOrDefault needs API 24, so this callback does nothing on
                            // older devices; those take the other branch in requestLocation, which
                            // does not use this launcher.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                                Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION,false);

                                // Either fine or coarse access is enough to start an update; the
                                // null checks avoid unboxing a missing Boolean.
                                if ((fineLocationGranted != null && fineLocationGranted) || (coarseLocationGranted != null && coarseLocationGranted)) {
                                    mLocationHandler.requestLocationUpdate();
                                }
                            }
                        }
                );
        // The cast assumes the host is an AppCompatActivity; setupUi and the menu code depend on
        // this field being set here, before onCreateView.
        mActivity = (AppCompatActivity) getActivity();
        DecimalFormatSymbols df = new DecimalFormatSymbols(Settings.getTimeNumberLocale(mActivity));
        decimalFormat = new DecimalFormat(".##", df);
        // Captured once per fragment instance and used only to format the Gregorian date in
        // updateDateText.
        mTimeZone = TimeZone.getDefault();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                         ViewGroup container, Bundle savedInstanceState) {
        mBinding = PrayersActivityLayoutBinding.inflate(inflater);
        setupUi();
        return mBinding.getRoot();
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view lifecycle: the menu appears only while the view is RESUMED and is
        // removed when the view is destroyed.
        mActivity.addMenuProvider(this, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

    }

    /**
     * Order matters: initPrefs sets mPrefs and mUse24Hour, which handleFirstRun and initPrayerView
     * read. init creates mLocationHandler before handleAutoLocation may use it, and initPrayerView
     * must run before updateDateText reads mPrayerView.
     */
    private void setupUi() {
        initPrefs();
        handleFirstRun();
        bindListeners();

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mActivity.getTheme();

        // With resolveRefs set to true, a color attribute ends up as a raw color int in
        // typedValue.data; the same TypedValue is then reused for the text color.
        theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true);
        int colorAccent = typedValue.data;

        theme.resolveAttribute(R.attr.textColorPrimary, typedValue, true);
        int customTextColor = typedValue.data;

        mProgressCircle = mBinding.circleProgress;
        mProgressCircle.setProgressColor(colorAccent);
        mProgressCircle.setTextColor(customTextColor);

        mBinding.placeChipGroup.setOnPrayerTimeObjectChangedListener(this);

        init();
        updateLocationName();
        initPrayerView();
        updateDateText();
        handleAutoLocation();

        mBinding.monthlyTimeCard.setOnClickListener(this);
    }

    private void bindListeners() {
        mBinding.cityNameText.setOnClickListener(this);
        mBinding.dateText1.setOnClickListener(this);
    }

    /**
     * Limits location checks to one per 15 minutes (900000 ms). With a last update at time T, a
     * call at T plus 10 minutes does nothing unless this is the first run; a stored value of 0
     * always passes. The first run asks for permission if needed, while later runs update silently
     * only when auto update is on and permission is already granted.
     */
    private void handleAutoLocation() {
        SharedPreferences pref = Settings.getPrefs(mActivity);
        long millis = 15 * 60 * 1000;
        if (pref.getLong("last_location_update_millis", 0) + millis < System.currentTimeMillis() || mIsFirstRun) {
            boolean autoUpdate = mPrefs.getBoolean("auto_location_update", false);
            boolean hasPermission = PermissionUtil.checkAccessLocationPermission(mActivity);

            if (mIsFirstRun) {
                requestLocation();
            } else if (autoUpdate && hasPermission) {
                mLocationHandler.requestSilentLocationUpdate();
            }
        }
    }

    /**
     * Resets the prayer settings once, then stores false so later launches keep the user's
     * settings.
     */
    private void handleFirstRun() {
        mIsFirstRun = mPrefs.getBoolean("prayer_activity_first_run", true);
        if (mIsFirstRun) {
            Preferences.restPrayerSettings(mActivity);
            mPrefs.edit().putBoolean("prayer_activity_first_run", false).apply();
        }
    }

    private void init() {
        // Comes from a resource boolean, so it follows the resource configuration chosen for the
        // current locale.
        mIsRTL = getResources().getBoolean(R.bool.right_to_left);
        initLocation();
        initNavButtons();
        initReceiver();
        mBinding.toolbar.setVisibility(View.GONE);
    }


    private void initLocation() {
        mLocationHandler = new LocationHandler(mActivity);
        mLocationHandler.setCallBack(this);
    }

    private void initNavButtons() {
        mBinding.dateNavView.setOnDateChangeListener(this);
        AppCompatImageButton nextBtn = mBinding.nextDateButton;
        AppCompatImageButton prevBtn = mBinding.prevDateButton;

        // In right-to-left layouts only the icons swap, so the arrows point along the reading
        // direction; the next button still calls next and the previous button still calls prev.
        if (mIsRTL) {
            nextBtn.setImageResource(R.drawable.ic_navigate_before_white_24dp);
            prevBtn.setImageResource(R.drawable.ic_navigate_next_white_24dp);
        }
        nextBtn.setOnClickListener(v -> {
            mPrayerView.next();
            updateDateText();
        });

        prevBtn.setOnClickListener(v -> {
            mPrayerView.prev();
            updateDateText();
        });
        TypedValue typedValue = new TypedValue();
        // getContext can be null when the fragment is detached; in that case the buttons keep
        // their default tint.
        Context context = getContext();
        if (context != null) {
            context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, typedValue, true);
            prevBtn.setColorFilter(typedValue.data);
            nextBtn.setColorFilter(typedValue.data);
        }
    }

    private void initPrayerView() {
        mPrayerView = mBinding.prayerView;
        mPrayerView.setUse24Hour(mUse24Hour);
    }


    private void initPrefs() {
        mPrefs = Settings.getPrefs(mActivity);
        mUse24Hour = mPrefs.getBoolean("time_24_hour_format", false);
    }

    private void initReceiver() {
        // Removes an earlier receiver first, so calling init again does not register two receivers
        // that would each refresh the times.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLocationName();
                updatePrayerTimes();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selrelio.prayer.ACTION_LOCATION_CHANGED");
        intentFilter.addAction("com.selrelio.prayer.ACTION_PRAYER_SETTINGS_CHANGED");

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, intentFilter);
    }

    /**
     * On API 24 and above, the method returns right after launching the request, and the update
     * starts from the launcher callback. Below that, it continues to the update only when
     * PermissionUtil.requestLocationPermission returns true.
     */
    private void requestLocation() {
        // Check if the Location permission is already available.
        if (!PermissionUtil.checkAccessLocationPermission(mActivity)) {
            // Location permission is not granted.
            // Request the permission. The result will be received in the permission launcher callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationPermissionRequest.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
                return;
            } else {
                boolean success = PermissionUtil.requestLocationPermission(getActivity());
                if (!success) {
                    return;
                }
            }
        }
        // Location permission is available. Start location updates.
        mLocationHandler.requestLocationUpdate();
    }

    /**
     * Compares only the date part: if the view already shows today, nothing is redrawn even if the
     * time of day differs.
     */
    private void setToday() {
        mCurrentDate.setTimeInMillis(System.currentTimeMillis());
        if (!mCurrentDate.equalsDate(mPrayerView.getDateTime())) {
            mPrayerView.setTimeInMillis(System.currentTimeMillis());
            mPrayerView.updateUi();
            updateDateText();
        }
    }

    /**
     * The visible text is two lines, Hijri above Gregorian, while the content description reads
     * the full Hijri date, the corresponding label and the Gregorian date as one phrase for
     * accessibility services.
     */
    private void updateDateText() {
        String hijri = DateUtil.defHijriFormat(mActivity, mPrayerView.getDateTime());
        String gregorian = DateUtil.gregorianDateFormat(mActivity, mPrayerView.getDateTime(), mTimeZone);
        String full_date = DateUtil.fullHijriFormat(mActivity, mPrayerView.getDateTime()) +
                mActivity.getString(R.string.corresponding_label) + " " + gregorian;
        mBinding.dateText1.setText(String.format("%s\n%s", hijri, gregorian));
        mBinding.dateText1.setContentDescription(full_date);
    }


    private void updateLocationName() {
        mBinding.placeChipGroup.updateUi();
    }

    private void showDatePicker() {
        DatePickerHelper.showDatePickerDialog(mActivity,
                mPrayerView.getDateTime(), true, this);
    }


    /**
     * Dispatches on view ID, because the city name, the date header and the monthly card all share
     * this single listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.date_text1) {
            showDatePicker();
        } else if (v.getId() == R.id.city_name_text) {
            LocationEditorDialog editor = new LocationEditorDialog();
            editor.show(mActivity.getSupportFragmentManager(), "LocationEditorDialog");
        } else if (v.getId() == R.id.monthly_time_card) {
            Intent intent = new Intent(mActivity, MonthlyPrayerTimeActivity.class);
            mActivity.startActivity(intent);
        }

    }

    @Override
    public void onLocationFinished() {
        // LocationHandler callbacks may arrive off the main thread, so all view work is posted to
        // the UI thread. The stored timestamp is what handleAutoLocation compares against its 15
        // minute window.
        mActivity.runOnUiThread(() -> {
            updatePrayerTimes();
            mProgressCircle.update();
            updateLocationName();
            PrayerScheduler.schedule(mActivity);
            Settings.getPrefs(mActivity).edit().putLong("last_location_update_millis", System.currentTimeMillis()).apply();
        });
    }

    @Override
    public void onDestroy() {
        mPrayerView.onDestroy();
        // Matches the registration made during view setup; the receiver lives until the fragment
        // is destroyed, not only its view.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
        super.onDestroy();

    }


    @Override
    public void onGeocoderFinished() {
        mActivity.runOnUiThread(this::updateLocationName);
    }

    @Override
    public void onLocationFailure() {

    }

    @Override
    public void onTimezoneDbFinished() {
        // A new time zone shifts every prayer time, so this callback also refreshes the scheduled
        // alarms and the prayer status bar notification.
        mActivity.runOnUiThread(() -> {
            updatePrayerTimes();
            mProgressCircle.update();
            PrayerScheduler.schedule(mActivity);
            updateLocationName();
            ServiceUtils.updatePrayerStatusBar(mActivity, "notification_content_changed");
        });
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_prayers, menu);
        // The today item is hidden here, although onMenuItemSelected still handles its ID.
        menu.findItem(R.id.todayAction).setVisible(false);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.gps_update_action) {
            requestLocation();
            return true;
        } else if (menuItem.getItemId() == R.id.todayAction) {
            setToday();
            return true;
        } else if (menuItem.getItemId() == R.id.qiblaAction) {
            // A compass setting of 0 opens CompassActivity; any other value opens QiblaActivity.
            Class<?> cls = Settings.getCompassDefaultUi(mActivity) == 0 ?
                    CompassActivity.class : QiblaActivity.class;
            Intent intent = new Intent(getContext(), cls);
            startActivity(intent);
            return true;
        } else if (menuItem.getItemId() == R.id.settings_action) {
            Intent intent = new Intent(mActivity, PrayerPreferenceActivity.class);
            startActivity(intent);
            return true;
        }
        // Returning false leaves unhandled items to other menu providers and the host activity.
        return false;
    }

    @Override
    public void onPrayerTimeChanged(@NonNull PrayerTime prayerTime, String location_id) {
        NextPrayerCardView nextPrayerCard = mBinding.nextPrayerCard;
        if (nextPrayerCard != null) {
            nextPrayerCard.setPrayerTime(prayerTime);
            mPrayerView.setPrayerTime(prayerTime);
        }
        mBinding.dateNavView.setTimeZoneId(prayerTime.getTimeZoneId());
    }

    @Override
    public void onDateChanged(DateTime dateInTimeZone) {
        // The navigation view has already converted the date into the selected place's time zone,
        // so it is applied as is.
        mPrayerView.setDateTime(dateInTimeZone);
        updateDateText();
    }

    @Override
    public void onDateSet(DateTime dateTime) {
        // The picker's date is applied by its millisecond value, and the list is then redrawn
        // explicitly because setTimeInMillis alone is not followed by a redraw here.
        mPrayerView.setTimeInMillis(dateTime.getTimeInMillis());
        mPrayerView.updateUi();
        updateDateText();
    }
    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume because it may have changed in the settings screen;
        // mUse24Hour from setup is not refreshed here.
        boolean use24Hours = Settings.use24Hour(mActivity);

        //update header
        updateDateText();

        //update prayer view
        mPrayerView.setUse24Hour(use24Hours);
        // Recomputes on resume so settings changed in other activities show up without a
        // broadcast.
        updatePrayerTimes();

        mBinding.placeChipGroup.updateUi();

    }

    /**
     * Recomputes the shown day's times from the stored location and settings, then redraws the
     * list and the next prayer card.
     */
    private void updatePrayerTimes() {
        mPrayerView.updatePrayerTimes();
        mPrayerView.updateUi();

        //update next prayer card
        mBinding.nextPrayerCard.setPrayerTime(mPrayerView.getPrayerTimeObj());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the handler together with the view; the next onCreateView creates a new one
        // through init.
        mLocationHandler.onDestroy();

    }



    @Override
    public void onStart() {
        super.onStart();
    }

}
