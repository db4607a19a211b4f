package com.selrelio.hijricalendar.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.database.OnlineDatabaseHelper;
import com.selrelio.hijricalendar.misc.PreferenceKey;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.receivers.ReminderReceiver;

import java.util.List;
import java.util.Objects;

/**
 * Restores the signed-in user's online backup (users/<uid>/backups). Firebase delivers the data on
 * the main thread, so each callback runs there.
 */
public abstract class BackupUtils {

    public interface Callback {
        void onDone();
    }

    /**
     * Merges the backed-up reminders into calendar.db, as the file restore does: a reminder whose
     * title, rule and start time match a stored one is skipped. The alarms are then rescheduled.
     */
    public static void restoreReminders(Activity activity, Callback callback) {
        OnlineDatabaseHelper.getReminders2(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                DatabaseHandler handler = new DatabaseHandler(activity);
                List<CEvent> stored = handler.getEvents();
                for (CEvent event : (List<CEvent>) OnlineDatabaseHelper.getReminderList(snapshot)) {
                    if (!contains(stored, event)) {
                        handler.insert(event);
                    }
                }
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.selrelio.EVENT_CHANGED"));
                Intent schedule = new Intent(activity, ReminderReceiver.class);
                schedule.setAction("com.selrelio.action.ACTION_SCHEDULE_ALARM");
                activity.sendBroadcast(schedule);
                callback.onDone();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onDone();
            }
        });
    }

    /**
     * Writes back every backed-up key of PreferenceKey.getKeysToBackup(). Firebase returns whole
     * numbers as Long, so a number that fits an int is stored as an int (colours, stream type) and
     * only larger ones (last_backup_millis) as a long.
     */
    public static void restoreSettings(Activity activity, Callback callback) {
        OnlineDatabaseHelper.getSettings(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<String> keys = PreferenceKey.getKeysToBackup();
                SharedPreferences.Editor editor = Settings.getPrefs(activity).edit();
                for (DataSnapshot child : snapshot.getChildren()) {
                    String key = child.getKey();
                    Object value = child.getValue();
                    if (!keys.contains(key)) {
                        continue;
                    }
                    if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Long) {
                        long number = (Long) value;
                        if (number == (int) number) {
                            editor.putInt(key, (int) number);
                        } else {
                            editor.putLong(key, number);
                        }
                    }
                }
                editor.apply();
                callback.onDone();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onDone();
            }
        });
    }

    private static boolean contains(List<CEvent> events, CEvent event) {
        for (CEvent stored : events) {
            if (Objects.equals(stored.getTitle(), event.getTitle()) && Objects.equals(stored.getRRule(), event.getRRule())
                    && stored.getStartTime() == event.getStartTime()) {
                return true;
            }
        }
        return false;
    }
}
