/*
 * A Paint subclass that only forwards the constructor flags.
 */
package com.selrelio.hijricalendar.graphics;

import android.graphics.Paint;

public class CPaint extends Paint {

    CPaint(int flags) {
        super(flags);
    }
}
