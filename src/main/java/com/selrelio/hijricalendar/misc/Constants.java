package com.selrelio.hijricalendar.misc;

import android.view.View;

public abstract class Constants {

    /** Bundle key of the date type: 0 Hijri, 1 Gregorian. */
    public static final String Extra_DATE_TYPE = "extra_date_type";

    /**
     * The view's resolved layout direction; before it is resolved (not yet attached), the
     * direction of its configuration's locale.
     */
    public static boolean isRightToLeft(View view) {
        int direction = view.isLayoutDirectionResolved() ? view.getLayoutDirection()
                : view.getResources().getConfiguration().getLayoutDirection();
        return direction == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isArabicLanguage(View view) {
        return "ar".equals(view.getContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
