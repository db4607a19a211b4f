/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.selrelio.hijricalendar.services;

public abstract /* synthetic */ class PrayerStatusBarService$$ExternalSyntheticApiModelOutline0 {
}
