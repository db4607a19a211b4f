/*
 * Checks the about screen, opened in AppPreferenceActivity through the "settings_about" extra, and
 * the rate entry of the main drawer. From the about screen, the policy entry leads to
 * PrivacyPolicyActivity showing the bundled asset page, and the share entry yields a chooser
 * around a send intent. The last row holds an AdView. Rows are addressed by fixed index, so
 * reordering the about screen breaks these lookups.
 */
package com.selrelio.hijricalendar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.preference.AdPreference;
import com.selrelio.hijricalendar.preference.AppPreferenceActivity;
import com.selrelio.hijricalendar.preference.ShareAppPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void aboutScreenOpensThePolicySharesTheAppAndShowsABanner() throws Exception {
        AppPreferenceActivity about = Robolectric.buildActivity(AppPreferenceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppPreferenceActivity.class)
                        .putExtra("settings", "settings_about")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                about.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        var screen = fragment.getPreferenceScreen();

        // Index 2 is the policy entry and index 1 the share entry, as laid out in the about
        // screen.
        Preference policy = screen.getPreference(2);
        assertEquals("Privacy policy", policy.getTitle().toString());
        policy.performClick();
        // Nothing is started for real; the recorded intent is used to build the page.
        Intent next = shadowOf(about).getNextStartedActivity();
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
        assertEquals("file:///android_asset/privacy_policy.html",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Also proves that the asset named in the URL exists and holds HTML.
        assertTrue(new String(page.getAssets().open("privacy_policy.html").readAllBytes()).contains("<html"));

        ((ShareAppPreference) screen.getPreference(1)).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The store link is followed by a newline, so it closes its own line in the shared text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + about.getPackageName() + "\n"));

        RecyclerView list = fragment.getListView();
        int adRow = screen.getPreferenceCount() - 1;
        assertTrue(screen.getPreference(adRow) instanceof AdPreference);
        // The list child index matches the preference index only while every row is laid out,
        // which the short about screen allows.
        assertTrue(((ViewGroup) list.getChildAt(adRow)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().performIdentifierAction(R.id.rate_action, 0);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link uses the fixed package name, not getPackageName().
        assertEquals("market://details?id=com.selrelio.hijricalendar", rate.getDataString());
    }
}
