/*
 * Keeps the picker dialog's hue slider, palette, alpha slider, hex field and two sample views in
 * step, holding the current choice in mColor for getColor. The constructor binds the views, paints
 * the starting color into each and installs the listeners. A hue change sets the palette's hue,
 * palette and alpha changes pass through updateUi, and edits to the hex field are parsed and
 * pushed back into the sliders and palette. Alpha stays hidden and the hex stays six digits until
 * setEnableAlpha(true) is called.
 */
package com.selrelio.hijricalendar.NewColorPicker;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.selrelio.hijricalendar.R;

/**
 * Логика взаимодействия с UI диалога выбора цвета.
 *
 * @see ColorPreference
 */
public class DialogUiController {

    private HueSliderView     mHueSlider;
    private AlphaSliderView   mAlphaSlider;
    private ColorPaletteView  mColorPalette;

    private EditText          mHexEdit;

    private ColorSampleView   mColorView;

    private ColorSampleView   mPrevColorView;

    private int mColor        = 0xffff0000;
    private final HexTextWatcher mTextWatcher = new HexTextWatcher();

    private boolean           mEnableAlpha    = false;

    /**
     * Слушатель выбора цвета.
     */
    public interface OnColorPickedListener {
        /**
         * Метод вызывается, когда цвет выбран
         *
         * @param color Итоговый цвет
         */
        void onColorPicked(int color);
    }

    public DialogUiController(View rootView, int color) {
        mColor = color;
        setupUi(rootView);
    }

    private void bindViews(View rootView) {
        mHueSlider = (HueSliderView) rootView.findViewById(R.id.hue_slider);
        mAlphaSlider = (AlphaSliderView) rootView.findViewById(R.id.alpha_slider);
        mColorPalette = (ColorPaletteView) rootView.findViewById(R.id.color_palette);
        mColorView = (ColorSampleView) rootView.findViewById(R.id.next_color);
        mPrevColorView = (ColorSampleView) rootView.findViewById(R.id.prev_color);
        mHexEdit = (EditText) rootView.findViewById(R.id.hex_edit);
    }

    private void setupUi(View rootView) {
        // Keeps these two containers left-to-right even under a right-to-left locale.
        ViewCompat.setLayoutDirection(rootView.findViewById(R.id.color_view_layout), ViewCompat.LAYOUT_DIRECTION_LTR);
        ViewCompat.setLayoutDirection(rootView.findViewById(R.id.color_sample_layout), ViewCompat.LAYOUT_DIRECTION_LTR);

        bindViews(rootView);

        mHueSlider.setOnValueChangedListener(new HueSliderView.OnValueChangedListener() {
            @Override
            public void onValueChanged(int hue) {
                mColorPalette.setHue(hue);
                mAlphaSlider.setColor(mColorPalette.getColor());
                mColorPalette.updateUi(true);
            }
        });

        // The alpha slider's value replaces the alpha of the palette color: palette 0xFF00FF00
        // with alpha 128 gives 0x8000FF00.
        mAlphaSlider.setOnValueChangedListener(alpha -> updateUi(ColorUtils.setAlphaComponent(mColorPalette.getColor(), alpha)));
        mAlphaSlider.setVisibility(mEnableAlpha ? View.VISIBLE : View.GONE);

        updateViewsColor();

        // The text is set before the watcher is attached, so it does not run the parse path in
        // HexTextWatcher.
        String hex = toHexColor(mColor, mEnableAlpha);
        mHexEdit.setText(hex);

        mColorPalette.setOnValueChangeListener(new ColorPaletteView.OnValueChangeListener() {
            @Override
            public void onValueChanged(int color) {
                mAlphaSlider.setColor(color);
                // Without alpha the palette color goes through unchanged.
                if(mEnableAlpha) color = ColorUtils.setAlphaComponent(color, mAlphaSlider.getColorAlpha());
                updateUi(color);
            }
        });

        mHexEdit.addTextChangedListener(mTextWatcher);
        // Пропускает только шестнадцатеричные символы, не более 8 в поле
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            // Returning "" drops the whole inserted chunk, and returning null accepts it. Any
            // insertion is refused once the field already holds 8 characters, and a chunk with any
            // non-hex character is refused entirely.
            if (dest.length() > 7) return "";
            for (int i = start; i < end; i++) {
                char c = source.toString().toLowerCase().charAt(i);
                if (!Character.isLetterOrDigit(c)) return "";
                if (Character.isDigit(source.charAt(i)) || c == 'a' || c == 'b' || c == 'c' || c == 'd' || c == 'e' || c == 'f') continue;
                return "";
            }
            return null;
        };
        mHexEdit.setFilters(new InputFilter[]{filter});
    }

    // Получаем шестнадцатеричный код цвета в виде "RRGGBB" или, с прозрачностью, "AARRGGBB"
    private String toHexColor(int color, boolean enableAlpha) {
        // Masking drops the alpha byte: 0x80FF0000 gives "FF0000" without alpha and "80FF0000"
        // with it.
        if(!enableAlpha) return String.format("%06X", 0xFFFFFF & color);
        else return String.format("%08X", color);
    }

    // Обновляет UI на новый цвет: устанавливает цвет образца и шестнадцатеричный код без срабатывания слушателя ввода.
    private void updateUi(int color) {
        mColor = color;
        mColorView.setColor(color);
        String hex = toHexColor(color, mEnableAlpha);
        // Detaching the watcher stops this programmatic text from being parsed again and looping
        // back into the sliders and palette.
        mHexEdit.removeTextChangedListener(mTextWatcher);
        mHexEdit.setText(hex);
        mHexEdit.addTextChangedListener(mTextWatcher);
    }

    // Вызывается при первоначальной настройке UI
    private void updateViewsColor() {
        // The hue slider only stores this color and moves its marker at its first layout, when its
        // height is known.
        mHueSlider.setSelectedColor(mColor);
        mColorPalette.setSelectedColor(mColor);
        mPrevColorView.setColor(mColor);
        mColorView.setColor(mColor);
        mAlphaSlider.setColor(mColor);
        mAlphaSlider.setAlpha(Color.alpha(mColor));
    }

    private class HexTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                String temp = s.toString().toLowerCase();
                // Three characters are expanded as shorthand, so "f0a" becomes "ff00aa".
                if (s.length() == 3) {
                    char r = s.charAt(0);
                    char g = s.charAt(1);
                    char b = s.charAt(2);
                    temp = "" + r + r + g + g + b + b;
                }
                // Color.parseColor takes six or eight hex digits, so other lengths, such as
                // partial input, throw, and the catch leaves mColor and the views as they were.
                // Six digits give an opaque color, so typing six digits with alpha enabled resets
                // alpha to 0xFF.
                int color = Color.parseColor("#" + temp);
                mColor = color;
                mHueSlider.setColor(mColor);
                mColorPalette.setColor(mColor);
                mColorPalette.updateUi(false);
                mAlphaSlider.setAlpha(Color.alpha(mColor));
                mAlphaSlider.setColor(mColor);
                mColorView.setColor(mColor);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Returns whichever color was set last, whether by the palette, the alpha slider or the hex
     * field.
     */
    public int getColor() {
        return mColor;
    }

    /**
     * updateUi rewrites the field so that its width matches the new mode, six or eight digits.
     */
    public void setEnableAlpha(boolean enableAlpha) {
        this.mEnableAlpha = enableAlpha;
        if (mAlphaSlider != null) mAlphaSlider.setVisibility(enableAlpha ? View.VISIBLE : View.GONE);
        updateUi(mColor);
    }

    public void setPrevColor(int newColor) {
        if (mPrevColorView != null) mPrevColorView.setColor(newColor);
    }
}
