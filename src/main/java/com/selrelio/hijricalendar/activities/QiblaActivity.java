/*
 * Hosts the compass fragment for the qibla direction in a fullscreen, portrait-locked screen that
 * uses the user's theme and language. In onCreate the theme and fullscreen flag are set before
 * super.onCreate. The locale is then applied, the orientation locked, the view-binding layout set,
 * and the compass fragment placed into its container before a banner loads. Language is also
 * reapplied whenever the configuration changes.
 */
package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.QiblaLayoutBinding;
import com.selrelio.hijricalendar.fragments.CompassFragment;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class QiblaActivity extends AppCompatActivity {

	private CompassFragment compassFragment;
	private QiblaLayoutBinding mBinding;

	private void changeLanguage(){
		LocaleHelper.setLocale(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeLanguage();
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		int themeId = Preferences.getThemeId(this);
		// The theme is applied before super.onCreate so the layout inflates with it.
		setTheme(themeId);

		// The fullscreen window flag is set before the content is created.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstance);
		// The locale is applied on every creation as well as on configuration changes.
		changeLanguage();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mBinding = QiblaLayoutBinding.inflate(getLayoutInflater());
		setContentView(mBinding.getRoot());

		compassFragment = new CompassFragment();
		// Using replace rather than add swaps out any fragment already in the container instead of
		// stacking a second compass over it.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, compassFragment)
				.commit();

		ViewUtil.loadBanner(QiblaActivity.this, R.string.compassUnitId);
	}
}
