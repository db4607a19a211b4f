/*
 * Keeps a persistent low-importance notification that shows the next prayer, its time, a countdown
 * and how far the current interval between prayers has run. onCreate loads icon bitmaps, registers
 * the preference listener, creates the channel on Android O and later, may ask for a travel-mode
 * location fix, registers a TIME_TICK receiver, then posts notification 1340 and promotes the
 * service with startForeground. Every tick, and every relevant preference change, rebuilds the
 * whole notification through updateNotification, buildNotification, updateContentView and
 * getNotificationBuilder. Below Android S, one RemoteViews is filled from either a countdown
 * layout or a prayer list drawn into bitmaps, chosen by "psp_content_type". On S and later, a
 * small view and a big view are used inside a decorated style instead. The next and previous
 * prayer fields are shared state: initNextPrayer must fill them before any of the text or progress
 * helpers read them.
 */
package com.selrelio.hijricalendar.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.MainActivity;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.preference.PrayerPreferenceActivity;
import com.selrelio.hijricalendar.receivers.LocationUpdateReceiver;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.Utils;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The static isRunning flag is set in onStartCommand and cleared in onDestroy. The service reacts
 * to preference changes through onSharedPreferenceChanged.
 */
public class PrayerStatusBarService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * A new builder is made on every updateNotification. startForeground in onCreate uses the one
     * built just before it.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private BroadcastReceiver mTimeTickReceiver;
    private String mLocationName;
    private String mCityName;
    /**
     * mNextPrayerIndex and mPrevPrayerIndex index into R.array.prayers_names and into the Date
     * array from PrayerTimeHelper. Both are set only by initNextPrayer.
     */
    private int mNextPrayerIndex;
    private Date mNextPrayerDate;
    private int mPrevPrayerIndex;
    /**
     * When the next prayer is index 0, this holds the index-5 time moved back one day, so it
     * always lies before mNextPrayerDate.
     */
    private Date mPrevPrayerDate;
    private SharedPreferences mPrefs;
    private SimpleDateFormat timeFormatter;
    /**
     * This is the content view used below Android S. It is replaced with a fresh instance on each
     * rebuild.
     */
    private RemoteViews mRemoteViews;
    private Bitmap locationBitmap;
    private Bitmap gearBitmap;
    /**
     * Starts dark gray in init. initCountdownView redraws it in the body text color.
     */
    private Bitmap locationBitmap1;
    /**
     * Compared in onConfigurationChanged, so only a real day/night switch triggers a rebuild.
     */
    private boolean mIsLightMode;
    private RemoteViews mSmallContentView;
    private RemoteViews mBigContentView;
    private Locale mTimeLocale;
    private double mLatitude;
    private double mLongitude;
    /**
     * Time of the last location broadcast sent by updatePrefs. It lives only in memory, so it
     * starts at 0 whenever the service is created.
     */
    private long mLocationRequestMillis;
    public static boolean isRunning;


    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets getString and getResources resolve in the app's chosen
        // language rather than the system one.
        super.attachBaseContext(LocaleHelper.onAttach(base));

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is started, not bound.
        return null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only UI_MODE_NIGHT_NO counts as light. Night-yes and undefined both count as dark.
        boolean isLightMode = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
        // The locale is reapplied on every configuration change, but the notification is rebuilt
        // only when the light/dark state flips.
        changeLanguage();
        if (isLightMode != mIsLightMode) {
            mIsLightMode = isLightMode;
            updateNotification();
        }
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    @Override
    public void onCreate() {
        // The theme is set before super.onCreate so theme-dependent drawables and colors resolve
        // against it.
        setTheme(Preferences.getThemeId(this));
        super.onCreate();
        // Icon bitmaps are prepared first; later content building may replace the gear and
        // location icons.
        init(this);
        mTimeLocale = Settings.getTimeNumberLocale(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mIsLightMode = AppTheme.isLightMode(this);
        // mPrefs must be set before updatePrefs and updateNotification, which both read it.
        mPrefs = Settings.getPrefs(this);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        // Notification channels exist only from Android O, so older versions skip channel
        // creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        updatePrefs();
        initReceiver();
        // This builds mBuilder and posts notification 1340. It must run before startForeground,
        // which dereferences mBuilder.
        updateNotification();
        try {
            // Uses the same id, 1340, as notify in updateNotification, so every rebuild replaces
            // the foreground notification itself.
            startForeground(1340, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * If converting the vector location icon throws, it falls back to a raster drawable. The gear
     * and second location icons are tinted dark gray here as defaults.
     */
    private void init(Context context) {
        locationBitmap = null;
        try {
            locationBitmap = ViewUtil.getBitmapFromVectorDrawable(context, R.drawable.baseline_location_on_24);
        } catch (Exception e) {
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_location_on_light, context.getTheme());
            if (drawable != null)
                locationBitmap = ViewUtil.drawableToBitmap(drawable);
        }
        gearBitmap = ViewUtil.getBitmapFromVectorDrawable(this, R.drawable.ic_settings_black_24dp, Color.DKGRAY);
        locationBitmap1 = ViewUtil.getBitmapFromVectorDrawable(this, R.drawable.ic_location_on_black_24dp, Color.DKGRAY);
    }
    /**
     * Content views are built first because getNotificationBuilder attaches mRemoteViews below
     * Android S.
     */
    private void buildNotification() {
        updateContentView();
        mBuilder = getNotificationBuilder(getContentIntent());
    }

    private void updateContentView() {
        // A value of 0 selects the countdown layout; any other value selects the prayer-list
        // layout. The stored value is parsed to int with a default of 0.
        int type = Preferences.strToInt(mPrefs, "psp_content_type", 0);
        int layoutId;
        boolean useLocationLayout = type == 0;
        if (useLocationLayout) {
            layoutId = R.layout.location_update_layout;
        } else {
            layoutId = R.layout.ptsb_list_layout_2;
        }
        // A new RemoteViews is created each time, so actions from earlier builds do not pile up.
        mRemoteViews = new RemoteViews(getPackageName(), layoutId);
        // Coordinates are read before the location name because the name falls back to formatted
        // coordinates.
        updateCoordinates();
        updateLocationName();
        // On S and later, mRemoteViews is created but not filled; getNotificationBuilder uses the
        // small and big views instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (useLocationLayout)
                initCountdownView();
            else
                initPrayerTimeList();
        }
    }

    private void initCountdownView() {
        int defFontSizeSp = 12;
        float sp = getResources().getDisplayMetrics().scaledDensity;
        int bgColor, textColor;
        SharedPreferences prefs = Settings.getPrefs(this);
        // On Q and later the defaults are the theme's notification text color on a transparent (0)
        // background; earlier versions default to black on white. Stored "ptsb_body_*" values
        // override both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textColor = ContextCompat.getColor(this, R.color.notification_text_color_primary);
            bgColor = 0;
        } else {
            textColor = Color.BLACK;
            bgColor = Color.WHITE;
        }
        int colorPrimary = prefs.getInt("ptsb_body_color", bgColor);
        int colorPrimaryText = prefs.getInt("ptsb_body_text_color", textColor);

        // The preference holds a size in sp. It is applied with COMPLEX_UNIT_SP, so no density
        // scaling is done here.
        float textSize = Preferences.strToInt(prefs, "ptsb_body_text_size", defFontSizeSp);
        mRemoteViews.setInt(R.id.root, "setBackgroundColor", colorPrimary);
        mRemoteViews.setTextViewTextSize(R.id.location_text, TypedValue.COMPLEX_UNIT_SP, textSize);
        mRemoteViews.setTextViewTextSize(R.id.prayer_name_text, TypedValue.COMPLEX_UNIT_SP, textSize);
        mRemoteViews.setTextViewTextSize(R.id.prayer_time_text, TypedValue.COMPLEX_UNIT_SP, textSize);
        mRemoteViews.setTextViewTextSize(R.id.remaining_text, TypedValue.COMPLEX_UNIT_SP, textSize);
        mRemoteViews.setTextViewTextSize(R.id.percent_text, TypedValue.COMPLEX_UNIT_SP, textSize);
        mRemoteViews.setTextViewTextSize(R.id.date_text, TypedValue.COMPLEX_UNIT_SP, textSize);

        mRemoteViews.setTextColor(R.id.location_text, colorPrimaryText);
        mRemoteViews.setTextColor(R.id.prayer_name_text, colorPrimaryText);
        mRemoteViews.setTextColor(R.id.prayer_time_text, colorPrimaryText);
        mRemoteViews.setTextColor(R.id.remaining_text, colorPrimaryText);
        mRemoteViews.setTextColor(R.id.percent_text, colorPrimaryText);
        mRemoteViews.setTextColor(R.id.date_text, colorPrimaryText);

        // The icons are redrawn in the chosen text color so they match the text.
        gearBitmap = ViewUtil.getBitmapFromVectorDrawable(this, R.drawable.ic_settings_black_24dp, colorPrimaryText);
        locationBitmap1 = ViewUtil.getBitmapFromVectorDrawable(this, R.drawable.ic_location_on_black_24dp, colorPrimaryText);


        mRemoteViews.setImageViewBitmap(R.id.settings_img, gearBitmap);
        mRemoteViews.setImageViewBitmap(R.id.location_img, locationBitmap1);

        // Tapping the gear opens PrayerPreferenceActivity through getSettingsIntent.
        mRemoteViews.setOnClickPendingIntent(R.id.settings_img, getSettingsIntent());

        // This must come before the getters below, which all read mNextPrayerDate and
        // mPrevPrayerDate.
        initNextPrayer();
        // getPrayerDiffInMinutes returns the percent of the interval still remaining, so 100 minus
        // it is the percent elapsed. For example, previous 12:00, next 15:00 and now 13:30 gives
        // 50 remaining and 50 elapsed.
        int time = (int) getPrayerDiffInMinutes();
        time = 100 - time;
        final String prayerName = getNextPrayerName();
        final String prayerTimeText = getNextPrayerTimeText();
        final String formatRelativeTime = getRemainingTimeText();
        updateDateText();
        mRemoteViews.setTextViewText(R.id.prayer_name_text, prayerName);
        mRemoteViews.setTextViewText(R.id.prayer_time_text, prayerTimeText);
        mRemoteViews.setTextViewText(R.id.location_text, mLocationName);
        mRemoteViews.setTextViewText(R.id.remaining_text, formatRelativeTime);
        // Shows, for example, "50%" with digits formatted in mTimeLocale.
        mRemoteViews.setTextViewText(R.id.percent_text, String.format(mTimeLocale, "%d%s", time, "%"));
        // The bar's maximum is 100, matching the elapsed percentage.
        mRemoteViews.setProgressBar(R.id.progress_bar1, 100, time, false);


    }

    private void updateDateText() {
        final String dateStr = getDateStr();
        mRemoteViews.setTextViewText(R.id.date_text, dateStr);
    }

    private void updateCoordinates() {
        // Preferences.strToDouble parses stored strings. The given defaults apply when no
        // coordinates are stored.
        mLatitude = Preferences.strToDouble(mPrefs, "latitude", 21.3891);
        mLongitude = Preferences.strToDouble(mPrefs, "longitude", 39.8579);
    }

    /**
     * Builds the expanded view on S and later. It relies on the next and previous prayer fields
     * that initSmallView's initNextPrayer set just before it in getNotificationBuilder.
     */
    private void initBigView() {
        final boolean isArabic = "ar".equals(getString(R.string.language));
        mBigContentView = new RemoteViews(getPackageName(), R.layout.ptsb_big_content_view_layout);
        // The container is emptied before the rows are added below.
        mBigContentView.removeAllViews(R.id.prayer_time_container);

        mBigContentView.setTextViewText(R.id.city_name_text, mCityName);
        mBigContentView.setTextViewText(R.id.date_text, getDateStr());
        mBigContentView.setTextViewText(R.id.prayer_name_text, getNextPrayerName());
        mBigContentView.setTextViewText(R.id.prayer_time_text, getNextPrayerTimeText());
        mBigContentView.setTextViewText(R.id.next_prayer_duration_text, getRemainingTimeText());
        // Combines the previous prayer's name with its elapsed-time text, for example "Dhuhr 1
        // hour 20 minutes ago".
        mBigContentView.setTextViewText(R.id.prev_prayer_duration_text, getPrevPrayerName() + " " + getAgoTimeText());
        int time = (int) getPrayerDiffInMinutes();
        time = 100 - time;
        mBigContentView.setTextViewText(R.id.percent_text, String.format(mTimeLocale, "%d%s", time, "%"));
        mBigContentView.setProgressBar(R.id.progress_bar1, 100, time, false);
        // Right-to-left is used only when the language resource is exactly "ar".
        int direction = isArabic ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        mBigContentView.setInt(R.id.root, "setLayoutDirection", direction);
        final boolean use24Hour = Settings.use24Hour(this);
        final Locale locale = Settings.getTimeNumberLocale(this);
        // In 12-hour mode this list pattern has no AM/PM marker, unlike the headline time from
        // getNextPrayerTimeText.
        DateFormat formatter = new SimpleDateFormat(use24Hour ? "HH:mm" : "hh:mm", locale);
        final Date[] prayerTimes = PrayerTimeHelper.getPrayerTimes(this);
        final String[] prayerNames = getResources().getStringArray(R.array.prayers_names);
        // Index 1 is skipped, so the list has one row fewer than prayers_names. In
        // initPrayerTimeList's viewsIds, index 1 is the sunrise cell.
        for (int i = 0; i < prayerNames.length; i++) {
            if (i == 1) {
                continue;
            }
            // If the next prayer is index 1, no row in this list is shown in bold.
            boolean isNext = mNextPrayerIndex == i;
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.ptsb_prayer_list_item);
            remoteViews.setInt(R.id.layout1, "setBackgroundColor", Color.TRANSPARENT);
            if (isNext) {
                SpannableString ss1 = new SpannableString(prayerNames[i]);
                SpannableString ss2 = new SpannableString(formatter.format(prayerTimes[i]));
                // Spans the whole string with a bold StyleSpan, so the next prayer's name and time
                // stand out in the list.
                ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), 0);
                ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, ss2.length(), 0);
                remoteViews.setTextViewText(R.id.name1, ss1);
                remoteViews.setTextViewText(R.id.time1, ss2);
            } else {
                remoteViews.setTextViewText(R.id.name1, prayerNames[i]);
                remoteViews.setTextViewText(R.id.time1, formatter.format(prayerTimes[i]));
            }
            mBigContentView.addView(R.id.prayer_time_container, remoteViews);
        }


    }

    /**
     * Despite the name, this returns the percentage, truncated by integer division, of the
     * previous-to-next interval still left. Example: previous 12:00, next 15:00, now 14:00 gives
     * 3,600,000 × 100 / 10,800,000 = 33. It goes negative once the next time has passed. It
     * requires the two dates to differ, or the division throws.
     */
    private long getPrayerDiffInMinutes() {
        long diff = mNextPrayerDate.getTime() - mPrevPrayerDate.getTime();
        return (mNextPrayerDate.getTime() - System.currentTimeMillis()) * 100 / diff;
    }

    private void initNextPrayer() {
        // Uses today's times. PrayerTimeHelper yields a null next date when every time today has
        // passed.
        Date[] prayerTimes = PrayerTimeHelper.getPrayerTimes(this);
        mNextPrayerDate = PrayerTimeHelper.getNextPrayerDate(prayerTimes);
        mNextPrayerIndex = PrayerTimeHelper.getNextPrayerIndex(prayerTimes);
        // With nothing left today, the next prayer becomes index 0 of the times computed for
        // tomorrow at midnight.
        if (mNextPrayerDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // The calendar is set to tomorrow at 00:00:00; its milliseconds are not cleared.
            prayerTimes = PrayerTimeHelper.getPrayerTimesByDate(this, calendar.getTime());
            mNextPrayerDate = prayerTimes[0];
            mNextPrayerIndex = 0;
        }
        // Next index 0 means the previous prayer is index 5. For example, if the next prayer is at
        // 04:30 and index 5 in the same array is at 20:00, the previous becomes 20:00 the day
        // before.
        if (mNextPrayerIndex == 0) {
            mPrevPrayerDate = prayerTimes[5];
            // setTime changes that Date object inside the prayerTimes array in place. 86,400,000
            // ms fits in an int, so the int product does not overflow.
            mPrevPrayerDate.setTime(mPrevPrayerDate.getTime() - (1000 * 60 * 60 * 24));
            mPrevPrayerIndex = 5;
        } else {
            mPrevPrayerIndex = mNextPrayerIndex - 1;
            mPrevPrayerDate = prayerTimes[mPrevPrayerIndex];
        }
    }

    /**
     * Builds a new formatter on each call from the current 24-hour setting. In 12-hour mode,
     * turning off "ptsb_show_am_pm" drops the marker and leaves a trailing space.
     */
    private String getNextPrayerTimeText() {
        timeFormatter = null;
        if (Settings.use24Hour(this)) {
            timeFormatter = new SimpleDateFormat("HH:mm", mTimeLocale);
        } else {
            SharedPreferences prefs = Settings.getPrefs(this);
            String timeFormat = "hh:mm a";
            if (!prefs.getBoolean("ptsb_show_am_pm", true)) {
                timeFormat = "hh:mm ";
            }
            timeFormatter = new SimpleDateFormat(timeFormat, mTimeLocale);
        }
        return timeFormatter.format(mNextPrayerDate);
    }

    private String getNextPrayerName() {
        final String[] prayerNames = getResources().getStringArray(R.array.prayers_names);
        // Requires prayers_names to have more entries than mNextPrayerIndex.
        return prayerNames[mNextPrayerIndex];
    }

    private String getPrevPrayerName() {
        final String[] prayerNames = getResources().getStringArray(R.array.prayers_names);
        return prayerNames[mPrevPrayerIndex];
    }

    /**
     * Splits the absolute gap to the next prayer into days, hours, minutes and seconds. Days never
     * appear in the text. For example, 1 h 5 min 30 s ahead gives "1 hour 5 minutes" followed by
     * the "remaining" word, using the plural forms from resources.
     */
    private String getRemainingTimeText() {
        long difference = mNextPrayerDate.getTime() - System.currentTimeMillis();
        // A negative gap means the next prayer time has already passed before the next rebuild. It
        // is then worded with "ago" instead of "remaining".
        boolean isDue = difference < 0;
        if (isDue) {
            difference = difference * -1;
        }
        long days = difference / (1000 * 60 * 60 * 24);
        difference -= days * (1000 * 60 * 60 * 24);
        long hours = difference / (1000 * 60 * 60);
        difference -= hours * (1000 * 60 * 60);
        long minutes = difference / (1000 * 60);
        difference -= minutes * (1000 * 60);
        long seconds = difference / 1000;

        // Plural forms are chosen from the hour and minute counts cast to int.
        String s2 = getResources().getQuantityString(R.plurals.hour_plural, (int) hours);
        String s3 = getResources().getQuantityString(R.plurals.minute_plural, (int) minutes);
        final boolean isArabic = "ar".equals(getResources().getString(R.string.language));
        // Under one minute ahead with some seconds left, the dedicated less-than-a-minute string
        // is returned instead. A gap under one second leaves the result empty, so only the
        // "remaining" word shows.
        final boolean lessThanMinute = days == 0 && hours == 0 && minutes == 0 && seconds > 0;
        String hourStr = "";
        String minStr = "";
        if (hours != 0) {
            hourStr = String.format(mTimeLocale, "%d %s ", hours, s2);
        }
        if (minutes != 0) {
            minStr = String.format(mTimeLocale, "%d %s", minutes, s3);
        }

        String result = hourStr + minStr;
        String ago = getResources().getString(R.string.ago);
        String remaining = getResources().getString(R.string.remaining);
        if (!isDue) {
            if (lessThanMinute) {
                // The less-than-a-minute string is used only for future times. A due prayer under
                // a minute old gives an empty count before "ago".
                return getString(R.string.less_then_minute);
            } else if (!isArabic) {
                return result + " " + remaining;

            } else {
                // Arabic puts the "remaining" or "ago" word before the count instead of after it.
                return remaining + " " + result;
            }
        } else {
            if (!isArabic) {
                return result + " " + ago;
            } else {
                return ago + " " + result;
            }
        }

    }

    /**
     * Uses the same breakdown as getRemainingTimeText, but for mPrevPrayerDate. Because the
     * previous prayer is normally in the past, this usually yields, for example, "1 hour 20
     * minutes ago".
     */
    private String getAgoTimeText() {
        long difference = mPrevPrayerDate.getTime() - System.currentTimeMillis();
        boolean isDue = difference < 0;
        if (isDue) {
            difference = difference * -1;
        }
        long days = difference / (1000 * 60 * 60 * 24);
        difference -= days * (1000 * 60 * 60 * 24);
        long hours = difference / (1000 * 60 * 60);
        difference -= hours * (1000 * 60 * 60);
        long minutes = difference / (1000 * 60);
        difference -= minutes * (1000 * 60);
        long seconds = difference / 1000;

        String s2 = getResources().getQuantityString(R.plurals.hour_plural, (int) hours);
        String s3 = getResources().getQuantityString(R.plurals.minute_plural, (int) minutes);
        final boolean isArabic = "ar".equals(getResources().getString(R.string.language));
        final boolean lessThanMinute = days == 0 && hours == 0 && minutes == 0 && seconds > 0;
        String hourStr = "";
        String minStr = "";
        if (hours != 0) {
            hourStr = String.format(mTimeLocale, "%d %s ", hours, s2);
        }
        if (minutes != 0) {
            minStr = String.format(mTimeLocale, "%d %s", minutes, s3);
        }

        String result = hourStr + minStr;
        String ago = getResources().getString(R.string.ago);
        String remaining = getResources().getString(R.string.remaining);
        // Here the past case comes first, because a past previous prayer is the usual case.
        if (isDue) {
            if (!isArabic) {
                return result + " " + ago;

            } else {
                return ago + " " + result;
            }

        } else {
            if (lessThanMinute) {
                return getString(R.string.less_then_minute);
            } else if (!isArabic) {
                return result + " " + remaining;

            } else {
                return remaining + " " + result;
            }
        }
    }

    private void updateLocationName() {
        // When no city name is stored, it is replaced by the coordinates formatted by
        // Utils.coordinateToMinutes. This uses the latitude and longitude read in
        // updateCoordinates.
        mCityName = mPrefs.getString("city_name", "");
        String countryName = mPrefs.getString("country_name", "");
        if (TextUtils.isEmpty(countryName)) {

        }
        if (TextUtils.isEmpty(mCityName)) {
            // Locale.US keeps the coordinate digits Latin, whatever the app locale is.
            mCityName = Utils.coordinateToMinutes(Locale.US, mLatitude, mLongitude);
        }
        mLocationName = mCityName;
    }

    /**
     * In travel mode, asks LocationUpdateReceiver for a fix once "location_update_interval_minutes"
     * have passed since the last fix and since the last request, so a request under way is not sent twice.
     */
    private void updatePrefs() {
        long now = System.currentTimeMillis();
        // Takes the later of the last stored fix and the last in-memory request, so a request
        // still under way counts as recent.
        long last = Math.max(mPrefs.getLong("last_location_update_millis", 0), mLocationRequestMillis);
        if (!Settings.isTravelModeEnabled(this)
                || now - last < Preferences.strToInt(mPrefs, "location_update_interval_minutes", 15) * 60000L) {
            return;
        }
        // Recorded before broadcasting, so ticks inside the interval do not send the request
        // again.
        mLocationRequestMillis = now;
        sendBroadcast(new Intent(this, LocationUpdateReceiver.class).setAction("request_location_update"));
    }


    private void createNotificationChannel() {
        // This group id must match the one set on the channel and on the builder in
        // getNotificationBuilder.
        NotificationChannelGroup group = new NotificationChannelGroup("com.selrelio.group.PRAYER_STATUS_BAR", "Prayer status bar");
        mNotificationManager.createNotificationChannelGroup(group);
        final String prayerNotificationChannelId = "prayer_status_bar_channel";
        // Low importance with no sound and no badge lets the per-minute notify calls update
        // quietly.
        NotificationChannel channel = new NotificationChannel(
                prayerNotificationChannelId,
                getString(R.string.status_bar_notifications),
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setGroup("com.selrelio.group.PRAYER_STATUS_BAR");
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }
    }


    private NotificationCompat.Builder getNotificationBuilder(PendingIntent contentIntent) {
        // The channel id must equal the one created in createNotificationChannel.
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this, "prayer_status_bar_channel");
        notBuilder.setContentIntent(contentIntent)
                .setPriority(Notification.PRIORITY_LOW);
        // On O and later, the small icon changes with the Hijri day of the month; earlier versions
        // use the launcher icon.
        notBuilder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Utils.getNotificationIconResIdByDay(DateTime.create(this).getHijriDayOfMonth()) : R.mipmap.ic_launcher);

        // initSmallView runs initNextPrayer, and initBigView then reuses those fields, so the two
        // calls must stay in this order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            initSmallView();
            initBigView();
            notBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notBuilder.setCustomContentView(mSmallContentView);
            notBuilder.setCustomBigContentView(mBigContentView);
        } else {
            // Below S, the single view comes from updateContentView.
            notBuilder.setCustomContentView(mRemoteViews);
        }
        notBuilder.setGroup("com.selrelio.group.PRAYER_STATUS_BAR");
        // Hides the timestamp, because each rebuild would otherwise show a fresh time.
        notBuilder.setShowWhen(false);
        return notBuilder;
    }

    private void initSmallView() {
        // Refreshes the next and previous prayer fields before the text getters read them.
        initNextPrayer();
        final String remainingText = getRemainingTimeText();
        final String prayerName = getNextPrayerName();
        final String prayerTime = getNextPrayerTimeText();
        final String dateStr = getDateStr();
        mSmallContentView = new RemoteViews(getPackageName(), R.layout.ptsb_small_layout);
        mSmallContentView.setTextViewText(R.id.remaining_text, remainingText);
        mSmallContentView.setTextViewText(R.id.text1, prayerName);
        mSmallContentView.setTextViewText(R.id.time1, prayerTime);
        mSmallContentView.setTextViewText(R.id.date1, dateStr);
    }

    /**
     * Builds the longer header date for the list layout. In Arabic the day comes before the month
     * name; otherwise the month comes first.
     */
    private static String getHijriDate(Context context, DateTime nowDate) {
        return DateUtil.hijriFormat(context, nowDate, "ar".contains(context.getString(R.string.language)) ? " EEE, dd MMMM " : " EEE, MMMM dd ");
    }

    private String getDateStr() {
        // Gives a short Hijri date: "dd MMMM" in Arabic and "MMM dd" otherwise.
        return DateUtil.hijriFormat(this, DateTime.create(this), "ar".equals(getString(R.string.language)) ? "dd MMMM" : "MMM dd");
    }

    private PendingIntent getContentIntent() {
        // MainActivity receives the SHOW_PRAYER_TIMES action; request code 20 keeps this
        // PendingIntent apart from the settings one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.selrelio.action.SHOW_PRAYER_TIMES");
        return PendingIntent.getActivity(this, 20, intent, Utils.getPendingIntentFlags());
    }

    private PendingIntent getSettingsIntent() {
        Intent intent = new Intent(this, PrayerPreferenceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("prayer_status_bar_settings");
        // Request code 24 and the "prayer_status_bar_settings" action identify the settings
        // PendingIntent.
        return PendingIntent.getActivity(this, 24, intent, Utils.getPendingIntentFlags());
    }

    private void initReceiver() {
        // TIME_TICK arrives once a minute. Each tick first checks for a travel-mode location
        // request, then rebuilds the notification so the countdown and progress move forward.
        mTimeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updatePrefs();
                updateNotification();
            }
        };
        IntentFilter timeTickFilter = new IntentFilter();
        timeTickFilter.addAction("android.intent.action.TIME_TICK");
        // The receiver is registered in code because TIME_TICK reaches only dynamically registered
        // receivers. It is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, mTimeTickReceiver, timeTickFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void updateNotification() {
        buildNotification();
        // Posting again under id 1340 replaces the foreground notification built in onCreate.
        mNotificationManager.notify(1340, mBuilder.build());

    }

    @Override
    public void onDestroy() {
        // The flag is cleared first; the receiver and the listener are then released, mirroring
        // their registration in onCreate.
        isRunning = false;
        unregisterReceiver(mTimeTickReceiver);
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared case-insensitively. Any key not matched here, including a null key,
        // returns without rebuilding.
        if ("enable_travel_mode".equalsIgnoreCase(key)
                || "location_update_interval_minutes".equalsIgnoreCase(key)) {
            updatePrefs();
        } else if ("time_numbers_language".equalsIgnoreCase(key)) {
            boolean use24Hour = Settings.use24Hour(this);
            // mTimeLocale is what the percent text, the countdowns and the headline time use for
            // their digits.
            mTimeLocale = Settings.getTimeNumberLocale(this);
            timeFormatter = new SimpleDateFormat(use24Hour ? "HH:mm" :
                    "hh:mm a", mTimeLocale);
        } else {
            return;
        }
        updateNotification();
    }

    /**
     * Draws the header texts and the six prayer cells into bitmaps with a TextPaint that carries
     * the chosen typeface. It then sets those bitmaps on ImageViews in the list layout.
     */
    private void initPrayerTimeList() {
        RemoteViews remoteViews = mRemoteViews;
        int red = ContextCompat.getColor(this, R.color.notification_text_color_primary);
        boolean isRTL = getResources().getBoolean(R.bool.right_to_left);
        float dp = getResources().getDisplayMetrics().density;
        float sp = getResources().getDisplayMetrics().scaledDensity;

        SharedPreferences prefs = Settings.getPrefs(this);

        boolean enableCustomTheme = prefs.getBoolean("ptsb_enable_custom_theme", false);
        int textColor, bgColor;
        // On Q and later, the default text follows mIsLightMode on a transparent (0) background.
        // Earlier versions use black on white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textColor = mIsLightMode ? Color.BLACK : Color.WHITE;
            bgColor = 0;
        } else {
            textColor = Color.BLACK;
            bgColor = Color.WHITE;
        }
        @ColorInt int colorPrimary = prefs.getInt("ptsb_header_color", bgColor);
        @ColorInt int colorPrimaryText = prefs.getInt("ptsb_header_text_color", textColor);
        // Header and body sizes are stored in sp and converted to pixels; for example, 12 × a
        // scaled density of 2.0 gives 24 px.
        float textSize1 = Preferences.strToInt(prefs, "ptsb_header_text_size", 12) * sp;

        @ColorInt int colorPrimary2 = prefs.getInt("ptsb_body_color", bgColor);
        @ColorInt int colorPrimaryText2 = prefs.getInt("ptsb_body_text_color", textColor);
        float textSize2 = Preferences.strToInt(prefs, "ptsb_body_text_size", 12) * sp;

        // Without a custom theme, text colors and sizes revert to the defaults, and the stored
        // background colors are not applied.
        if (!enableCustomTheme) {
            colorPrimaryText = textColor;
            colorPrimaryText2 = textColor;
            textSize1 = 12 * sp;
            textSize2 = 12 * sp;
        }
        boolean useSunrise = prefs.getBoolean("ptsb_show_sunrise_time", false);
        if (enableCustomTheme) {
            setBackgroundColor(R.id.header_img, colorPrimary, remoteViews);
            remoteViews.setInt(R.id.root, "setBackgroundColor", colorPrimary2);
        }
        // The sunrise cell is hidden unless "ptsb_show_sunrise_time" is on.
        remoteViews.setInt(R.id.sunrise_img, "setVisibility", useSunrise ? View.VISIBLE : View.GONE);
        final String[] prayerNames = getResources().getStringArray(R.array.prayers_names);
        final DateTime nowDate = DateTime.create(this);
        boolean isFriday = nowDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        final String jumuah = getString(R.string.jumuah);
        // On Fridays, the name at index 2 in the local copy is replaced with the Jumuah string.
        if (isFriday) {
            prayerNames[2] = jumuah;
        }
        final Date[] prayerTimes = PrayerTimeHelper.getPrayerTimes(this);
        // The prayer at this index is drawn bold and gets the marker triangle in getPrayerBitmap.
        final int currentPos = PrayerTimeHelper.getNextPrayerIndex(prayerTimes);


        final boolean use24Hour = Settings.use24Hour(this);
        final Locale locale = Settings.getTimeNumberLocale(this);
        // The 12-hour pattern is "hh:mm a", or "hh:mm " with a trailing space when the marker is
        // turned off.
        DateFormat formatter = new SimpleDateFormat(use24Hour ? "HH:mm" :
                "hh:mm " + (prefs.getBoolean("ptsb_show_am_pm", true) ? "a" : ""), locale);

        int fontId = Preferences.strToInt(prefs, "font_family_id", -1);
        Typeface typeface = ViewUtil.getDefTypeface(this, "ptsb_font_id", fontId);
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(typeface);
        textPaint.setColor(colorPrimaryText);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(textSize1);
        Rect rect = new Rect();
        String text1 = mLocationName;
        String text2 = getHijriDate(this, nowDate);
        // In right-to-left layouts the location and date texts swap places, and their alignments
        // swap too. The location name then stays on the reading-start side.
        if (isRTL) {
            String temp = text1;
            text1 = text2;
            text2 = temp;
        }
        Layout.Alignment alignment1 = isRTL ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        Layout.Alignment alignment2 = isRTL ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
        // Measures text1 before bold is turned on; getStaticLayout measures each text again
        // anyway.
        textPaint.getTextBounds(text1, 0, text1.length(), rect);
        textPaint.setFakeBoldText(true);

        // A non-positive size skips the header bitmaps entirely.
        if (textSize1 > 0) {
            Canvas canvas1 = new Canvas();
            {
                StaticLayout staticLayout1 = getStaticLayout(text1, textPaint, rect, alignment1);
                // Bitmap.createBitmap throws for zero width or height, so empty layouts are
                // skipped.
                if (staticLayout1.getWidth() > 0 && staticLayout1.getHeight() > 0) {
                    Bitmap bitmap1 = Bitmap.createBitmap(staticLayout1.getWidth(), staticLayout1.getHeight(), Bitmap.Config.ARGB_8888);
                    // One canvas is reused; setBitmap retargets it to the second bitmap below.
                    canvas1.setBitmap(bitmap1);
                    staticLayout1.draw(canvas1);
                    mRemoteViews.setImageViewBitmap(R.id.locationNameImg, bitmap1);

                }

                StaticLayout staticLayout2 = getStaticLayout(text2, textPaint, rect, alignment2);
                if (staticLayout2.getWidth() > 0 && staticLayout2.getHeight() > 0) {
                    Bitmap bitmap2 = Bitmap.createBitmap(staticLayout2.getWidth(), staticLayout2.getHeight(), Bitmap.Config.ARGB_8888);
                    canvas1.setBitmap(bitmap2);
                    staticLayout2.draw(canvas1);
                    mRemoteViews.setImageViewBitmap(R.id.dateImg, bitmap2);
                }
            }
        }
        // Switches the paint to body color and size for the prayer cells.
        textPaint.setColor(colorPrimaryText2);
        textPaint.setTextSize(textSize2);

        if (textSize2 <= 0) return;
        final int[] viewsIds = {R.id.fajr_img, R.id.sunrise_img, R.id.duhur_img, R.id.asr_img, R.id.maghrib_img, R.id.isha_img};
        int index;
        // Requires prayerNames and prayerTimes to have at least six entries, in the same order as
        // viewsIds.
        for (int i = 0; i < 6; i++) {
            // The bold flag does two jobs: it bolds the text and it tells getPrayerBitmap to draw
            // the marker.
            textPaint.setFakeBoldText(currentPos == i);
            index = i;
            mRemoteViews.setImageViewBitmap(viewsIds[index], getPrayerBitmap(prayerNames[i], formatter.format(prayerTimes[i]), textPaint, rect));
        }
    }

    private static void setBackgroundColor(int id, @ColorInt int color, RemoteViews remoteViews) {
        // The image is tinted with the color through a color filter, and full alpha keeps the tint
        // opaque.
        remoteViews.setInt(id, "setColorFilter", color);
        remoteViews.setInt(id, "setImageAlpha", 255);
    }

    /**
     * Lays out the name and time on two centered lines. The bitmap is made padding taller, which
     * is 4 dp, for example 8 px at a density of 2.0.
     */
    private Bitmap getPrayerBitmap(String prayerName, String prayerTime, TextPaint textBold, Rect rect) {
        final String prayerNameAndTime = prayerName + "\n" + prayerTime;
        textBold.getTextBounds(prayerNameAndTime, 0, prayerNameAndTime.length(), rect);
        float dp = getResources().getDisplayMetrics().density;
        float padding = (4 * dp);

        StaticLayout staticLayout = getStaticLayout(prayerNameAndTime, textBold, rect, Layout.Alignment.ALIGN_CENTER);

        if (staticLayout.getWidth() > 0 && staticLayout.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(staticLayout.getWidth(), (int) (staticLayout.getHeight() + padding), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            if (textBold.isFakeBoldText()) {
                // Marker triangle under the next prayer
                dp = getResources().getDisplayMetrics().density;
                Path path = new Path();
                // The triangle's apex sits at the bottom center of the text, and its base spans 2
                // × padding along the bitmap's bottom edge. It is filled with the text paint, so
                // it shares the text color.
                path.moveTo(staticLayout.getWidth() * 0.5f, staticLayout.getHeight());
                path.lineTo(staticLayout.getWidth() * 0.5f - padding, staticLayout.getHeight() + padding);
                path.lineTo(staticLayout.getWidth() * 0.5f + padding, staticLayout.getHeight() + padding);
                path.close();
                canvas.drawPath(path, textBold);
            }
            staticLayout.draw(canvas);
            return bitmap;
        }
        // Returns null when the layout has no width or height.
        return null;
    }

    /**
     * Measures the text into rect, then lays it out at twice the measured width so it is not
     * wrapped further. For example, 60 px of bounds gives a 120 px wide layout.
     */
    private StaticLayout getStaticLayout(String prayerNameAndTime, TextPaint textBold, Rect rect, Layout.Alignment alignment) {
        textBold.getTextBounds(prayerNameAndTime, 0, prayerNameAndTime.length(), rect);
        float dp = getResources().getDisplayMetrics().density;
        StaticLayout staticLayout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            staticLayout = StaticLayout.Builder.obtain(prayerNameAndTime, 0, prayerNameAndTime.length(), textBold, rect.width() * 2).setAlignment(alignment).build();
        } else {
            // Before Android M, the constructor form is used with spacing multiplier 1, extra
            // spacing 0 and no font padding.
            staticLayout = new StaticLayout(prayerNameAndTime, textBold, rect.width() * 2, alignment, 1f, 0f, false);
        }
        return staticLayout;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;
        // START_STICKY lets the system restart the service with a null intent, hence this check.
        if (intent != null) {
            String action = intent.getAction();
            if ("request_location_update".equals(action)) {

            } else if ("notification_content_changed".equalsIgnoreCase(action)) {
                // The "notification_content_changed" action forces an immediate rebuild rather
                // than waiting for the next tick.
                updateNotification();
            }
        }
        return START_STICKY;
    }

}
