/*
 * Static helpers for the app's screens and home-screen widgets: dp and sp conversion, rendering
 * drawables to bitmaps, choosing a bundled font from a preference, building gradient button
 * backgrounds, toolbar setup, sharing text, opening the event editor dialog, and banner ads that
 * are only created when the "show_ads" setting allows it. The widget helpers send update
 * broadcasts to each provider class, and updateAllWidgets staggers those broadcasts through
 * main-looper Handlers. The one shared state is sUpdateAllWidgetFinished, which drops repeated
 * full refreshes while one is still running.
 */
package com.selrelio.hijricalendar.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.dialogs.EventEditDialog;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.widgets.AppIconWidget;
import com.selrelio.hijricalendar.widgets.CountDownWidget;
import com.selrelio.hijricalendar.widgets.DateTimeWidget;
import com.selrelio.hijricalendar.widgets.DateWidget;
import com.selrelio.hijricalendar.widgets.EventListWidget;
import com.selrelio.hijricalendar.widgets.MonthWidget;
import com.selrelio.hijricalendar.widgets.PrayerTimeHorizontalWidget;
import com.selrelio.hijricalendar.widgets.PrayerTimeWidget;
import com.selrelio.hijricalendar.widgets.TodayWidget;

public abstract class ViewUtil {
    /**
     * True when no staggered refresh is pending; updateAllWidgets clears it and a task posted 25
     * seconds later sets it back.
     */
    private static boolean sUpdateAllWidgetFinished = true;
    private static final Object Lock = new Object();

    /**
     * Asks the launcher to pin a widget of the given provider class and returns its answer.
     * requestPinAppWidget exists from API level 26, and it returns false when the launcher does
     * not support pinning.
     */
    public static boolean addWidgetToHomeScreen(Context context, Class cls) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle extras = new Bundle();
        extras.putParcelable("appWidgetPreview", null);
        return appWidgetManager.requestPinAppWidget(new ComponentName(context, cls), extras, null);
    }

    public static void applyBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Returns the exact float result, while dpToPixel returns a rounded int for the same
     * conversion.
     */
    public static float dipToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPixel(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input, e.g.
        // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * The bitmap takes the drawable's intrinsic size, so a drawable reporting -1 for either
     * dimension makes createBitmap throw, which is not caught; only OutOfMemoryError is turned
     * into a null result.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The drawable paints into its bounds, so they are set to the full bitmap before
            // drawing.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError unused) {
            return null;
        }
    }

    /**
     * Converts the usable width to dp for an anchored adaptive banner, e.g. 1080 px at density
     * 2.625 gives 411 dp. From API 30 the current window bounds replace the display width, so a
     * split-screen window gets a narrower banner.
     */
    public static AdSize getAdSize2(AppCompatActivity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 30) {
            width = activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
        }
        int adWidth = (int) (width / displayMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Unlike the tinted overload below, a null drawable is not checked here and fails on
     * getIntrinsicWidth.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        if (drawable == null) {
            return null;
        }
        DrawableCompat.setTint(drawable, color);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Reads the "font_family_id" preference with a default of -1, which maps to null, meaning no
     * bundled font.
     */
    public static Typeface getDefTypeface(Context context) {
        return getDefTypeface(context, Preferences.strToInt(Preferences.getPrefs(context), "font_family_id", -1));
    }

    /**
     * Maps ids 0 to 5 to bundled font resources; any other id returns null so callers keep their
     * default typeface.
     */
    public static Typeface getDefTypeface(Context context, int fontId) {
        int fontResId;
        if (fontId == 0) {
            fontResId = R.font.almarai;
        } else if (fontId == 1) {
            fontResId = R.font.questv;
        } else if (fontId == 2) {
            fontResId = R.font.samim;
        } else if (fontId == 3) {
            fontResId = R.font.cairo;
        } else if (fontId == 4) {
            fontResId = R.font.tajawal;
        } else if (fontId != 5) {
            return null;
        } else {
            fontResId = R.font.aref_ruqaa;
        }
        return ResourcesCompat.getFont(context, fontResId);
    }

    /**
     * Same lookup as above, but with the caller's preference key and default id.
     */
    public static Typeface getDefTypeface(Context context, String str, int i) {
        return getDefTypeface(context, Preferences.strToInt(Preferences.getPrefs(context), str, i));
    }

    public static Drawable getDrawable(Context context, int i) {
        return ResourcesCompat.getDrawable(context.getResources(), i, context.getTheme());
    }

    /**
     * The gradient runs from startColor at the bottom to endColor at the top, and the radius is
     * given in dp.
     */
    public static GradientDrawable getGradientDrawable(Context context, int startColor, int endColor, float cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{startColor, endColor});
        gradientDrawable.setCornerRadius(dipToPixel(context, cornerRadius));
        return gradientDrawable;
    }

    /**
     * Both states use the same two colors, the given one and a darker one from
     * ColorUtil.toDarkColor, with the gradient direction reversed between them.
     */
    public static StateListDrawable getStateListDrawable(Context context, int color, float cornerRadius) {
        int darkColor = ColorUtil.toDarkColor(color, 0.5f);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose state set matches, so this specific state
        // must be added before the catch-all.
        stateListDrawable.addState(new int[]{16842919}, getGradientDrawable(context, color, darkColor, cornerRadius));
        // The empty state set matches every state, so this entry is the fallback.
        stateListDrawable.addState(new int[0], getGradientDrawable(context, darkColor, color, cornerRadius));
        return stateListDrawable;
    }

    /**
     * The activity's layout must contain R.id.toolbar; the home-as-up arrow is only enabled once
     * an action bar exists.
     */
    public static void initActivityToolBar(AppCompatActivity appCompatActivity) {
        Toolbar toolbar = appCompatActivity.findViewById(R.id.toolbar);
        appCompatActivity.setSupportActionBar(toolbar);
        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static boolean isLandScape(AppCompatActivity appCompatActivity) {
        return appCompatActivity.getResources().getConfiguration().orientation == 2;
    }

    /**
     * A null view is ignored; with ads turned off the view is hidden instead of loaded.
     */
    public static void loadAdView(Context context, AdView adView) {
        if (adView == null) {
            return;
        }
        if (shouldShowAds(context)) {
            adView.loadAd(new AdRequest.Builder().build());
            return;
        }
        adView.setVisibility(View.GONE);
    }

    /**
     * Builds a banner only when ads are enabled and adds it to the activity's ad_container. When
     * ads are off, adView stays null and loadAdView returns at once, so no view is created.
     */
    public static void loadBanner(AppCompatActivity appCompatActivity, int adUnitIdRes) {
        AdView adView;
        if (shouldShowAds(appCompatActivity)) {
            AdView bannerView = new AdView(appCompatActivity);
            // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT values, and gravity 1 centers the
            // banner horizontally.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
            layoutParams.gravity = 1;
            bannerView.setLayoutParams(layoutParams);
            bannerView.setAdUnitId(appCompatActivity.getString(adUnitIdRes));
            FrameLayout frameLayout = appCompatActivity.findViewById(R.id.ad_container);
            // Without a container the banner is dropped and no ad request is made.
            if (frameLayout == null) {
                return;
            }
            // The unit id and size must be set before loadAd runs in loadAdView.
            bannerView.setAdSize(getAdSize2(appCompatActivity));
            frameLayout.addView(bannerView);
            adView = bannerView;
        } else {
            adView = null;
        }
        loadAdView(appCompatActivity, adView);
    }

    /**
     * Same as the overload above, but searches for the container inside the given view, such as a
     * fragment's root, and leaves the banner's layout params unset.
     */
    public static void loadBanner(AppCompatActivity appCompatActivity, View view, int adUnitIdRes) {
        AdView adView;
        if (shouldShowAds(appCompatActivity)) {
            AdView bannerView = new AdView(appCompatActivity);
            bannerView.setAdUnitId(appCompatActivity.getString(adUnitIdRes));
            FrameLayout frameLayout = view.findViewById(R.id.ad_container);
            if (frameLayout == null) {
                return;
            }
            bannerView.setAdSize(getAdSize2(appCompatActivity));
            frameLayout.addView(bannerView);
            adView = bannerView;
        } else {
            adView = null;
        }
        loadAdView(appCompatActivity, adView);
    }

    /**
     * The context must be an AppCompatActivity or the cast throws. The dialog gets the time in
     * milliseconds and a date type of 0 for Hijri, 1 otherwise.
     */
    public static void openEventEditorActivity(Context context, long millis, boolean isHijri) {
        EventEditDialog eventEditDialog = new EventEditDialog();
        Bundle bundle = new Bundle();
        bundle.putLong("time_in_millis", millis);
        bundle.putInt(Constants.Extra_DATE_TYPE, !isHijri ? 1 : 0);
        eventEditDialog.setArguments(bundle);
        eventEditDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "EventEditDialog");
    }

    /**
     * Null or empty text falls back to the placeholder.
     */
    public static void setText(TextView textView, String str, String placeholder) {
        if (str == null || str.isEmpty()) {
            textView.setText(placeholder);
        } else {
            textView.setText(str);
        }
    }

    /**
     * Shows a chooser for a plain-text send with the app name as the subject; any exception from
     * starting it is swallowed, so nothing happens when it fails.
     */
    public static void shareText(Context context, String shareText) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.app_name));
            intent.putExtra("android.intent.extra.TEXT", shareText);
            context.startActivity(Intent.createChooser(intent, "choose one"));
        } catch (Exception unused) {
        }
    }

    /**
     * Ads are shown by default until "show_ads" is stored as false.
     */
    public static boolean shouldShowAds(Context context) {
        return Settings.getPrefs(context).getBoolean("show_ads", true);
    }

    /**
     * A null context falls back to system resources, so sp is scaled by the system display
     * metrics, e.g. 14 sp at a scaled density of 3 gives 42 px.
     */
    public static float spToPixel(Context context, float sp) {
        Resources resources;
        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    // Updates the widgets in staggered batches and ignores further requests until the whole run has passed.
    public static void updateAllWidgets(Context context) {
        // Batches run at 0, 3, 6 and 9 seconds; AppIconWidget is in the first two, so it is
        // refreshed twice. Calls made within 25 seconds of a started run are dropped, and each
        // Handler is bound to the caller's looper, so this must run on a thread that has one, such
        // as the main thread.
        if (sUpdateAllWidgetFinished) {
            sUpdateAllWidgetFinished = false;
            updateWidgetsDelayed(context, new Class[]{DateWidget.class, TodayWidget.class, AppIconWidget.class}, 0L);
            updateWidgetsDelayed(context, new Class[]{AppIconWidget.class, DateTimeWidget.class, CountDownWidget.class}, 3000L);
            updateWidgetsDelayed(context, new Class[]{EventListWidget.class, PrayerTimeWidget.class, PrayerTimeHorizontalWidget.class}, 6000L);
            updateWidgetsDelayed(context, new Class[]{MonthWidget.class}, 9000L);
            // The flag is reset well after the last batch at 9 seconds.
            new Handler().postDelayed(() -> sUpdateAllWidgetFinished = true, 25000L);
        }
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to the provider with the ids of all its placed
     * instances; if none are placed the id array is empty. A null context is ignored.
     */
    public static void updateWidget(Context context, Class cls) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetIds", AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, cls)));
        context.sendBroadcast(intent);
    }

    private static void updateWidgetsDelayed(Context context, Class[] clsArr, long delay) {
        // One runnable updates every class in the batch in order after the delay, holding the
        // context until it runs.
        new Handler().postDelayed(() -> {
            for (int i = 0; i < clsArr.length; i++) {
                updateWidget(context, clsArr[i]);
            }
        }, delay);
    }
}
