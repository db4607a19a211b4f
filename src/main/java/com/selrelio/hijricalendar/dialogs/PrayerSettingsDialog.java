/*
 * Shows a full-screen settings page for one prayer, chosen by the prayer_index argument. The page
 * has the athan sound with a preview button, a reminder before the prayer and an iqama reminder
 * after it, each reminder with a switch and a minute picker. onCreateView runs setupUi, which
 * reads the index first because every preference key depends on it. Switch changes go straight to
 * preferences in onCheckedChanged, and the athan card opens AthanPickerDialog and refreshes its
 * summary on dismissal. The play button toggles a MediaPlayer kept in mediaPlayer, which
 * stopMediaPlayer releases and onDestroy cleans up.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.NumberPickerView;
import com.selrelio.hijricalendar.databinding.PrayerSettingsDialogLayoutBinding;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;
import com.selrelio.hijricalendar.utils.PrayerScheduler;

public class PrayerSettingsDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    /**
     * Toolbar text, taken from prayers_names at prayerIndex in readArgs.
     */
    private String title;
    /**
     * Index into prayers_names; 0 and 2 to 5 map to preference keys below, while 1 maps to none.
     */
    private int prayerIndex;
    private Context mContext;
    private String[] mPrayersNames;
    private Drawable mBackIcon;
    private Toolbar mToolbar;
    /**
     * True when the system night flag is off; set in setupUi.
     */
    private boolean isLightTheme;
    /**
     * Null until the first preview and again after stopMediaPlayer releases it.
     */
    private MediaPlayer mediaPlayer;
    private PrayerSettingsDialogLayoutBinding binding;

    /**
     * Maps prayerIndex to the key holding that prayer's sound; index 1 or any unmapped index
     * leaves the empty string.
     */
    private String getAthanKey() {
        String key = "";
        switch (prayerIndex) {
            case 0:
                key = "fajr_athan_file_path";
                break;
            case 2:
                key = "duhur_athan_file_path";
                break;
            case 3:
                key = "asr_athan_file_path";
                break;
            case 4:
                key = "maghrib_athan_file_path";
                break;
            case 5:
                key = "isha_athan_file_path";
                break;
        }
        return key;
    }

    /**
     * Key for the iqama delay in minutes after the prayer; null for index 1 and any unmapped
     * index.
     */
    private String getIqamahKey(int prayerIndex) {
        switch (prayerIndex) {
            case 0:
                return "fajr_iqama_minutes";
            case 2:
                return "duhur_iqama_minutes";
            case 3:
                return "asr_iqama_minutes";
            case 4:
                return "maghrib_iqama_minutes";
            case 5:
                return "ishaa_iqama_minutes";
            default:
                return null;
        }
    }

    /**
     * Key for the reminder's minutes-before-prayer value; null for index 1 and any unmapped index.
     */
    private String getKey(int prayerIndex) {
        switch (prayerIndex) {
            case 0:
                return "minutes_before_fajr_time";
            case 2:
                return "minutes_before_duhur_time";
            case 3:
                return "minutes_before_asr_time";
            case 4:
                return "minutes_before_maghrib_time";
            case 5:
                return "minutes_before_ishaa_time";
            default:
                return null;
        }
    }


    /**
     * Per-prayer flag key for the iqama switch, read in initIqamahSwitch and written in
     * onCheckedChanged.
     */
    private String getPrayerIqamahKey() {
        switch (prayerIndex) {
            case 0:
                return "enable_iqama_for_fajr_prayer";
            case 2:
                return "enable_iqama_for_duhur_prayer";
            case 3:
                return "enable_iqama_for_asr_prayer";
            case 4:
                return "enable_iqama_for_maghrib_prayer";
            case 5:
                return "enable_iqama_for_ishaa_prayer";
            default:
                return null;
        }
    }

    /**
     * Per-prayer flag key for the reminder switch, used in the same way as getPrayerIqamahKey.
     */
    private String getPrayerReminderKey() {
        switch (prayerIndex) {
            case 0:
                return "enable_reminder_for_fajr_prayer";
            case 2:
                return "enable_reminder_for_duhur_prayer";
            case 3:
                return "enable_reminder_for_asr_prayer";
            case 4:
                return "enable_reminder_for_maghrib_prayer";
            case 5:
                return "enable_reminder_for_ishaa_prayer";
            default:
                return null;
        }
    }


    /**
     * Sets the iqama switch from PrayerScheduler's answer for this prayer and shows the picker
     * only when it is on. It then adds a picker limited to 5–60 minutes that starts at the stored
     * minutes, or 10 when none are stored.
     */
    private void initIqamahReminderMinutePicker() {

        boolean currentState = PrayerScheduler.isPrayerIqamaEnabled(mContext, prayerIndex);
        binding.iqamahSwitch.setChecked(currentState);
        int visibility = currentState ? View.VISIBLE : View.GONE;
        binding.iqamahMinutePickerLayout.setVisibility(visibility);

        String key = getIqamahKey(prayerIndex);
        int defaultValue = Settings.getPrefs(mContext).getInt(key, 10);
        NumberPickerView view = new NumberPickerView(mContext);
        view.setTitleTextSize(14f);
        view.setMinValue(5);
        view.setMaxValue(60);
        view.setDefaultValue(defaultValue);
        view.setKey(key);
        view.setTitle(getString(R.string.minutes_after_prayer));
        // 8 dp converted to pixels; at density 3.0 every side gets 24 px.
        int padding = (int) (8f * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        binding.iqamahReminderMinutePicker.addView(view);

    }

    /**
     * When the global iqama setting is off the switch is unchecked first, but the per-prayer flag,
     * true when unset, is then applied in every case; initIqamahReminderMinutePicker sets the
     * switch once more afterwards.
     */
    private void initIqamahSwitch() {

        boolean isIqamaEnabled = Settings.isPrayerIqamaEnabled(mContext);
        if (!isIqamaEnabled) {
            binding.iqamahSwitch.setChecked(false);
        }

        String key = getPrayerIqamahKey();
        boolean currentState = Settings.getPrefs(mContext).getBoolean(key, true);
        binding.iqamahSwitch.setChecked(currentState);
    }

    /**
     * Same steps as the iqama picker, using the reminder key, switch and layout; range 5–60,
     * default 10.
     */
    private void initReminderMinutePicker() {
        boolean currentState = PrayerScheduler.isPrayerReminderEnabled(mContext, prayerIndex);
        binding.reminderSwitch.setChecked(currentState);
        int visibility = currentState ? View.VISIBLE : View.GONE;
        binding.reminderMinutePickerLayout.setVisibility(visibility);

        String key = getKey(prayerIndex);
        int defaultValue = Settings.getPrefs(mContext).getInt(key, 10);
        NumberPickerView view = new NumberPickerView(mContext);
        view.setTitleTextSize(14f);
        view.setMinValue(5);
        view.setMaxValue(60);
        view.setDefaultValue(defaultValue);
        view.setKey(key);
        view.setTitle(getString(R.string.minutes_before_prayer));
        int padding = (int) (8f * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        binding.reminderMinutePicker.addView(view);
    }

    /**
     * Mirrors initIqamahSwitch for the reminder: the per-prayer flag, true when unset, is what the
     * switch is left showing.
     */
    private void initReminderSwitch() {

        boolean isReminderEnabled = Settings.isPrayerReminderEnabled(mContext);
        if (!isReminderEnabled) {
            binding.reminderSwitch.setChecked(false);
        }

        String key = getPrayerReminderKey();
        boolean currentState = Settings.getPrefs(mContext).getBoolean(key, true);
        binding.reminderSwitch.setChecked(currentState);
    }

    private void initSoundStatus() {
    }

    private void initToolbar(View root) {
        mToolbar = root.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(mBackIcon);
        mToolbar.setNavigationContentDescription(R.string.navigate_up_label);
        mToolbar.setBackgroundColor(AppTheme.colorPrimary);

        mToolbar.setNavigationOnClickListener(v -> dismiss());

        mToolbar.setTitle(title);
    }

    /**
     * Works as a toggle: a tap while playing stops and returns; otherwise the sound is resolved
     * with the same fallback as updateSummary and played.
     */
    private void playAthan() {
        // On the first tap mediaPlayer is null, so isPlaying throws; the exception is caught and
        // playback goes ahead.
        try {
            if (mediaPlayer.isPlaying()) {
                stopMediaPlayer();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Same fallback chain as the summary: per-prayer value, then custom path, then bundled
        // Makkah athan.
        String defaultValue = Settings.getPrefs(mContext)
                .getString("custom_athan_file_path", resIdToUri(R.raw.athan_makkah_1).toString());

        String key = getAthanKey();
        String athan = Settings.getPrefs(mContext).getString(key, defaultValue);
        Uri r = Uri.parse(athan);
        try {
            // MediaPlayer.create returns null when it cannot load the URI, so the next call throws
            // and the catch skips both the icon change and start.
            mediaPlayer = MediaPlayer.create(mContext, r);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player when the sound ends, which also puts the play icon back.
                    stopMediaPlayer();
                }
            });
            // The icon turns to stop before start, so the next tap reads as stop.
            binding.athanPlayButton.setImageResource(R.drawable.ic_stop);
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * With no arguments prayerIndex stays 0 and title stays null; an index outside prayers_names
     * throws here.
     */
    private void readArgs() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        prayerIndex = args.getInt("prayer_index");

        mPrayersNames = getResources().getStringArray(R.array.prayers_names);
        title = mPrayersNames[prayerIndex];
    }

    /**
     * Cuts from the last dot onward: adhan.mp3 becomes adhan, and a name without a dot is returned
     * unchanged.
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

    private void setSummary(String summary) {
        binding.athanSummary.setText(summary);
    }

    /**
     * readArgs must come first because the title and every key lookup depend on prayerIndex.
     */
    private void setupUi(View view) {
        readArgs();
        initSoundStatus();
        initReminderSwitch();
        initIqamahSwitch();

        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        isLightTheme = nightModeFlags == Configuration.UI_MODE_NIGHT_NO;
        if (isLightTheme) {
            int color = ContextCompat.getColor(mContext, R.color.gray_100);
            view.setBackgroundColor(color);
        }
        initToolbar(view);

        // Index 1 has no athan, reminder or iqama keys, so those sections are hidden.
        if (prayerIndex == 1) {
            binding.athanCard.setVisibility(View.GONE);
            binding.reminderCard.setVisibility(View.GONE);
            binding.iqamahReminder.setVisibility(View.GONE);
        }

        binding.athanCard.setOnClickListener(this);
        binding.athanPlayButton.setOnClickListener(this);

        initReminderMinutePicker();
        initIqamahReminderMinutePicker();

        // Attached only after every switch has its initial state, so those setChecked calls do not
        // reach onCheckedChanged and get written back to preferences.
        binding.reminderSwitch.setOnCheckedChangeListener(this);
        binding.iqamahSwitch.setOnCheckedChangeListener(this);
        updateSummary();
    }

    /**
     * Stops the player if it is playing, releases it, and always resets the icon to play.
     */
    private void stopMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                // Cleared so later calls see no player, since a released MediaPlayer cannot be
                // used again.
                mediaPlayer = null;
            }
        } catch (Exception ignore) {
        }
        binding.athanPlayButton.setImageResource(R.drawable.ic_play);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        SharedPreferences.Editor editor;
        String key;
        boolean State;

        // Each minute picker is shown only while its switch is on.
        int visibility = isChecked ? View.VISIBLE : View.GONE;
        if (buttonView.getId() == binding.iqamahSwitch.getId()) {
            binding.iqamahMinutePickerLayout.setVisibility(visibility);
            State = Settings.isPrayerIqamaEnabled(mContext);
            // Turning a prayer's switch on also turns on the global setting if it is off; turning
            // it off leaves the global setting as it is.
            if (isChecked && !State) {
                Settings.enablePrayerIqama(mContext);
            }
            editor = Settings.getPrefs(mContext).edit();
            key = getPrayerIqamahKey();
        } else if (buttonView.getId() == binding.reminderSwitch.getId()) {
            State = Settings.isPrayerReminderEnabled(mContext);
            if (isChecked && !State) {
                Settings.enablePrayerReminder(mContext);
            }
            binding.reminderMinutePickerLayout.setVisibility(visibility);
            editor = Settings.getPrefs(mContext).edit();
            key = getPrayerReminderKey();
        } else {
            return;
        }

        // Stores the per-prayer flag; apply updates the in-memory preferences at once and writes
        // to disk in the background.
        editor.putBoolean(key, isChecked).apply();
    }

    @Override
    public void onClick(View view) {
        // Opens the picker for this prayer's key, passed both as prefs_key and as a one-item
        // prefs_keys array, on the child fragment manager; dismissal refreshes the summary.
        if (view.getId() == binding.athanCard.getId()) {
            AthanPickerDialog dialog = new AthanPickerDialog();
            Bundle args = new Bundle();
            args.putString("prefs_key", getAthanKey());
            args.putStringArray("prefs_keys", new String[]{getAthanKey()});
            dialog.setArguments(args);
            dialog.setOnDismissListener(new AthanPickerDialog.OnDismissListener() {
                @Override
                public void onDismiss() {
                    updateSummary();
                }
            });
            dialog.show(getChildFragmentManager(), "");

            // Stops any preview still playing when the picker opens.
            stopMediaPlayer();
        } else if (view.getId() == binding.athanPlayButton.getId()) {
            playAthan();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for every later lookup, including the UI setup in onCreateView.
        mContext = getContext();

        DialogUtils.applyFullScreenStyle(mContext, this);

        mBackIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back_black_24dp);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // Tints the status bar a darker shade of the primary color the toolbar uses.
        window.setStatusBarColor(ColorUtil.toDarkerColor(AppTheme.getColorPrimary()));
        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = PrayerSettingsDialogLayoutBinding.inflate(inflater);
        setupUi(binding.getRoot());
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any preview still playing when the fragment is destroyed.
        stopMediaPlayer();
    }

    /**
     * Resolves the athan label in this order: silent, takbeer, bundled iqama, bundled Makkah
     * athan, ringtone title, last path segment; index 1 is skipped because it has no athan key.
     */
    void updateSummary() {
        if (prayerIndex == 1) {
            return;
        }
        String[] labels = mContext.getResources().getStringArray(R.array.prayer_ringtone_entry);
        /* default is the custom athan, falling back to Makkah Athan */
        String defaultValue = Settings.getPrefs(mContext)
                .getString("custom_athan_file_path", resIdToUri(R.raw.athan_makkah_1).toString());

        String path = Settings.getPrefs(mContext).getString(getAthanKey(), defaultValue);
        if ("silent".equalsIgnoreCase(path)) {
            setSummary(labels[0]);
            return;
        }
        Uri uri = Uri.parse(path);
        // Takbeer maps to the last entry of prayer_ringtone_entry, as silent maps to the first.
        if (resIdToUri(R.raw.takbeer_1).equals(uri)) {
            setSummary(labels[labels.length - 1]);
            return;
        }
        /* bundled sounds */
        if (uri.equals(resIdToUri(R.raw.iqama_ali_mulla))) {
            setSummary(mContext.getString(R.string.iqama_makkah_label));
            return;
        } else if (uri.equals(resIdToUri(R.raw.athan_makkah_1))) {
            setSummary(mContext.getString(R.string.athan_makkah));
            return;
        }
        {
            // A ringtone title beats the path; a title of Birds.ogg shows as Birds.
            Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
            if (ringtone != null) {
                String title = ringtone.getTitle(mContext);
                if (!TextUtils.isEmpty(title)) {
                    setSummary(removeFileExtension(title));
                    return;
                }
            }
        }
        // Last resort is the final path segment, so .../tones/adhan.mp3 shows adhan; if anything
        // throws, the previous summary stays.
        String uriString = "";
        try {
            uriString = uri.getLastPathSegment();
            uriString = TextUtils.isEmpty(uriString) ? "" : removeFileExtension(uriString);
            setSummary(uriString);
        } catch (Exception ignore) {
        }
    }
}
