/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.selrelio.hijricalendar.activities;

public abstract class AlarmActivity$$ExternalSyntheticApiModelOutline0 {}
