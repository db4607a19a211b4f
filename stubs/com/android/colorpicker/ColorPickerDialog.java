/*
 * Stand-in for the AOSP colour picker dialog (no served package has it, nor the default-colour
 * option): a grid of round swatches built in code, the selected one ringed. Tapping a swatch, or
 * the default-colour button when its text is set, reports the colour and dismisses the dialog.
 */
package com.android.colorpicker;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment {
    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    private static final String KEY_DEFAULT_COLOR = "default_color";
    private static final String KEY_DEFAULT_COLOR_TEXT = "default_color_text";
    /** The AOSP size codes: 1 large (64 dp swatches), 2 small (48 dp). */
    private static final int SIZE_LARGE = 1;

    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    public void setDefaultColor(int color) {
        requireArguments().putInt(KEY_DEFAULT_COLOR, color);
    }

    public void setDefaultColorText(String text) {
        requireArguments().putString(KEY_DEFAULT_COLOR_TEXT, text);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        float density = getResources().getDisplayMetrics().density;
        boolean large = args.getInt(KEY_SIZE) == SIZE_LARGE;
        int swatchSize = Math.round((large ? 64 : 48) * density);
        int margin = Math.round((large ? 8 : 4) * density);
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);

        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(Math.max(1, args.getInt(KEY_COLUMNS)));
        for (int color : args.getIntArray(KEY_COLORS)) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            ImageView swatch = new ImageView(requireContext());
            if (color == selectedColor) {
                // The AOSP swatch marks the selected colour with a checkmark image over it; this
                // stub instead rings the selected circle with a black or white stroke.
                circle.setStroke(Math.round(3 * density), isLight(color) ? Color.BLACK : Color.WHITE);
                swatch.setSelected(true);
            }
            swatch.setImageDrawable(circle);
            swatch.setContentDescription(String.format("#%08X", color));
            swatch.setOnClickListener(v -> select(color));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }

        ScrollView scrollView = new ScrollView(requireContext());
        int padding = Math.round(16 * density);
        scrollView.setPadding(padding, padding, padding, padding);
        scrollView.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(scrollView);
        String defaultColorText = args.getString(KEY_DEFAULT_COLOR_TEXT);
        if (defaultColorText != null) {
            int defaultColor = args.getInt(KEY_DEFAULT_COLOR);
            builder.setNeutralButton(defaultColorText, (dialog, which) -> select(defaultColor));
        }
        return builder.create();
    }

    private void select(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        dismiss();
    }

    private static boolean isLight(int color) {
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000;
    }
}
