/*
 * An empty abstract class with no fields or methods.
 */
package com.selrelio.hijricalendar.preference;

public abstract class AppPreferenceActivity$$ExternalSyntheticApiModelOutline0 {
}
