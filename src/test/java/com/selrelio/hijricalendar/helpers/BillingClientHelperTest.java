/*
 * Robolectric tests of the ad banner in the main screen's ad container. While the "show_ads"
 * preference is true the container holds one AdView, and once it is false the container is empty.
 * Tapping the remove-ads menu action with no purchase changes neither the preference nor the
 * banner. Both tests build MainActivity through start(), which drains the main looper so work
 * posted during setup has run before any view is read.
 */
package com.selrelio.hijricalendar.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.misc.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingClientHelperTest {

    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void removeAdsWithoutAPurchaseKeepsTheBanner() {
        MainActivity a = start();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.remove_ads_action, 0);
        // The menu action may post its work to the main looper, so idling runs it before the
        // preference and the container are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The default of true means this passes whether the key is absent or stored as true.
        assertTrue(Settings.getPrefs(a).getBoolean("show_ads", true));
        ViewGroup ads = a.findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void noBannerOnceAdsAreOff() {
        // Set by the test itself: nothing in the app marks the purchase as paid here.
        Settings.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("show_ads", false).commit();
        // The preference must be written before start(), because the container is read straight
        // after the activity is built.
        assertEquals(0, ((ViewGroup) start().findViewById(R.id.ad_container)).getChildCount());
    }
}
