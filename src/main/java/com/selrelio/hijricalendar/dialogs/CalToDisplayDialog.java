/*
 * Lets the user choose which device calendars are visible, in a full-screen list grouped by
 * account name. On creation it loads every calendar through CAccount. initMap then buckets them
 * into mMap by account name with the primary calendar first, and initListView inflates one group
 * view per key with a tinted checkbox for each calendar. Ticking a box writes the VISIBLE column
 * through CalendarReader once write permission is held, while the switch saves the
 * holiday-calendars preference, reloads the accounts and rebuilds the list. Dismissing sends a
 * local EVENT_CHANGED broadcast so listeners can refresh.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.calendar.CalendarReader;
import com.selrelio.hijricalendar.databinding.CalToDisplayBinding;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.EventListWidget;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalToDisplayDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Dialog mDialog;
    private CalToDisplayBinding binding;
    private Activity mActivity;
    /**
     * Maps each account name to the list of CAccount entries for that account, rebuilt from
     * mAccounts on every initMap call; being a HashMap, it gives the groups no fixed order.
     */
    private final Map mMap = new HashMap();
    private List mAccounts;
    private LayoutInflater mInflater;
    /**
     * Mirrors the show_holidays_calendars preference; when true, calendars with access level 200
     * or lower are listed as well.
     */
    private boolean mShowHolidaysCalendars = false;


    /**
     * Builds an unattached checkbox sized to its content, one per calendar row inside a group's
     * childLayout.
     */
    private MaterialCheckBox getCheckBox() {
        MaterialCheckBox checkBox = new MaterialCheckBox(mActivity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBox.setLayoutParams(lp);
        return checkBox;
    }

    private void initColorImage(View view, int color) {
        CircleImageView colorImage = view.findViewById(R.id.colorImage);

        float density = getResources().getDisplayMetrics().density;
        // Fills the account avatar with a solid square of the calendar color, 48 dp a side; at
        // density 2.0 that is 96 by 96 pixels, which the circle view shows as a round swatch.
        int size = (int) (48 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        colorImage.setImageBitmap(bitmap);
    }

    private void initListView() {
        initMap();
        ViewGroup viewParent = binding.calendarContainer;
        // Clearing first lets this method run again after the switch changes without doubling the
        // groups.
        viewParent.removeAllViews();
        View last = null;
        for (Object key : mMap.keySet()) {
            String name = (String) key;
            List<CAccount> singleSyncCalendar = (List<CAccount>) mMap.get(name);
            if (singleSyncCalendar == null) continue;
            View view = mInflater.inflate(R.layout.cal_to_display_item_2, viewParent, false);
            TextView accountName = view.findViewById(R.id.accountName);
            accountName.setText(name);
            TextView chairText = view.findViewById(R.id.chair_text);
            LinearLayout childLayout = view.findViewById(R.id.childLayout);

            for (CAccount child : singleSyncCalendar) {
                // Only a primary calendar sets the group's initial letter and avatar color, so a
                // group without one keeps the layout defaults; for an account named work the
                // letter is W.
                if (child.isPrimary()) {
                    chairText.setText(String.format("%s", name.toUpperCase().charAt(0)));
                    initColorImage(view, child.getIntCalendarColor());
                }
                MaterialCheckBox checkBox = getCheckBox();
                checkBox.setText(child.getCalendarDisplayName());
                // isVisible gives the VISIBLE column as text, so only the exact string "1" ticks
                // the box.
                checkBox.setChecked("1".equals(child.isVisible()));
                // The calendar id travels in the tag, so onClick knows which calendar to update
                // without a lookup.
                checkBox.setTag(child.getCalID());
                checkBox.setOnClickListener(this);
                // Tints the box in the calendar's own color for the enabled state.
                CompoundButtonCompat.setButtonTintList(checkBox,
                        new ColorStateList(new int[][]
                                {
                                        new int[]{android.R.attr.state_enabled},
                                }, new int[]
                                {
                                        child.getIntCalendarColor(),
                                }));

                childLayout.addView(checkBox);
            }
            viewParent.addView(view);
            // Keeps the divider of the group added most recently, so after the loop it refers to
            // the bottom group.
            last = view.findViewById(R.id.divider1);
        }

        // The last account group has no divider below it
        if (last != null) last.setVisibility(View.GONE);
    }

    private void initMap() {
        if (!mMap.isEmpty()) {
            mMap.clear();
        }

        if (mAccounts != null && mAccounts.size() > 0) {
            // The switch is shown only when there are calendars; INVISIBLE rather than GONE keeps
            // its layout space.
            binding.switch1.setVisibility(View.VISIBLE);

            for (CAccount a : (List<CAccount>) mAccounts) {
                // Groups are keyed by account name, so calendars from accounts sharing a name land
                // in one group.
                if (!mMap.containsKey(a.getAccountName())) {
                    mMap.put(a.getAccountName(), new ArrayList());
                }
                List accounts = (List) mMap.get(a.getAccountName());

                if (accounts == null) continue;

                // Read-only calendars (access level <= 200) are only listed when holiday calendars are shown
                if (a.isPrimary()) {
                    // Inserting at index 0 puts the primary calendar at the top of its group
                    // whatever order the calendars arrive in.
                    accounts.add(0, a);
                } else if (Integer.parseInt(a.getCalendarAccessLevel()) > 200 || mShowHolidaysCalendars) {
                    accounts.add(a);
                }
            }
        } else {
            binding.switch1.setVisibility(View.INVISIBLE);
        }
    }

    private void initToolBar(View view) {
        Drawable icon = ContextCompat.getDrawable(mActivity, R.drawable.ic_arrow_back_black_24dp);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(icon);
        // The back arrow only dismisses; onDismiss then sends the change broadcast.
        toolbar.setNavigationOnClickListener(view1 -> dismiss());

        int navigationBarColor = AppTheme.getColorPrimary();
        toolbar.setBackgroundColor(navigationBarColor);
        setStatusBarColor(navigationBarColor);
    }

    private void setStatusBarColor(int color) {
        if (mDialog != null) {
            // Uses a darker shade of the primary color for the status bar, and is skipped while
            // the dialog does not exist yet.
            mDialog.getWindow().setStatusBarColor(ColorUtil.toDarkerColor(color));
        }
    }

    private void setupUi(View view) {
        mShowHolidaysCalendars = Settings.getPrefs(mActivity).getBoolean("show_holidays_calendars", false);
        initToolBar(view);
        // binding must exist before initListView, which reads switch1 and calendarContainer
        // through it.
        binding = CalToDisplayBinding.bind(view);
        // The saved state is set before the listener is attached, so restoring it does not fire
        // onCheckedChanged and rewrite the preference.
        binding.switch1.setChecked(mShowHolidaysCalendars);
        binding.switch1.setOnCheckedChangeListener(this);
        initListView();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        mShowHolidaysCalendars = b;
        Settings.getPrefs(mActivity).edit().putBoolean("show_holidays_calendars", b).apply();
        // Asks EventListWidget to refresh after the setting changes.
        ViewUtil.updateWidget(mActivity, EventListWidget.class);
        // Reloaded so the list shows the ticks as they stand now.
        mAccounts = CAccount.loadAllAccounts2(mActivity);
        initListView();
    }

    @Override
    public void onClick(View view) {
        if (!PermissionUtil.checkWritePermission(mActivity)) {
            // The click has already flipped the box; toggling it back keeps it matching the
            // calendar, which stays unchanged until permission is granted.
            if (view instanceof CompoundButton) ((CompoundButton) view).toggle();
            PermissionUtil.requestPermissions(mActivity);
            return;
        }

        if (view instanceof MaterialCheckBox) {
            MaterialCheckBox checkBox = (MaterialCheckBox) view;
            // Unboxes the Long id stored by initListView.
            long calendarID = (long) checkBox.getTag();
            boolean isChecked = checkBox.isChecked();
            ContentValues values = new ContentValues();
            // The checked state is written as "1" or "0", the same text initListView compares
            // against.
            values.put(CalendarContract.Calendars.VISIBLE, isChecked ? "1" : "0");
            CalendarReader.updateCalendar(mActivity, calendarID, values);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogUtils.applyFullScreenStyle(getContext(), this);
        mActivity = getActivity();
        mInflater = getLayoutInflater();
        // Accounts are loaded here and again when the switch is toggled; initListView groups them.
        mAccounts = CAccount.loadAllAccounts2(mActivity);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        mDialog = super.onCreateDialog(savedInstanceState);
        mDialog.setOnShowListener(dialog -> {
            // Asks for calendar write permission each time the dialog appears without it, since
            // checkbox changes are not written until it is held.
            if (!PermissionUtil.checkWritePermission(mActivity)) {
                PermissionUtil.requestPermissions(mActivity);
            }
        });
        final WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        // Uses the platform dialog animation for showing and hiding this window.
        params.windowAnimations = android.R.style.Animation_Dialog;
        return mDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cal_to_display, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Sent on every dismissal, whether or not anything changed, so listeners reload events.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("com.selrelio.EVENT_CHANGED"));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateDialog has set mDialog, which setStatusBarColor needs.
        setupUi(view);
    }
}
