/*
 * An empty abstract class with no fields or methods, so it holds no behaviour.
 */
package com.selrelio.hijricalendar.activities;

public abstract class PrayerAlarmActivity$$ExternalSyntheticApiModelOutline0 {
}
