/*
 * Routes widget broadcasts by their action: the previous, next and today actions move the month
 * widget's shown month through MonthWidget's static methods and then redraw that one widget, while
 * UPDATE_WIDGETS redraws every widget. A missing or unknown action does nothing.
 */
package com.selrelio.hijricalendar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrelio.hijricalendar.utils.ViewUtil;
import com.selrelio.hijricalendar.widgets.MonthWidget;

/**
 * Month widget navigation (previous, next, today) and the periodic refresh of all widgets.
 */
public class WidgetsUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.selrelio.action.MONTH_WIDGET_PREV":
                MonthWidget.prevMonth();
                break;
            case "com.selrelio.action.MONTH_WIDGET_NEXT":
                MonthWidget.nextMonth();
                break;
            case "com.selrelio.action.MONTH_WIDGET_TODAY":
                MonthWidget.currentMonth();
                break;
            // These two cases return rather than break, so the single month-widget redraw at the
            // end runs only after the three navigation cases.
            case "com.selrelio.action.UPDATE_WIDGETS":
                ViewUtil.updateAllWidgets(context);
                return;
            default:
                return;
        }
        ViewUtil.updateWidget(context, MonthWidget.class);
    }
}
