/*
 * Empty abstract class in this package, with no members at all.
 */
package com.selrelio.hijricalendar.customViews;

public abstract class FlagImageView$Downloader$$ExternalSyntheticApiModelOutline0 {}
