/*
 * Runtime receiver for the app's own broadcasts. It is built with a Context, and addActions then
 * registers it, not exported, for the given actions, so other apps cannot send to it. Each
 * broadcast is passed to the listener if one is set.
 */
package com.selrelio.hijricalendar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public class MultiActionReceiver extends BroadcastReceiver {
    private OnBroadcastReceiverListener listener;

    private Context context;

    public MultiActionReceiver() {
    }

    public MultiActionReceiver(Context context) {
        this.context = context;
    }

    public void addActions(String... actions) {
        // A call with no actions registers nothing, so unregisterReceiver then has no registration
        // to remove.
        if (actions.length > 0) {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : actions) {
                intentFilter.addAction(action);
            }
            ContextCompat.registerReceiver(context, this, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onReceive(context, intent);
        }
    }

    public void setOnBroadcastReceiverListener(OnBroadcastReceiverListener listener) {
        this.listener = listener;
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(this);
    }

}
