/* Stand-in for the AOSP colour picker's swatch (no served package has it): its selection callback. */
package com.android.colorpicker;

public final class ColorPickerSwatch {
    private ColorPickerSwatch() {
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
