package com.selrelio.hijricalendar.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Colors;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the calendar provider's Colors table: a colour an account offers, with its key.
 */
public class CColor {

    public int color;
    public String colorKey;

    /**
     * The colours of the account of this calendar with this COLOR_TYPE (1 = event colours), or
     * null when they cannot be read.
     */
    public static ArrayList loadColors(Context context, CAccount account, int type) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(Colors.CONTENT_URI,
                    new String[]{Colors.COLOR, Colors.COLOR_KEY},
                    Colors.ACCOUNT_NAME + "=? AND " + Colors.ACCOUNT_TYPE + "=? AND " + Colors.COLOR_TYPE + "=?",
                    new String[]{account.getAccountName(), account.getAccountType(), String.valueOf(type)},
                    null);
        } catch (SecurityException e) {
            return null;
        }
        if (cursor == null)
            return null;
        ArrayList<CColor> colors = new ArrayList<>();
        while (cursor.moveToNext()) {
            CColor c = new CColor();
            c.color = cursor.getInt(0);
            c.colorKey = cursor.getString(1);
            colors.add(c);
        }
        cursor.close();
        return colors;
    }

    public static int[] toIntArray(List colors) {
        int[] result = new int[colors.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((CColor) colors.get(i)).color;
        }
        return result;
    }
}
