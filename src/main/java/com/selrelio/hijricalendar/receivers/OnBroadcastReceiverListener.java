/*
 * Callback that EventReceiver and MultiActionReceiver forward each received broadcast to.
 */
package com.selrelio.hijricalendar.receivers;

import android.content.Context;
import android.content.Intent;

public interface OnBroadcastReceiverListener {
    void onReceive(Context context, Intent intent);
}
