/*
 * Declares a second empty abstract class with no members, fields or methods.
 */
package com.selrelio.hijricalendar.customViews;

public abstract class PrayerTimeView$PrayerViewHolder$$ExternalSyntheticApiModelOutline1 {
}
