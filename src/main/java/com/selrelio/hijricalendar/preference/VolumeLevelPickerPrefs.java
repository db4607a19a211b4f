/*
 * Lets the user choose the athan playback volume from 0 to 100 and the audio stream it uses. The
 * dialog offers three stream radio buttons, a slider and a play/stop preview button. init loads
 * the saved volume and stream type and sets the summary. The dialog edits the volume and
 * mAthanStreamType fields directly: OK persists them through save and refreshes the summary, while
 * Cancel reloads the stored values and drops the dialog so the next click rebuilds it. A
 * MediaPlayer preview exists only between startPlayer and stopPlayer, and stopPlayer runs on every
 * close path, dismiss included.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.textview.MaterialTextView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.Utils;

import java.util.Locale;

public class VolumeLevelPickerPrefs extends Preference implements View.OnClickListener
		, Slider.OnChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Percentage from 0 to 100, held as a float because the slider reports floats.
	 */
	private float volume;
	private Context mContext;
	private Slider mSlider;
	private MediaPlayer mMediaPlayer;
	private String mPath;
	private float mDensity;
	private ImageButton mPlayButton;
	private AlertDialog mDialog;
	private Locale timeLocale;
	private Uri defUri;
	private MaterialTextView mSummaryTextView;
	/**
	 * 0 notification, 1 media, 2 alarm; these match the radio button tags.
	 */
	private int mAthanStreamType = 0;
	private MaterialTextView mWarningTextView;

	public VolumeLevelPickerPrefs(Context context) {
		super(context);
		init(context);
	}

	public VolumeLevelPickerPrefs(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VolumeLevelPickerPrefs(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public VolumeLevelPickerPrefs(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private MaterialAlertDialogBuilder getMaterialAlertDialogBuilder(LinearLayout layout) {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
		builder.setTitle(getTitle());
		builder.setView(layout);
		builder.setPositiveButton(android.R.string.ok, (d, w) -> {
			save();
			updateSummary();
			stopPlayer();
			d.dismiss();
		});
		builder.setNegativeButton(android.R.string.cancel, (d, w) -> {
			stopPlayer();
			// Restores the fields from stored settings so discarded slider or radio changes reach
			// neither the summary nor a later dialog; nulling mDialog makes the next click rebuild
			// it from these values.
			volume = Preferences.strToInt(Settings.getPrefs(mContext), "athan_volume_level", 100);
			mAthanStreamType = Settings.getPrefs(mContext).getInt("athan_stream_type", 0);
			mDialog = null;
			d.dismiss();
		});
		return builder;
	}

	private RadioGroup getStreamTypeList() {
		RadioGroup group = new RadioGroup(mContext);
		group.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));

		// 8dp of padding around the group.
		int padding = (int) (mDensity * 8);
		group.setPadding(padding, padding, padding, padding);

		// Radio-buttons
		MaterialRadioButton rdioNotifStream = new MaterialRadioButton(mContext);
		rdioNotifStream.setText(R.string.notifications);

		MaterialRadioButton rdioMusicStream = new MaterialRadioButton(mContext);
		rdioMusicStream.setText(R.string.media);

		MaterialRadioButton rdioAlarmStream = new MaterialRadioButton(mContext);
		rdioAlarmStream.setText(R.string.alarm);

		// Warning (text view)
		mWarningTextView = new MaterialTextView(mContext);
		mWarningTextView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		mWarningTextView.setGravity(Gravity.CENTER);
		mWarningTextView.setTextColor(Color.RED);
		mWarningTextView.setText(R.string.athan_stream_type_option_warning);

		group.addView(rdioNotifStream);
		// Placed inside the group directly under the notification option it warns about.
		group.addView(mWarningTextView);
		group.addView(rdioMusicStream);
		group.addView(rdioAlarmStream);

		rdioMusicStream.setChecked(true);
		mWarningTextView.setVisibility(mAthanStreamType == 0 ? View.VISIBLE : View.GONE);

		// Tags are read back in onCheckedChanged to set mAthanStreamType.
		rdioNotifStream.setTag(0);
		rdioMusicStream.setTag(1);
		rdioAlarmStream.setTag(2);

		// These set the real state from mAthanStreamType before any listener is attached, so
		// building the list fires no onCheckedChanged, which would otherwise touch
		// mSummaryTextView before it exists.
		rdioNotifStream.setChecked(mAthanStreamType == 0);
		rdioMusicStream.setChecked(mAthanStreamType == 1);
		rdioAlarmStream.setChecked(mAthanStreamType == 2);

		rdioNotifStream.setOnCheckedChangeListener(this);
		rdioMusicStream.setOnCheckedChangeListener(this);
		rdioAlarmStream.setOnCheckedChangeListener(this);

		return group;
	}

	/**
	 * Any type other than 0 or 1 is labeled as alarm.
	 */
	private String getSummaryText() {
		String streamTypeName;
		if (mAthanStreamType == 1) {
			streamTypeName = mContext.getString(R.string.of_media_volume_level);
		} else if (mAthanStreamType == 0) {
			streamTypeName = mContext.getString(R.string.of_notification_volume_level);
		} else {
			streamTypeName = mContext.getString(R.string.of_alarm_volume_level);
		}
		// The cast truncates: volume 75.6 with type 1 gives "75%" followed by the media-volume
		// text, with digits in timeLocale.
		return String.format(timeLocale, "%d%% %s", (int) volume, streamTypeName);
	}

	private void init(Context context) {
		mContext = context;
		timeLocale = Settings.getTimeNumberLocale(context);
		mDensity = mContext.getResources().getDisplayMetrics().density;
		defUri = Utils.resIdToUri(mContext.getPackageName(), R.raw.athan_makkah_1);
		volume = Preferences.strToInt(Settings.getPrefs(context), "athan_volume_level", 100);
		mAthanStreamType = Settings.getPrefs(context).getInt("athan_stream_type", 0);
		System.out.println("init->mAthanStreamType = " + mAthanStreamType);
		updateSummary();
	}

	private void initPlayer() {
		// An unset path or "silent" falls back to the bundled athan, so the preview always has
		// audio to play.
		mPath = Settings.getPrefs(mContext).getString("custom_athan_file_path", defUri.toString());
		if ("silent".equalsIgnoreCase(mPath))
			mPath = defUri.toString();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioAttributes(Settings.getAthanAudioAttributes(mAthanStreamType));
			// Maps the percentage to MediaPlayer's 0..1 scale, e.g. 40 becomes 0.4f on both
			// channels.
			mMediaPlayer.setVolume(volume / 100.0f, volume / 100.0f);
			Uri defUri = Uri.parse(mPath);
			mMediaPlayer.setDataSource(mContext, defUri);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			if (mMediaPlayer != null)
				mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void save() {
		SharedPreferences prefs = Settings.getPrefs(mContext);
		if (prefs != null) {
			// Volume is stored as an integer string under this preference's key and the stream
			// type as an int under "athan_stream_type".
			prefs.edit().putString(getKey(), "" + (int) volume)
					.putInt("athan_stream_type", mAthanStreamType)
					.apply();
		}
	}

	private void startPlayer() {
		initPlayer();
		mPlayButton.setImageResource(mMediaPlayer != null ? R.drawable.ic_stop : R.drawable.ic_play);
	}

	/**
	 * Needs mPlayButton, so it only works once onClick has built the dialog.
	 */
	private void stopPlayer() {
		try {
			// Wrapped so a null or unprepared player does not stop the release and icon reset
			// below.
			mMediaPlayer.stop();
		} catch (Exception e) {

		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPlayButton.setImageResource(R.drawable.ic_play);
	}

	private void updateSummary() {
		setSummary(getSummaryText());
	}

	private void updateWarningText() {
		if (mWarningTextView == null)
			return;
		mWarningTextView.setVisibility(mAthanStreamType == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one radio unchecks the previous one, which also calls this with false; only the
		// newly checked button acts.
		if (isChecked) {
			mAthanStreamType = (int) buttonView.getTag();
			updateWarningText();
			// Stopping means the next preview is built with the new stream's audio attributes.
			stopPlayer();
			// update summary
			mSummaryTextView.setText(getSummaryText());
		}
	}

	@Override
	protected void onClick() {
		super.onClick();

		// Built once and reused after OK; Cancel clears it so it is rebuilt from saved values.
		if (mDialog == null) {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);

			// Stream Type
			layout.addView(getStreamTypeList());

			LinearLayout seekBarLayout = new LinearLayout(mContext);

			// Play
			mPlayButton = new ImageButton(mContext, null, androidx.appcompat.R.attr.borderlessButtonStyle);
			mPlayButton.setOnClickListener(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int) (48 * mDensity), (int) (48 * mDensity));
			mPlayButton.setLayoutParams(params);
			mPlayButton.setImageResource(R.drawable.ic_play);

			// The slider
			params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			// Weight 1 with zero width lets the slider fill the row beside the fixed-size button.
			mSlider = new Slider(getContext());
			mSlider.setValueFrom(0);
			mSlider.setValueTo(100);
			mSlider.setValue(volume);
			mSlider.addOnChangeListener(this);
			mSlider.setLabelFormatter(value -> String.format(timeLocale, "%d%%", (int) value));
			mSlider.setLayoutParams(params);

			// Summary
			mSummaryTextView = new MaterialTextView(mContext);
			mSummaryTextView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
			mSummaryTextView.setGravity(Gravity.CENTER);
			// Starts from the preference summary, which reflects the last saved values.
			mSummaryTextView.setText(getSummary());

			seekBarLayout.addView(mSlider);
			seekBarLayout.addView(mPlayButton);

			layout.addView(seekBarLayout);
			layout.addView(mSummaryTextView);

			mDialog = getMaterialAlertDialogBuilder(layout).create();
			// Covers back and outside-touch dismissal; stopPlayer copes with being called again
			// after the OK or Cancel handler already stopped the player.
			mDialog.setOnDismissListener(d -> stopPlayer());
		}
		mDialog.show();
	}

	@Override
	public void onClick(View v) {
		try {
			// Toggles: a live player means a preview is running, so stop it; otherwise start one.
			if (mMediaPlayer != null) {
				stopPlayer();
			} else
				startPlayer();
		} catch (Exception e) {

		}
	}

	@Override
	public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
		// Takes effect at once in the dialog and in any running preview, but is saved only on OK.
		volume = value;
		mSummaryTextView.setText(getSummaryText());
		if (mMediaPlayer != null) {
			float v = volume / 100.0f;
			try {
				mMediaPlayer.setVolume(v, v);
			} catch (Exception e) {

			}
		}
	}
}
