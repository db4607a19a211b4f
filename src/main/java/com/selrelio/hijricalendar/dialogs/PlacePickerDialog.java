/*
 * Lets the user search for a place by text, pick one geocoded address, and reports it together
 * with time zone data. Submitting a query shows the progress bar and asks GeocoderHelper2 for
 * addresses. onGeocoderFinished fills the list or shows the empty view. Clicking a row stores the
 * address and asks TimezoneDbApi for its zone, showing a progress dialog whose "manual" button
 * opens a zone picker instead. Either path ends in onOffsetResult, which passes address and zone
 * to the listener and closes both dialogs.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.PlacePickerDialogBinding;
import com.selrelio.hijricalendar.helpers.GeocoderHelper2;
import com.selrelio.hijricalendar.helpers.TimezoneDbApi;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.timezonepicker.TimeZonePickerView;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;

import java.util.List;

public class PlacePickerDialog extends DialogFragment
        implements GeocoderHelper2.OnGeocoderHelperFinishedListener,
        TimezoneDbApi.OnResultListener {
    private Context mContext;
    private PlacePickerDialogBinding binding;
    private OnAddressPickedListener mOnAddressPickedListener;
    private GeocoderHelper2 mGeocoderHelper;
    private LayoutInflater mInflater;
    /**
     * Set by a row click; read when the zone result arrives and by the manual picker for the
     * country code.
     */
    private Address mPickedAddress = null;
    /**
     * Raw list of Address, replaced by each geocoder result and read by both the adapter and the
     * row click.
     */
    private List mAddresses;
    /**
     * Holds the theme's colorOnPrimary once initToolbar has run, and is used for the search text
     * colors.
     */
    private int mColorOnSurface = Color.BLACK;
    private TimezoneDbApi mTimezoneDbApi;
    private ProgressDialog mTimezoneLoadingDialog;

    /**
     * A click stores the chosen address, shows the loading dialog and starts a zone lookup for its
     * coordinates.
     */
    private void initListView() {
        binding.listView.setOnItemClickListener((parent, view, position, id) -> {
            mPickedAddress = (Address) mAddresses.get(position);

            // Created once and reused for later clicks, with the manual zone picker on its
            // negative button.
            if (mTimezoneLoadingDialog == null) {
                mTimezoneLoadingDialog = new ProgressDialog(getContext());
                mTimezoneLoadingDialog.setMessage(getString(R.string.load_time_zone_message));
                mTimezoneLoadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.manual_label),
                        (dialog, which) -> showTimeZonePickerDialog());
            }

            mTimezoneLoadingDialog.show();
            // The listener is set again because the manual picker replaces it with a no-op;
            // without this, a later lookup would never be answered.
            mTimezoneDbApi.setOnResultListener(this);
            mTimezoneDbApi.setCoordinates(mPickedAddress.getLatitude(), mPickedAddress.getLongitude());
            mTimezoneDbApi.requestTimezoneInfoVIP();
        });
    }

    private void initSearchView() {
        // Looks up the text field inside the AppCompat SearchView by its library ID to recolor it;
        // the hint uses alpha 150 of the same color.
        EditText textView = binding.searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (textView != null) {
            textView.setTextColor(mColorOnSurface);
            textView.setHintTextColor(ColorUtil.addAlphaValue(mColorOnSurface, 150));
        }

        binding.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Mode 1 hides the list and shows the progress bar until onGeocoderFinished swaps
                // it.
                setViewVisibility(1);
                mGeocoderHelper.requestGeocoder(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Also resolves colorOnPrimary into mColorOnSurface, so it has to run before initSearchView.
     */
    private void initToolbar() {
        Drawable backIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back_black_24dp);

        TypedValue color = new TypedValue();
        mContext.getTheme().resolveAttribute(com.google.android.material.R.attr.colorOnPrimary, color, true);
        mColorOnSurface = color.data;

        Toolbar toolbar = binding.toolbar;
        toolbar.setNavigationIcon(backIcon);
        toolbar.setBackgroundColor(AppTheme.colorPrimary);
        toolbar.setNavigationContentDescription(R.string.navigate_up_label);

        toolbar.setNavigationOnClickListener((v) -> dismiss());
    }

    private void setViewVisibility(int viewId) {
        // Modes 0 and 1 also hide the empty text after the switch; mode 2 shows it and returns
        // early, and any other value changes nothing.
        switch (viewId) {
            // 0: List view
            // 1: Progress
            // 2: Empty
            case 0:
                binding.listView.setVisibility(View.VISIBLE);
                binding.progressBar.setVisibility(View.GONE);
                break;
            case 1:
                binding.listView.setVisibility(View.GONE);
                binding.progressBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                binding.listView.setVisibility(View.GONE);
                binding.progressBar.setVisibility(View.GONE);
                binding.emptyTextView.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
        binding.emptyTextView.setVisibility(View.GONE);
    }

    /**
     * The pending lookup no longer answers. The zone picked here is reported with the picked
     * address instead, as a lookup result would be.
     */
    private void showTimeZonePickerDialog() {
        mTimezoneDbApi.setOnResultListener(info -> { });
        // One-element array so the callback, built before the dialog exists, can dismiss it.
        Dialog[] pickerDialog = new Dialog[1];
        TimeZonePickerView timeZonePickerView = new TimeZonePickerView(mContext, null, null, 0L, tzi -> {
            TimezoneDbApi.TimezoneDbInfo info = new TimezoneDbApi.TimezoneDbInfo();
            info.zoneName = tzi.mTzId;
            // Current offset including daylight saving, in hours: milliseconds over 1000 and over
            // 3600, for example 19800000 gives 5.5.
            info.gmtOffset = tzi.getNowOffsetMillis() / 1000d / 3600d;
            info.countryCode = mPickedAddress.getCountryCode();
            pickerDialog[0].dismiss();
            onOffsetResult(info);
        }, false);

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(mContext);
        dialogBuilder.setView(timeZonePickerView);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        pickerDialog[0] = dialogBuilder.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The geocoder and zone helpers are created and given this fragment as listener before any
        // view exists.
        mContext = getContext();
        DialogUtils.applyFullScreenStyle(mContext, this);

        mGeocoderHelper = new GeocoderHelper2(mContext);
        mGeocoderHelper.setOnGeocoderHelperFinishedListener(this);

        mTimezoneDbApi = new TimezoneDbApi(mContext);
        mTimezoneDbApi.setOnResultListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setStatusBarColor(ColorUtil.toDarkerColor(AppTheme.getColorPrimary()));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Focuses the search field when the dialog appears; the binding exists by then
                // because onCreateView runs before the dialog is shown.
                binding.searchView.requestFocus();
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        binding = PlacePickerDialogBinding.inflate(inflater, container, false);
        // Order matters: initToolbar sets the color that initSearchView uses.
        initToolbar();
        initSearchView();
        initListView();
        return binding.getRoot();
    }

    @Override
    public void onGeocoderFinished(List addresses) {
        mAddresses = addresses;

        Activity activity = getActivity();
        if (activity == null) return;

        // UI changes are posted to the UI thread; a new adapter is built for each result.
        activity.runOnUiThread(() -> {
            if (addresses == null || addresses.isEmpty()) {
                setViewVisibility(2);
            } else {
                setViewVisibility(0);
                binding.listView.setAdapter(new AddressAdapter());
            }
        });
    }

    @Override
    public void onOffsetResult(TimezoneDbApi.TimezoneDbInfo info) {
        // mTimezoneLoadingDialog is non-null here because a time zone is requested, or picked by
        // hand, only after the row click, which creates it.
        if (mOnAddressPickedListener != null)
            mOnAddressPickedListener.onPicked(mPickedAddress, info);

        mTimezoneLoadingDialog.dismiss();
        dismiss();
    }

    public void setOnAddressPickedListener(OnAddressPickedListener listener) {
        mOnAddressPickedListener = listener;
    }

    public interface OnAddressPickedListener {
        void onPicked(Address address, TimezoneDbApi.TimezoneDbInfo info);
    }

    /**
     * Each row shows the address's first line. getItem and getItemId return placeholders, so the
     * click handler reads mAddresses directly. Recycled row views are reused.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            Address address = (Address) mAddresses.get(position);
            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(address.getAddressLine(0));
            return convertView;
        }
    }
}
