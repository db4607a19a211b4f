/*
 * Shows the privacy policy from an HTML file bundled in the app's assets, inside a WebView. The
 * page uses the user's chosen theme and language. attachBaseContext wraps the base context through
 * LocaleHelper, and the locale is applied again on every configuration change. The theme is set
 * before super.onCreate so that the inflated views pick it up.
 */
package com.selrelio.hijricalendar.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private void changeLanguage() {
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
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate for the chosen theme to apply to the layout.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy_layout);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        setTitle(R.string.privacy_policy);

        WebView webView = findViewById(R.id.web_view);
        // Returning true consumes long presses, so the WebView's default long-press handling, such
        // as text selection, does not start.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Loads from the APK's assets folder, so no network is needed.
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }
}
