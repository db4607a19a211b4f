/*
 * Shows a full-screen list of six rows: one row for all prayers, then one row per prayer, each
 * naming the sound stored for that prayer. `init` builds the row data in `onCreate`.
 * `onCreateView` inflates the layout and calls `setupUi`, which draws the rows through `initViews`
 * and `getSubtitle`. Tapping a row opens `AthanPickerDialog` with the preference keys it should
 * change; when that picker is dismissed, the rows are removed and drawn again so the labels show
 * the new choice. `mContext` is set in `onCreate` and every later step reads it.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.PrayerAthanListDialogBinding;
import com.selrelio.hijricalendar.databinding.TwoLineListItemBinding;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;

public class PrayerAthanListDialog extends DialogFragment implements View.OnClickListener {


    /**
     * One entry per row, in display order; the length 6 must match both arrays in init, which fill
     * every slot.
     */
    private final ItemCache[] mItems = new ItemCache[6];
    private Toolbar mToolbar;
    private Drawable mBackIcon;
    private Context mContext;
    private LayoutInflater mInflater;
    private PrayerAthanListDialogBinding binding;


    /**
     * Turns a prayer's stored sound into a display label; a null or empty key yields an empty
     * string.
     */
    private String getSubtitle(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }

        // Only the first and last entries of this array are read here.
        String[] labels = mContext.getResources().getStringArray(R.array.prayer_ringtone_entry);
        /* default is the custom athan, falling back to Makkah Athan */
        String defaultValue = Settings.getPrefs(mContext)
                .getString("custom_athan_file_path", resIdToUri(R.raw.athan_makkah_1).toString());

        // The per-prayer value wins; when it is absent the custom athan path is used, and when
        // that too is absent the bundled Makkah athan URI.
        String path = Settings.getPrefs(mContext).getString(key, defaultValue);
        // Checked before parsing because the stored value may be the word silent rather than a
        // URI; case is ignored.
        if ("silent".equalsIgnoreCase(path)) {
            return labels[0];
        }
        Uri uri = Uri.parse(path);
        // Bundled sounds are compared as android.resource URIs built by resIdToUri, so they match
        // only when stored in that same form.
        if (resIdToUri(R.raw.takbeer_1).equals(uri)) {
            return labels[labels.length - 1];
        }
        if (uri.equals(resIdToUri(R.raw.iqama_ali_mulla))) {
            return mContext.getString(R.string.iqama_makkah_label);
        }
        if (uri.equals(resIdToUri(R.raw.athan_makkah_1))) {
            return mContext.getString(R.string.athan_makkah);
        }

        // Any other URI is looked up as a ringtone, and its title, with the extension dropped, is
        // preferred over the raw path; a title of Birds.ogg shows as Birds.
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
        if (ringtone != null) {
            String title = ringtone.getTitle(mContext);
            if (!TextUtils.isEmpty(title)) {
                return removeFileExtension(title);
            }
        }
        // Last resort is the final path segment without its extension, so .../sounds/adhan.mp3
        // gives adhan; any exception leaves an empty string.
        String uriString = "";
        try {
            uriString = uri.getLastPathSegment();
            uriString = TextUtils.isEmpty(uriString) ? "" : removeFileExtension(uriString);
        } catch (Exception ignore) {
        }
        return uriString;
    }

    /**
     * Builds the rows from two parallel arrays; index 0 pairs the all label with a null key, which
     * later marks the row that edits every prayer at once.
     */
    private void init() {
        int[] nameResIds = new int[]{
                R.string.all,
                R.string.fajr,
                R.string.dhuhr,
                R.string.asr,
                R.string.maghrib,
                R.string.ishaa
        };
        String[] keys = new String[]{
                null,
                "fajr_athan_file_path",
                "duhur_athan_file_path",
                "asr_athan_file_path",
                "maghrib_athan_file_path",
                "isha_athan_file_path"
        };
        for (int i = 0; i < mItems.length; i++) {
            mItems[i] = new ItemCache(nameResIds[i], keys[i]);
        }
    }

    private void initToolbar(View root) {
        mToolbar = binding.toolbar;
        mToolbar.setNavigationIcon(mBackIcon);
        mToolbar.setNavigationContentDescription(R.string.navigate_up_label);
        mToolbar.setBackgroundColor(AppTheme.colorPrimary);

        mToolbar.setNavigationOnClickListener(v -> dismiss());

        mToolbar.setTitle("");
    }

    /**
     * Appends one row per item plus dividers to the container; it never clears it, so a redraw
     * must empty the container first, as the picker dismiss handler does.
     */
    private void initViews() {
        for (int i = 0; i < mItems.length; i++) {
            ItemCache item = mItems[i];

            TwoLineListItemBinding binding = TwoLineListItemBinding.inflate(mInflater);
            binding.text1.setText(mContext.getString(item.resId));
            // The key travels as the view tag so onClick can tell rows apart; the first row's tag
            // is null.
            binding.getRoot().setTag(item.key);
            binding.getRoot().setOnClickListener(this);
            // The all row has no single sound, so its subtitle line is hidden.
            binding.text2.setVisibility(item.key != null ? View.VISIBLE : View.GONE);
            binding.text2.setText(getSubtitle(item.key));
            this.binding.container.addView(binding.getRoot());

            // Dividers go only between rows, giving five for six rows.
            if (i != mItems.length - 1) { // if not last item
                View view = new View(mContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (1.0f * mContext.getResources().getDisplayMetrics().density));
                view.setLayoutParams(layoutParams);
                view.setBackgroundColor(Color.parseColor("#CCCCCC"));
                // Alpha 30 out of 255 makes the gray line faint.
                view.getBackground().setAlpha(30);
                this.binding.container.addView(view);
            }
        }
    }

    /**
     * Cuts from the last dot onward: song.v2.mp3 becomes song.v2, and a name with no dot comes
     * back unchanged.
     */
    private String removeFileExtension(String fileName) {
        if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
            try {
                return fileName.substring(0, fileName.lastIndexOf("."));
            } catch (Exception ignore) {
            }
        }
        return fileName;
    }

    private Uri resIdToUri(int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                mContext.getPackageName() + '/' + resId);
    }

    private void setupUi() {
        // Only in light mode does the root get the gray background; in night mode the layout keeps
        // its own.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int color = ContextCompat.getColor(mContext, R.color.gray_100);
            binding.getRoot().setBackgroundColor(color);
        }

        initViews();
        initToolbar(binding.getRoot());
    }

    @Override
    public void onClick(View v) {
        String key = (String) v.getTag();
        // A null tag means the all row, so the picker receives all five prayer keys; any other row
        // passes just its own key.
        String[] aKeys = key == null ? new String[]{
                "fajr_athan_file_path",
                "duhur_athan_file_path",
                "asr_athan_file_path",
                "maghrib_athan_file_path",
                "isha_athan_file_path"
        } : new String[]{key};


        // The cast requires the host context to be an AppCompatActivity, and the picker is shown
        // on that activity's fragment manager.
        AppCompatActivity activity = (AppCompatActivity) mContext;
        AthanPickerDialog dialog = new AthanPickerDialog();
        Bundle args = new Bundle();
        args.putStringArray("prefs_keys", aKeys);
        dialog.setArguments(args);
        dialog.setOnDismissListener(new AthanPickerDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears before redrawing because initViews only appends; the new subtitles are
                // read fresh from preferences.
                binding.container.removeAllViews();
                initViews();
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();

        DialogUtils.applyFullScreenStyle(mContext, this);

        mBackIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back_black_24dp);

        // The row data must exist before onCreateView runs setupUi.
        init();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // Tints the status bar a darker shade of the primary color that the toolbar uses.
        window.setStatusBarColor(ColorUtil.toDarkerColor(AppTheme.getColorPrimary()));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = PrayerAthanListDialogBinding.inflate(inflater);
        // Stored before setupUi because initViews inflates each row with it.
        mInflater = inflater;

        setupUi();
        return binding.getRoot();
    }

    /**
     * Label resource and preference key for one row; a null key marks the all row.
     */
    private static class ItemCache {
        int resId;
        String key;

        public ItemCache(int nameResId, String key) {
            this.resId = nameResId;
            this.key = key;
        }
    }
}
