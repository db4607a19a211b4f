/*
 * Arms the alarms for the next prayer only. schedule asks PrayerTimeHelper for the next prayer
 * time, falling back to tomorrow's first time when none is left today. It then sets a prayer-time
 * broadcast to AthanReceiver and, depending on settings, qiyam, iqama, reminder and silent-mode
 * broadcasts around it. Each alarm is a PendingIntent whose request code is the prayer index and
 * whose action names its kind, so different kinds for one prayer do not replace each other. When
 * the weekday value is 6 and the index is 2, iqama, reminder and silent mode read their settings
 * under index 6 and use request code 6 instead.
 */
package com.selrelio.hijricalendar.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;
import com.selrelio.hijricalendar.receivers.AthanReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class PrayerScheduler {

    /**
     * Used for the iqama alarm. Its time_in_millis is the iqama instant, not the prayer time, and
     * prayer_index is already 6 on jummah.
     */
    private static Intent getIqamaIntent(Context context, int prayerIndex, long iqamaTimeInMillis) {
        Intent intent = new Intent(context, AthanReceiver.class);
        intent.setAction("com.selrelio.Action.PRAYER_IQAMA_TIME");
        intent.putExtra("prayer_index", prayerIndex);
        intent.putExtra("time_in_millis", iqamaTimeInMillis);
        return intent;
    }

    // type 0: minutes before the prayer (reminder), otherwise: iqama minutes
    private static String getKey(int prayerIndex, int type) {
        // Maps indices 0 and 2-6 to their preference key; type 0 picks the reminder key and any
        // other type picks the iqama key. Index 1 and out-of-range values return null, and
        // schedule never calls the iqama or reminder steps with index 1.
        switch (prayerIndex) {
            case 0: // fajr
                return type == 0
                    ? "minutes_before_fajr_time" : "fajr_iqama_minutes";
            case 2: // duhur
                return type == 0
                    ? "minutes_before_duhur_time" : "duhur_iqama_minutes";
            case 3: // asr
                return type == 0
                    ? "minutes_before_asr_time" : "asr_iqama_minutes";
            case 4: // maghrib
                return type == 0
                    ? "minutes_before_maghrib_time" : "maghrib_iqama_minutes";
            case 5: // isha
                return type == 0
                    ? "minutes_before_ishaa_time" : "ishaa_iqama_minutes";
            case 6: // jummah
                return type == 0
                    ? "minutes_before_jummah_time" : "jummah_iqama_minutes";
        }
        return null;
    }

    /**
     * Unlike the other two intents, this one carries both the reminder instant and the actual
     * prayer time, so the receiver gets both.
     */
    private static Intent getPrayerReminderIntent(Context context, Date prayerDate, int prayerIndex,
                                                  long reminderTimeInMillis) {
        Intent intent = new Intent(context, AthanReceiver.class);
        intent.setAction("com.selrelio.Action.PRAYER_REMINDER_TIME");
        intent.putExtra("prayer_index", prayerIndex);
        intent.putExtra("time_in_millis", reminderTimeInMillis);
        intent.putExtra("prayer_time_in_millis", prayerDate.getTime());
        return intent;
    }

    /**
     * Here time_in_millis is the prayer time itself, matching the instant passed to setAlarm.
     */
    private static Intent getPrayerTimeIntent(Context context, Date prayerDate, int prayerIndex) {
        Intent intent = new Intent(context, AthanReceiver.class);
        intent.setAction("com.selrelio.Action.PRAYER_TIME");
        intent.putExtra("prayer_index", prayerIndex);
        intent.putExtra("time_in_millis", prayerDate.getTime());
        return intent;
    }

    /**
     * These keys hold the number of minutes after the prayer at which silent mode starts. Index 1
     * and unknown values return null, which scheduleSilentModeTime treats as nothing to schedule.
     */
    private static String getSilentModeKey(int prayerIndex) {
        switch (prayerIndex) {
            case 0:
                return "fajr_silent_after_athan";
            case 2:
                return "duhur_silent_after_athan";
            case 3:
                return "asr_silent_after_athan";
            case 4:
                return "maghrib_silent_after_athan";
            case 5:
                return "ishaa_silent_after_athan";
            case 6:
                return "jummah_silent_after_athan";
        }
        return null;
    }

    /**
     * The weekday comes from the prayer's own date rather than from today. A fallback to
     * tomorrow's times is therefore judged by tomorrow's weekday. Only index 2 on weekday value 6
     * counts, and callers then switch to index 6.
     */
    private static boolean isJummahPrayer(Date prayerDate, int prayerIndex) {
        DateTime calendar = new DateTime();
        calendar.setTime(prayerDate);
        return calendar.get(DateTime.DAY_OF_WEEK) == 6 && prayerIndex == 2;
    }

    /**
     * Both the global iqama switch and the per-prayer switch must be on; the per-prayer switch
     * defaults to true when unset. An index with no key, such as 1, depends on the global switch
     * alone.
     */
    public static boolean isPrayerIqamaEnabled(Context context, int prayerIndex) {
        String prefKey = null;
        switch (prayerIndex) {
            case 0:
                prefKey = "enable_iqama_for_fajr_prayer";
                break;
            case 2:
                prefKey = "enable_iqama_for_duhur_prayer";
                break;
            case 3:
                prefKey = "enable_iqama_for_asr_prayer";
                break;
            case 4:
                prefKey = "enable_iqama_for_maghrib_prayer";
                break;
            case 5:
                prefKey = "enable_iqama_for_ishaa_prayer";
                break;
            case 6:
                prefKey = "enable_iqama_for_jummah_prayer";
                break;
        }
        boolean isLocationEnabled = Settings.isPrayerIqamaEnabled(context);
        boolean isEnabled = prefKey == null || Settings.getPrefs(context).getBoolean(prefKey, true);
        return isLocationEnabled && isEnabled;
    }

    /**
     * Same rule as the iqama check: the global reminder switch and the per-prayer switch (default
     * true) must both be on, and an index without a key falls back to the global switch.
     */
    public static boolean isPrayerReminderEnabled(Context context, int prayerIndex) {
        String prefKey = null;
        switch (prayerIndex) {
            case 0:
                prefKey = "enable_reminder_for_fajr_prayer";
                break;
            case 2:
                prefKey = "enable_reminder_for_duhur_prayer";
                break;
            case 3:
                prefKey = "enable_reminder_for_asr_prayer";
                break;
            case 4:
                prefKey = "enable_reminder_for_maghrib_prayer";
                break;
            case 5:
                prefKey = "enable_reminder_for_ishaa_prayer";
                break;
            case 6:
                prefKey = "enable_reminder_for_jummah_prayer";
                break;
        }
        boolean isLocationEnabled = Settings.isPrayerReminderEnabled(context);
        boolean isEnabled = prefKey == null || Settings.getPrefs(context).getBoolean(prefKey, true);
        return isLocationEnabled && isEnabled;
    }

    /**
     * Unlike the two checks above, an unknown index gives false here. The global silent-mode
     * switch is not read here; schedule checks it separately.
     */
    private static boolean isSilentModeEnabledForPrayer(Context context, int prayerIndex) {
        SharedPreferences preferences = Settings.getPrefs(context);
        switch (prayerIndex) {
            case 0:
                return preferences.getBoolean("enable_silent_mode_for_fajr_prayer", true);
            case 2:
                return preferences.getBoolean("enable_silent_mode_for_duhur_prayer", true);
            case 3:
                return preferences.getBoolean("enable_silent_mode_for_asr_prayer", true);
            case 4:
                return preferences.getBoolean("enable_silent_mode_for_maghrib_prayer", true);
            case 5:
                return preferences.getBoolean("enable_silent_mode_for_ishaa_prayer", true);
            case 6:
                return preferences.getBoolean("enable_silent_mode_for_jummah_prayer", true);
        }
        return false;
    }

    public static void schedule(Context context) {
        // With prayer alerts off, nothing is armed, and alarms set by earlier calls are left
        // untouched here.
        if (!Settings.isPrayerAlertEnabled(context)) {
            return;
        }
        int nextPrayerIndex;
        Date[] prayerTimes = PrayerTimeHelper.getPrayerTimes(context);
        Date nextPrayerTime = PrayerTimeHelper.getNextPrayerDate(prayerTimes);
        // no more prayer for today, just reschedule for tomorrow
        if (nextPrayerTime == null) {
            // Tomorrow's array replaces today's, so prayerTimes[4] and prayerTimes[0] used for
            // qiyam below also come from tomorrow.
            DateTime calendar = new DateTime();
            calendar.add(Calendar.DATE, 1);
            prayerTimes = PrayerTimeHelper.getPrayerTimesByDate(context, calendar.getTime());
            nextPrayerTime = prayerTimes[0];
            nextPrayerIndex = 0;
        } else {
            nextPrayerIndex = PrayerTimeHelper.getNextPrayerIndex(prayerTimes);
        }
        // The prayer-time alarm is set for every index, including 1; only the extra alarms below
        // are filtered.
        schedulePrayerTime(context, nextPrayerTime, nextPrayerIndex);
        // Index 4 is maghrib in this array. scheduleQiyam moves it back one day to get the evening
        // that precedes this fajr.
        if (nextPrayerIndex == 0) {
            // if the next prayer is fajr, then we should schedule qiyam time for the night
            scheduleQiyam(context, prayerTimes[4], prayerTimes[0]);
        }
        // Index 1 has no iqama or reminder keys, so both are skipped for it.
        if (nextPrayerIndex != 1) {
            scheduleIqama(context, nextPrayerTime, nextPrayerIndex);
            schedulePrayerReminder(context, nextPrayerTime, nextPrayerIndex);
        }
        // The per-prayer silent switch is looked up with 6 on jummah, matching the key that
        // scheduleSilentModeTime will read.
        if (Settings.isPrayerSilentModeEnabled(context)
            && isSilentModeEnabledForPrayer(context, isJummahPrayer(nextPrayerTime, nextPrayerIndex) ? 6 : nextPrayerIndex)
            && nextPrayerIndex != 1) {
            scheduleSilentModeTime(context, nextPrayerTime, nextPrayerIndex);
        }
    }

    private static void scheduleIqama(Context context, Date prayerDate, int prayerIndex) {
        SharedPreferences preferences = Settings.getPrefs(context);
        // On jummah the enable switch, minutes and request code all come from index 6.
        if (!isPrayerIqamaEnabled(context, isJummahPrayer(prayerDate, prayerIndex) ? 6 : prayerIndex)) {
            return;
        }

        // check if today jummah
        if (isJummahPrayer(prayerDate, prayerIndex)) {
            prayerIndex = 6;
        }

        // The stored value is a number of minutes after the prayer, defaulting to 10. Example: a
        // 12:00 prayer with 15 stored gives 12:15. The 60L factor keeps the multiplication in long
        // arithmetic.
        int iqamaMinutes = preferences.getInt(getKey(prayerIndex, 1), 10);
        long iqamaTimeInMillis = prayerDate.getTime() + (iqamaMinutes * 60L * 1000L);
        long now = System.currentTimeMillis();
        // no more iqama time, ignore
        if (iqamaTimeInMillis < now) {
            return;
        }
        // Prayer-time, reminder and silent alarms share this request code. Their PendingIntents
        // stay distinct because each intent has a different action.
        long iqamaReqCode = prayerIndex;
        Intent intent = getIqamaIntent(context, prayerIndex, iqamaTimeInMillis);
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) iqamaReqCode, intent,
            Utils.getPendingIntentFlags());
        setAlarm(context, iqamaTimeInMillis, pi);
    }

    /**
     * Request code 0 is shared with fajr's alarms, but the dismiss action keeps this PendingIntent
     * separate from them. The alarm style follows the same preference that setAlarm reads.
     */
    public static void scheduleNotificationDismiss(Context context, long time) {
        Intent intent = new Intent(context, AthanReceiver.class);
        intent.setAction("com.selrelio.action.ACTION_ATHAN_DISMISS");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, Utils.getPendingIntentFlags());
        boolean hideSystemNotificationIndicator = Settings.getPrefs(context)
            .getBoolean("reminder_hide_alarm_icon", false);
        if (hideSystemNotificationIndicator) {
            Utils.setAlarm(context, pi, time);
        } else {
            Utils.setAlarmClock(context, pi, time);
        }
    }

    private static void schedulePrayerReminder(Context context, Date prayerDate, int prayerIndex) {
        SharedPreferences preferences = Settings.getPrefs(context);
        // Same pattern as scheduleIqama: the enable switch is checked under the jummah-adjusted
        // index before prayerIndex changes.
        if (!isPrayerReminderEnabled(context, isJummahPrayer(prayerDate, prayerIndex) ? 6 : prayerIndex)) {
            return;
        }

        // check if today jummah
        if (isJummahPrayer(prayerDate, prayerIndex)) {
            prayerIndex = 6;
        }

        int reminderMinutes = preferences.getInt(getKey(prayerIndex, 0), 10);
        // The reminder is subtracted from the prayer time. Example: a 12:00 prayer with the
        // default 10 minutes gives 11:50. If it is already 11:55, the reminder is skipped even
        // though the prayer is still ahead.
        long reminderTimeInMillis = prayerDate.getTime() - (reminderMinutes * 60L * 1000L);
        long now = System.currentTimeMillis();
        // no more reminder time, ignore
        if (reminderTimeInMillis < now) {
            return;
        }
        long reminderReqCode = prayerIndex;
        Intent intent = getPrayerReminderIntent(context, prayerDate, prayerIndex, reminderTimeInMillis);
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) reminderReqCode, intent,
            Utils.getPendingIntentFlags());
        setAlarm(context, reminderTimeInMillis, pi);
    }

    private static void schedulePrayerTime(Context context, Date prayerDate, int prayerIndex) {
        // There is no past-time check here; schedule only passes an upcoming time or tomorrow's
        // first time.
        long prayerRequestCode = prayerIndex;
        Intent intent = getPrayerTimeIntent(context, prayerDate, prayerIndex);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) prayerRequestCode, intent,
            Utils.getPendingIntentFlags());
        setAlarm(context, prayerDate.getTime(), pendingIntent);
    }

    private static void scheduleQiyam(Context context, Date maghribTime, Date fajrTime) {
        SharedPreferences preferences = Settings.getPrefs(context);
        // Qiyam is off unless this preference has been set to true.
        boolean enableQiyamReminder = preferences.getBoolean("enable_qiyam_reminder", false);
        if (!enableQiyamReminder) {
            return;
        }
        long now = System.currentTimeMillis();
        // The adjustment is stored as text. A value that is not an integer throws
        // NumberFormatException out through schedule.
        int adjustQiyamMinutes = Integer.parseInt(
            Settings.getPrefs(context).getString("adjust_qiyam_time", "0"));

        // Steps to get the qiyam time:
        // 1- Get last maghrib
        // 2- Get night time in milli (until fajr)
        // 3- night time in milli * 2 / 3  + last maghrib
        // 4- adjust the final time (optional, default 0)
        // 5- if the final time is passed, do nothing

        DateTime calendar = new DateTime();
        calendar.setTimeInMillis(maghribTime.getTime());
        // Example: a maghrib of 18:00 moved back a day, with fajr at 04:30, gives a night of 10.5
        // h (37,800,000 ms). A third of that is 12,600,000 ms and two thirds is 25,200,000 ms (7
        // h), so the unadjusted qiyam time is 01:00.
        calendar.add(DateTime.DATE, -1);

        long nightTimeInMilli = fajrTime.getTime() - calendar.getTimeInMillis();
        // calculate 2/3 of the night
        long twoThirdOfNightTime = (nightTimeInMilli / 3) * 2;
        calendar.setTimeInMillis(calendar.getTimeInMillis() + twoThirdOfNightTime);

        // now add the qiyam minutes adjustment
        calendar.add(DateTime.MINUTE, adjustQiyamMinutes);

        // final adjust
        calendar.set(DateTime.SECOND, 0);
        // Zeroing seconds and milliseconds puts the trigger on a whole minute, at or before the
        // computed instant.
        calendar.set(DateTime.MILLISECOND, 0);
        if (now > calendar.getTimeInMillis()) {
            // this means that qiyam time has passed, possible because fajr is
            // close.. do nothing
            return;
        }
        Intent intent = new Intent(context, AthanReceiver.class);
        intent.setAction("com.selrelio.Action.QIYAM_TIME");
        intent.putExtra("time_in_millis", calendar.getTimeInMillis());

        // The fixed request code 7 lies outside the prayer indices 0-6.
        PendingIntent pi = PendingIntent.getBroadcast(context, 7, intent, Utils.getPendingIntentFlags());
        setAlarm(context, calendar.getTimeInMillis(), pi);
    }

    private static void scheduleSilentModeTime(Context context, Date prayerTime, int prayerIndex) {
        SharedPreferences preferences = Settings.getPrefs(context);
        // check if today jummah
        if (isJummahPrayer(prayerTime, prayerIndex)) {
            // The key and request code both switch to index 6 on jummah, as in the iqama and
            // reminder steps.
            prayerIndex = 6;
        }
        String key = getSilentModeKey(prayerIndex);
        // An empty result can only come from index 1 or an unknown index, and it means there is no
        // silent mode to arm.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        int silentAfterMinutes = preferences.getInt(key, 5);
        // The delay is counted after the prayer, defaulting to 5 minutes. Example: a 12:00 prayer
        // gives 12:05.
        long silentTimeInMillis = prayerTime.getTime() + TimeUnit.MINUTES.toMillis(silentAfterMinutes);
        long now = System.currentTimeMillis();
        // the silent mode time has passed, just return...
        if (silentTimeInMillis < now) {
            return;
        }
        long silentReqCode = prayerIndex;
        Intent i = new Intent(context, AthanReceiver.class);
        i.setAction("com.selrelio.action.ENABLE_SILENT_MODE");
        i.putExtra("prayer_index", prayerIndex);
        i.putExtra("time_in_millis", silentTimeInMillis);

        PendingIntent pi = PendingIntent.getBroadcast(context, (int) silentReqCode, i, Utils.getPendingIntentFlags());
        setAlarm(context, silentTimeInMillis, pi);
    }

    /**
     * Every alarm in this class goes through here. The reminder_hide_alarm_icon preference picks
     * Utils.setAlarm when true and Utils.setAlarmClock when false, which is the default.
     */
    private static void setAlarm(Context context, long triggerTime, PendingIntent pi) {
        boolean hideSystemNotificationIndicator = Settings.getPrefs(context)
            .getBoolean("reminder_hide_alarm_icon", false);
        if (hideSystemNotificationIndicator) {
            Utils.setAlarm(context, pi, triggerTime);
        } else {
            Utils.setAlarmClock(context, pi, triggerTime);
        }
    }
}
