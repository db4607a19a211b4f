/*
 * Preference row that, when tapped, asks the launcher to pin one of the app's home-screen widgets.
 * The widget is chosen by an integer "widget" attribute read from the preference XML. Construction
 * parses that attribute, and a tap maps it to a widget class and passes the class to
 * ViewUtil.addWidgetToHomeScreen. Below Android O the row is disabled and a tap pins nothing.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.DateTimeWidget;
import com.selrelio.hijricalendar.widgets.DateWidget;
import com.selrelio.hijricalendar.widgets.EventListWidget;
import com.selrelio.hijricalendar.widgets.MonthWidget;
import com.selrelio.hijricalendar.widgets.PrayerTimeHorizontalWidget;
import com.selrelio.hijricalendar.widgets.PrayerTimeWidget;
import com.selrelio.hijricalendar.widgets.TodayWidget;

public class WidgetAddPreference extends Preference {

    private Context mContext;
    /**
     * Widget kind taken from the XML "widget" attribute, expected 0 to 6; it stays 0 when the
     * attribute is absent or attrs is null.
     */
    private int mWidgetType;


    public WidgetAddPreference(Context context) {
        super(context);
        init(context, null);
    }

    public WidgetAddPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WidgetAddPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttrs(attrs);
        mContext = context;
        // Pinning widgets needs API 26 (Android O), so on older releases the row is greyed out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setEnabled(false);
        }
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attr = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            // The name is matched ignoring case; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException while the preference is inflated.
            if (attr.equalsIgnoreCase("widget")) mWidgetType = Integer.parseInt(value);
        }
    }


    @Override
    protected void onClick() {
        super.onClick();
        // TodayWidget is the fallback for any value outside 0 to 6; for example, both 2 and 9 pin
        // TodayWidget.
        Class clz = TodayWidget.class;
        if (mWidgetType == 0) {
            clz = DateWidget.class;
        } else if (mWidgetType == 1) {
            clz = DateTimeWidget.class;
        } else if (mWidgetType == 2) {
            clz = TodayWidget.class;
        } else if (mWidgetType == 3) {
            clz = EventListWidget.class;
        } else if (mWidgetType == 4) {
            clz = PrayerTimeWidget.class;
        } else if (mWidgetType == 5) {
            clz = MonthWidget.class;
        } else if (mWidgetType == 6) {
            clz = PrayerTimeHorizontalWidget.class;
        }
        // Same API 26 bound as in init; below it a tap only runs super.onClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ViewUtil.addWidgetToHomeScreen(mContext, clz);
        }
    }

}
