/*
 * Preference row that opens the settings screen for one of the app's widgets. The widget is chosen
 * by the integer "widget" attribute in the preference XML. Construction parses the attribute, and
 * a tap maps it to a component class and starts that class with the action "settings". No Android
 * version check is made here, so the row stays enabled on every release.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.widgets.DateTimeWidgetConfigure;
import com.selrelio.hijricalendar.widgets.DateWidget;
import com.selrelio.hijricalendar.widgets.DateWidgetConfigure;
import com.selrelio.hijricalendar.widgets.EventWidgetConfigure;
import com.selrelio.hijricalendar.widgets.MonthWidgetConfigure;
import com.selrelio.hijricalendar.widgets.PrayerTimeHorizontalWidgetConfigure;
import com.selrelio.hijricalendar.widgets.PrayerTimeWidgetConfigure;

public class WidgetPreference extends Preference {

    private Context mContext;
    /**
     * Expected 0 to 6 from the XML attribute; it stays 0 when the attribute is absent, which opens
     * DateWidgetConfigure.
     */
    private int mWidgetType;


    public WidgetPreference(Context context) {
        super(context);
        init(context, null);
    }

    public WidgetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WidgetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttrs(attrs);
        mContext = context;
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs == null) return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attr = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            // The attribute name is compared ignoring case; a non-numeric value throws
            // NumberFormatException while the preference is inflated.
            if (attr.equalsIgnoreCase("widget")) mWidgetType = Integer.parseInt(value);
        }
    }


    @Override
    protected void onClick() {
        super.onClick();
        Class clz;
        switch (mWidgetType) {
            case 0:
                clz = DateWidgetConfigure.class;
                break;
            case 1:
                clz = DateTimeWidgetConfigure.class;
                break;
            // Type 2 and any value outside 0 to 6 both resolve to DateWidget rather than to a
            // Configure class.
            case 2:
                clz = DateWidget.class;
                break;
            case 3:
                clz = EventWidgetConfigure.class;
                break;
            case 4:
                clz = PrayerTimeWidgetConfigure.class;
                break;
            case 5:
                clz = MonthWidgetConfigure.class;
                break;
            case 6:
                clz = PrayerTimeHorizontalWidgetConfigure.class;
                break;
            default:
                clz = DateWidget.class;
        }
        // The "settings" action is the only extra information in the intent; the widget type is
        // expressed only by which class is chosen, and startActivity runs on the context given at
        // construction.
        Intent intent = new Intent(mContext, clz);
        intent.setAction("settings");
        mContext.startActivity(intent);

    }

}
