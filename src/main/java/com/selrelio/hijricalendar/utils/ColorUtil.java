package com.selrelio.hijricalendar.utils;

import android.graphics.Color;

/**
 * Colour arithmetic on packed ARGB ints.
 */
public abstract class ColorUtil {

    /** Scales red, green and blue by factor (0.8f gives 80% brightness); alpha is kept. */
    public static int toDarkColor(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    public static int toDarkColor(int color) {
        return toDarkColor(color, 0.9f);
    }

    /** The status-bar shade of a toolbar colour. */
    public static int toDarkerColor(int color) {
        return toDarkColor(color, 0.8f);
    }

    /** Replaces the alpha channel with alpha (0..255). */
    public static int addAlphaValue(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static boolean isLightColor(int color) {
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luma / 255.0 > 0.5;
    }

    /** "#RRGGBB", without alpha, for HTML markup. */
    public static String getHexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
