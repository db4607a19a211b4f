/*
 * Lets the user search for a place by name, pick one of the geocoded results, and then hand off to
 * the location editor. The search box's IME search action starts a geocoder query behind a
 * blocking progress dialog. onGeoResult then puts either the address list or a one-row empty
 * message on the list view. Tapping an address stores its locality, country and coordinates and
 * asks the timezone API about those coordinates. onOffsetResult stores the zone, offsets and
 * country-derived prayer settings, opens LocationEditorDialog and closes this dialog; onCreate
 * must run before onCreateDialog, because it builds the inflater, helpers and progress dialog.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.helpers.GeocoderHelper;
import com.selrelio.hijricalendar.helpers.TimezoneDbApi;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

import java.util.List;
import java.util.Locale;

public class LocationDialog extends DialogFragment implements TextWatcher,
        GeocoderHelper.OnGeoResultListener, TimezoneDbApi.OnResultListener {

    private LayoutInflater mInflater;
    private Context mContext;
    private EditText mSearchEdit;
    private GeocoderHelper mGeoHelper;
    /**
     * Raw list of Address objects from the latest geocoder result; null until the first result,
     * then replaced whole by onGeoResult.
     */
    private List mAddresses;
    private ListView mListView;
    private AddressAdapter mAdapter;
    private EmptyAdapter mEmptyAdapter;
    private ProgressDialog mProgressDialog;
    private TimezoneDbApi timezoneDbApi;
    /**
     * Set false when a search starts and back to true when onGeoResult runs.
     */
    private boolean mIsFinished = true;

    /**
     * Shows one row per address, as its first address line; reports zero rows while no result has
     * arrived.
     */
    private class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAddresses == null ? 0 : mAddresses.size();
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
        public View getView(int position, View row, ViewGroup root) {
            if (row == null) {
                row = mInflater.inflate(android.R.layout.simple_list_item_1, root, false);
            }

            final Address address = (Address) mAddresses.get(position);
            // The row's tag holds its position, which indexes straight into mAddresses.
            row.setTag(position);
            TextView textView = (TextView) row;
            textView.setText(String.format("%s", address.getAddressLine(0)));
            return row;
        }
    }

    /**
     * A single fixed row holding the empty-search message, swapped in for the address adapter when
     * a search finds nothing.
     */
    private class EmptyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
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
        public View getView(int position, View row, ViewGroup root) {
            // A recycled row is returned unchanged, since the one row is always the same message;
            // tag -1 marks it as no address.
            if (row == null) {
                row = getEmptyTextView();
                row.setTag(-1);
            }
            return row;
        }
    }

    /**
     * Builds the message row in code, filling the list in both directions, vertically centred and
     * in the AppCompat medium text style.
     */
    private TextView getEmptyTextView() {
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(R.string.empty_search_list);
        TextViewCompat.setTextAppearance(textView, androidx.appcompat.R.style.TextAppearance_AppCompat_Medium);
        return textView;
    }

    private void performSearch() {
        String locationName = mSearchEdit.getText().toString();
        // Blank input starts nothing; otherwise the list's empty view is cleared and the
        // non-cancelable progress dialog stays up until onGeoResult dismisses it.
        if (!TextUtils.isEmpty(locationName)) {
            mGeoHelper.getFromLocationName(locationName);
            mIsFinished = false;
            mListView.setEmptyView(null);
            mProgressDialog.show();
        }
    }

    private void save(Address address) {
        // Coordinates are stored as strings by concatenation, so 21.3891 becomes "21.3891";
        // LocationEditorDialog reads these keys back.
        Preferences.getPrefs(mContext).edit()
                .putString("city_name", address.getLocality())
                .putString("country_name", address.getCountryName())
                .putString("latitude", "" + address.getLatitude())
                .putString("longitude", "" + address.getLongitude())
                .apply();
    }

    private void savePrayerSettings(SharedPreferences prefs, TimezoneDbApi.TimezoneDbInfo info) {
        // The "auto_prayer_calc_settings" flag counts as true when unset, so the country-based
        // settings are written unless it was turned off.
        if (!prefs.getBoolean("auto_prayer_calc_settings", true)) {
            return;
        }

        int prayerCalcMethodPref = PrayerTimeHelper.getCalcMethodByCountryCode(info.countryCode);
        int isJuristicMethodPref = PrayerTimeHelper.getJuristicByCountryCode(info.countryCode);
        int[] prayerAdjustmentValuesByCountryCode
                = PrayerTimeHelper.getPrayerAdjustmentValuesByCountryCode(info.countryCode);

        // The adjustment array is read at indexes 0 to 5 as fajr, sunrise, dhuhr, asr, maghrib and
        // isha, and the high-latitude method is always stored as "3".
        prefs.edit()
                .putString("asr_juristic", "" + isJuristicMethodPref)
                .putString("prayer_calc_method", "" + prayerCalcMethodPref)
                .putString("prayer_adjusting_for_higher_latitudes_method", "" + 3)
                .putString("adjust_fajr_time", "" + prayerAdjustmentValuesByCountryCode[0])
                .putString("adjust_sunrise_time", "" + prayerAdjustmentValuesByCountryCode[1])
                .putString("adjust_duhur_time", "" + prayerAdjustmentValuesByCountryCode[2])
                .putString("adjust_asr_time", "" + prayerAdjustmentValuesByCountryCode[3])
                .putString("adjust_maghrib_time", "" + prayerAdjustmentValuesByCountryCode[4])
                .putString("adjust_ishaa_time", "" + prayerAdjustmentValuesByCountryCode[5])
                .apply();
    }

    private void setupUi(View parent) {
        mAdapter = new AddressAdapter();
        mSearchEdit = (EditText) parent.findViewById(R.id.search_edit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
                // Only the search action runs a query and consumes the event; other actions return
                // false so default handling goes on.
                if (action == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        mListView = (ListView) parent.findViewById(R.id.list_view);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips taps when no addresses are held.
                if (mAddresses == null || mAddresses.isEmpty()) {
                    return;
                }
                // The clicked position maps straight onto mAddresses because AddressAdapter lists
                // them in the same order.
                final Address address = (Address) mAddresses.get(i);
                save(address);
                // The editor dialog is shown from onOffsetResult once the timezone lookup returns
                timezoneDbApi.setCoordinates(address.getLatitude(), address.getLongitude());
                // The progress dialog stays up until onOffsetResult dismisses it.
                mProgressDialog.show();
                timezoneDbApi.requestTimezoneInfoVIP();
            }
        });

        mSearchEdit.addTextChangedListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mGeoHelper = new GeocoderHelper(getContext(), Locale.getDefault());
        mGeoHelper.setOnGeoResultListener(this);
        timezoneDbApi = new TimezoneDbApi(mContext);
        timezoneDbApi.setOnResultListener(this);
        mInflater = LayoutInflater.from(getContext());
        mProgressDialog = new ProgressDialog(getContext());
        String message = getString(R.string.loading);
        mProgressDialog.setMessage(message);
        // The progress dialog can't be cancelled by the user; only onGeoResult and onOffsetResult
        // dismiss it.
        mProgressDialog.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View root = mInflater.inflate(R.layout.location_dialog_layout2, null);

        // Wires the search box and list before the view is handed to the builder.
        setupUi(root);

        builder.setView(root);
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * The text watcher callbacks do nothing; searching is driven only by the IME search action.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onGeoResult(List addresses) {
        mIsFinished = true;
        mAddresses = addresses;
        // A null or empty result shows the lazily made, reused empty adapter; otherwise the
        // address adapter is set back, since an earlier empty result may have replaced it.
        if (addresses == null || addresses.isEmpty()) {
            if (mEmptyAdapter == null)
                mEmptyAdapter = new EmptyAdapter();
            mListView.setAdapter(mEmptyAdapter);
        } else {
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        mProgressDialog.dismiss();
    }

    @Override
    public void onOffsetResult(TimezoneDbApi.TimezoneDbInfo info) {
        // When info is null, the location from save stays but no zone or prayer fields are
        // written; the editor still opens.
        if (info != null) {
            SharedPreferences prefs = Preferences.getPrefs(mContext);

            prefs.edit()
                    .putString("location_time_zone_id", info.zoneName)
                    .putString("timezone_offset", "" + info.rawOffset)
                    .putString("dst_offset", "" + info.gmtOffset)
                    .putString("country_code", info.countryCode)
                    .apply();
            savePrayerSettings(prefs, info);
        }
        // The context is cast to AppCompatActivity, so the host must be one for the editor to be
        // shown.
        new LocationEditorDialog().show(((AppCompatActivity) mContext).getSupportFragmentManager(), "LocationEditorDialog");
        mProgressDialog.dismiss();
        Dialog dialog = getDialog();
        // getDialog can return null, so the dismiss is guarded.
        if (dialog != null)
            dialog.dismiss();
    }
}
