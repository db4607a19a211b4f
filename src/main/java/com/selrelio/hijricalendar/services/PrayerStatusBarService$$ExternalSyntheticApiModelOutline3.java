/*
 * Holds a single static helper that builds a NotificationChannelGroup from a group id and display
 * name.
 */
package com.selrelio.hijricalendar.services;

import android.app.NotificationChannelGroup;

public abstract /* synthetic */ class PrayerStatusBarService$$ExternalSyntheticApiModelOutline3 {

    public static NotificationChannelGroup m(String groupId, CharSequence groupName) {
        return new NotificationChannelGroup(groupId, groupName);
    }

}
