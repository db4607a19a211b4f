package com.selrelio.hijricalendar.widgets;

import com.selrelio.hijricalendar.R;

/**
 * Settings screen of the date-time widget; the same screen as DateWidgetConfigure with the
 * date-time widget's layout, preference screen and widget.
 */
public class DateTimeWidgetConfigure extends DateWidgetConfigure {

    @Override
    protected int getLayoutId() {
        return R.layout.date_time_widget_config_layout;
    }

    @Override
    protected String getSettingsName() {
        return "settings_date_time_widget";
    }

    @Override
    protected Class<?> getWidgetClass() {
        return DateTimeWidget.class;
    }

    @Override
    protected int getAdUnitId() {
        return R.string.dateTimeWidgetId;
    }
}
