/*
 * Runtime broadcast receiver that forwards calendar reminder and provider-changed broadcasts to an
 * OnBroadcastReceiverListener. The Context constructor registers it at once. The no-argument
 * constructor registers nothing and leaves unregisterReceiver a no-op.
 */
package com.selrelio.hijricalendar.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public class EventReceiver extends BroadcastReceiver {
    private OnBroadcastReceiverListener listener;

    private Context context;

    public EventReceiver() {
    }

    public EventReceiver(Context context) {
        this.context = context;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.EVENT_REMINDER");
        intentFilter.addAction("android.intent.action.PROVIDER_CHANGED");
        // Because the filter has a data scheme, only intents whose data is a content: URI match;
        // intents without data are not delivered.
        intentFilter.addDataScheme("content");
        ContextCompat.registerReceiver(context, this, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set are dropped.
        if (listener != null) {
            listener.onReceive(context, intent);
        }
    }

    public void setOnBroadcastReceiverListener(OnBroadcastReceiverListener listener) {
        this.listener = listener;
    }

    public void unregisterReceiver() {
        if (context != null) {
            context.unregisterReceiver(this);
        }
    }

}
