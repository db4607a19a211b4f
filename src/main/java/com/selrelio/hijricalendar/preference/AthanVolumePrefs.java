/*
 * Shows a preference row with a title, a volume seek bar and a play/stop button that previews the
 * athan sound at the chosen volume. The volume starts from the stored level and follows the seek
 * bar live on any prepared player. It is written back as a string under the preference key when
 * the user lets go of the bar. Each bind and each press of play rebuilds the MediaPlayer from the
 * custom file path, falling back to the bundled default sound, so the preview uses the current
 * path and volume.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.Utils;

public class AthanVolumePrefs extends Preference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        MediaPlayer.OnCompletionListener
{
    /**
     * Seek bar range is 0 to 100; dividing progress by 100 gives the 0.0 to 1.0 gain that
     * MediaPlayer.setVolume takes.
     */
    private final int mMax = 100;
    private final int mMin = 0;
    private final int mDefaultValue = 100;
    private MediaPlayer player;
    private Context mContext;
    private SeekBar mSeekBar;
    private Uri defUri;
    private ImageButton playButton;
    /**
     * Current gain for both channels, shared by initPlayer and onProgressChanged so a rebuilt
     * player keeps the last bar position.
     */
    private float volume;
    private String mPath;
    
    public AthanVolumePrefs(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        
        init(context);
    }
    
    private int getValue()
    {
        // The value is stored as a string, so it is parsed back here, with 100 when nothing is
        // stored.
        return Preferences.strToInt(Settings.getPrefs(mContext), getKey(), mDefaultValue);
    }
    
    private void init(Context context)
    {
        mContext = context;
        defUri = Utils.resIdToUri(context.getPackageName(), R.raw.athan_makkah_1);
        
        SharedPreferences prefs = Settings.getPrefs(context);
        // The starting gain comes from the athan_volume_level entry, e.g. a stored "75" gives
        // 0.75f.
        int v = Preferences.strToInt(prefs, "athan_volume_level", 100);
        volume = v / 100.0f;
        
        setLayoutResource(R.layout.athan_volume_prefs_layout);
    }
    
    private void initPlayer()
    {
        SharedPreferences prefs = Settings.getPrefs(mContext);
        mPath = prefs.getString("custom_athan_file_path", defUri.toString());
        // The "silent" choice would give nothing to hear, so the preview falls back to the bundled
        // default sound.
        if ("silent".equalsIgnoreCase(mPath))
        {
            mPath = defUri.toString();
        }
        try
        {
            // Releases any earlier player before replacing it, so repeated binds or plays don't
            // keep old instances alive.
            if (player != null)
            {
                player.release();
            }
            player = new MediaPlayer();
            player.setVolume(volume, volume);
            player.setOnCompletionListener(this);
            Uri uri = Uri.parse(mPath);
            player.setDataSource(mContext, uri);
            // prepare() is synchronous, so the player is ready to start when this returns.
            player.prepare();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On any failure player ends up null; onProgressChanged checks for that, and the catch
            // in onClick resets the button when start is called on it.
            if (player != null)
            {
                player.release();
                player = null;
            }
        }
    }
    
    private void initSeekBar(PreferenceViewHolder holder)
    {
        mSeekBar = (SeekBar) holder.findViewById(R.id.seek_bar);
        mSeekBar.setMax(mMax);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        // The listener is already set, so when this value differs from the bar's current progress,
        // onProgressChanged runs and makes volume match the stored value.
        int value = getValue();
        mSeekBar.setProgress(value);
    }
    
    private void initTitleText(PreferenceViewHolder holder)
    {
        TextView textView = (TextView) holder.findViewById(R.id.text1);
        CharSequence title = getTitle();
        textView.setText(title);
    }
    
    private void setValue(String value)
    {
        AthanVolumePrefs.this.getSharedPreferences().edit().putString(getKey(), value).apply();
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        initTitleText(holder);
        playButton = (ImageButton) holder.findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        
        // The player is built before the seek bar, so the bar's initial progress callback can
        // apply the stored volume to it.
        initPlayer();
        initSeekBar(holder);
    }
    
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.play_button)
        {
            ImageView iv = (ImageView) view;
            try
            {
                // The selected state doubles as the play/stop toggle: selected means playing.
                iv.setSelected(!iv.isSelected());
                if (iv.isSelected())
                {
                    // A new player is built on each play, so the current file path and the chosen
                    // volume are reread.
                    initPlayer();
                    player.start();
                    iv.setImageResource(R.drawable.ic_stop);
                }
                else
                {
                    player.stop();
                    iv.setImageResource(R.drawable.ic_play);
                }
            }
            catch (Exception e)
            {
                // Any failure, including a player left null by initPlayer, puts the button back in
                // its play state.
                e.printStackTrace();
                iv.setSelected(false);
                iv.setImageResource(R.drawable.ic_play);
            }
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Example: progress 40 gives gain 0.4f on both channels; nothing is saved until the drag
        // ends.
        float f = progress / 100.f;
        volume = f;
        if (player != null)
        {
            player.setVolume(f, f);
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        /* Save value to preferences */
        String value = String.valueOf(seekBar.getProgress());
        // Saved as a string to match how getValue reads it back.
        setValue(value);
    }
}
