/*
 * Provides a settings row whose swatch shows a stored color and whose click opens a picker dialog
 * to change it. The constructor reads the default color and the alpha flag from the XML
 * attributes, and binding paints the saved color into the swatch. The first click builds one
 * AlertDialog around a DialogUiController, and later clicks reuse it. Pressing OK copies the
 * controller's color into the swatch and writes it as an int under the preference key.
 */
package com.selrelio.hijricalendar.NewColorPicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.selrelio.hijricalendar.R;

/**
 * Настройка выбора цвета для экрана настроек.
 * <br> Поддерживает атрибуты <strong>defaultValue</strong> (цвет по умолчанию, например "#ff0000")
 * и <strong>enableAlpha</strong> (разрешить выбор прозрачности).
 * Выбранный цвет сохраняется в SharedPreferences по ключу настройки.
 */
public class ColorPreference extends Preference {

    private final LayoutInflater mInflater;

    private AlertDialog mDialog;

    private ColorSampleView mColorView;

    private DialogUiController mUiController;

    private int mDefaultColor;
    private boolean enableAlpha;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.color_preference_layout);
        mInflater = LayoutInflater.from(context);

        // Attributes are matched by bare name, whatever their namespace. A defaultValue of
        // "#ff0000" parses to 0xFFFF0000, and a string Color.parseColor cannot read throws from
        // the constructor. Without defaultValue the default stays 0.
        final int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attr = attrs.getAttributeName(i);
            if (attr != null && attr.equals("defaultValue")) {
                String value = attrs.getAttributeValue(i);
                if (value != null) {
                    mDefaultColor = Color.parseColor(value);
                }
            } else if (attr != null && attr.equals("enableAlpha")) {
                enableAlpha = attrs.getAttributeBooleanValue(i, false);
            }
        }
    }

    private int getSavedColor() {
        // Falls back to mDefaultColor when nothing is stored under the key yet.
        return getSharedPreferences().getInt(getKey(), mDefaultColor);
    }

    private void save(int color) {
        getSharedPreferences().edit().putInt(getKey(), color).apply();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mColorView = (ColorSampleView) holder.findViewById(R.id.color_view);
        mColorView.setColor(getSavedColor());
    }

    @Override
    protected void onClick() {
        super.onClick();

        // The dialog and controller are built only once, so a later click shows the controller as
        // it was left instead of reloading the saved color.
        if (mDialog == null) {
            View layout = mInflater.inflate(R.layout.color_picker_layout_2, null);
            mUiController = new DialogUiController(layout, getSavedColor());
            mUiController.setEnableAlpha(enableAlpha);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // mColorView is assigned in onBindViewHolder, so the row must have been bound
                    // before OK is pressed.
                    mColorView.setColor(mUiController.getColor());
                    save(mUiController.getColor());
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setView(layout);
            mDialog = builder.create();
        }

        mDialog.show();
    }
}
