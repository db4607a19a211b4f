/*
 * Turns a comma-separated string of calendar reminder method ids into an int array. It falls back
 * to a one-element default holding METHOD_ALERT.
 */
package com.selrelio.hijricalendar.utils;

import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.ArrayList;

public abstract class ReminderUtils {

    private static final int[] mDefAllowedReminderMethods = new int[]{
        CalendarContract.Reminders.METHOD_ALERT,
    };

    /**
     * Example: "1,0,2" gives {1, 2}, because zeros are dropped. Empty or null input gives the
     * default. Any part that is not a plain integer, such as " 1", makes the whole result the
     * default.
     */
    public static int[] parseAllowedReminderValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return mDefAllowedReminderMethods;
        }
        String[] ids = value.split(",");

        ArrayList<Integer> list = new ArrayList<>();
        try {
            for (int i = 0; i < ids.length; i++) {
                int id = Integer.parseInt(ids[i]);
                if (id != 0) {
                    list.add(id);
                }
            }
        } catch (NumberFormatException ignore) {
            return mDefAllowedReminderMethods;
        }
        return Utils.convertIntegers(list);
    }
}
