package com.selrelio.hijricalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageButton;

import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.Utils;

import java.io.IOException;

/**
 * Plays the athan, the prayer reminder, iqama and qiyam sounds chosen in the pickers, and previews
 * sounds in the athan list. A stored "silent" plays nothing. The volume is athan_volume_level
 * (0-100) on the stream chosen by athan_stream_type.
 */
public class AthanPlayer extends MediaPlayer {
    /** Athan key prefixes by prayer index; 1 (sunrise) has none, 6 (Friday) shares Dhuhr's. */
    private static final String[] ATHAN_KEYS = {"fajr", null, "duhur", "asr", "maghrib", "isha", "duhur"};

    private final SharedPreferences mPrefs;
    private ImageButton mPlayButton;
    private Uri mPreviewUri;

    public AthanPlayer(Context context) {
        mPrefs = Settings.getPrefs(context);
    }

    /** The prayer's own athan, else the custom athan, else the bundled Makkah athan. */
    public void startAthan(Context context, int prayerIndex) {
        String defaultPath = mPrefs.getString("custom_athan_file_path", resUri(context, R.raw.athan_makkah_1));
        String prefix = prayerIndex >= 0 && prayerIndex < ATHAN_KEYS.length ? ATHAN_KEYS[prayerIndex] : null;
        playStored(context, prefix == null ? defaultPath : mPrefs.getString(prefix + "_athan_file_path", defaultPath));
    }

    /** Unset, the reminder uses the default notification sound. */
    public void startPrayerReminder(Context context) {
        playStored(context, mPrefs.getString("prayer_reminder_ringtone_uri",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()));
    }

    public void startIqama(Context context) {
        playStored(context, mPrefs.getString("prayer_iqama_ringtone_uri", resUri(context, R.raw.iqama_ali_mulla)));
    }

    public void startQiyam(Context context) {
        playStored(context, mPrefs.getString("qiyam_ringtone_uri", resUri(context, R.raw.athan_makkah_1)));
    }

    /** The button that play() switches between the play and stop icons. */
    public void setPlayButton(ImageButton button) {
        if (mPlayButton != null && mPlayButton != button) {
            mPlayButton.setImageResource(R.drawable.ic_play);
        }
        mPlayButton = button;
    }

    /** Previews a sound; playing the sound that is already playing stops it instead. */
    public void play(Context context, Uri uri) {
        boolean stopOnly = isPlaying() && uri.equals(mPreviewUri);
        reset();
        mPreviewUri = null;
        mPlayButton.setImageResource(R.drawable.ic_play);
        if (stopOnly) {
            return;
        }
        ImageButton button = mPlayButton;
        setOnCompletionListener(mp -> button.setImageResource(R.drawable.ic_play));
        if (playUri(context, uri)) {
            mPreviewUri = uri;
            button.setImageResource(R.drawable.ic_stop);
        }
    }

    private void playStored(Context context, String path) {
        if (!TextUtils.isEmpty(path) && !"silent".equalsIgnoreCase(path)) {
            playUri(context, Uri.parse(path));
        }
    }

    private boolean playUri(Context context, Uri uri) {
        try {
            setAudioAttributes(Settings.getAthanAudioAttributes(context));
            float volume = Preferences.strToInt(mPrefs, "athan_volume_level", 100) / 100f;
            setVolume(volume, volume);
            setDataSource(context, uri);
            prepare();
            start();
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String resUri(Context context, int resId) {
        return Utils.resIdToUri(context.getPackageName(), resId).toString();
    }
}
