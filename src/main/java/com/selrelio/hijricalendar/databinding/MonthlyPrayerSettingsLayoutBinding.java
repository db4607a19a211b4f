/*
 * Wraps the monthly_prayer_settings_layout tree: a Material Slider and two SwitchCompat toggles
 * under a LinearLayout root. The inflate overloads build the tree and pass it to bind. bind
 * returns an instance only when all three views are found, and otherwise throws naming the first
 * absent id.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;
import com.selrelio.hijricalendar.R;

public final class MonthlyPrayerSettingsLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Slider bodyFontSizeSlider;

  @NonNull
  public final SwitchCompat hijriSwitch;

  @NonNull
  public final SwitchCompat sunriseSwitch;

  private MonthlyPrayerSettingsLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Slider bodyFontSizeSlider, @NonNull SwitchCompat hijriSwitch,
      @NonNull SwitchCompat sunriseSwitch) {
    this.rootView = rootView;
    this.bodyFontSizeSlider = bodyFontSizeSlider;
    this.hijriSwitch = hijriSwitch;
    this.sunriseSwitch = sunriseSwitch;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MonthlyPrayerSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MonthlyPrayerSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent while attaching is left to the next line. That line needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.monthly_prayer_settings_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MonthlyPrayerSettingsLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookup order (slider, hijri switch, sunrise switch) decides which id the error names. With
    // both switches missing, the message names hijri_switch.
    missingId: {
      id = R.id.body_font_size_slider;
      Slider bodyFontSizeSlider = ViewBindings.findChildViewById(rootView, id);
      if (bodyFontSizeSlider == null) {
        break missingId;
      }

      id = R.id.hijri_switch;
      SwitchCompat hijriSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hijriSwitch == null) {
        break missingId;
      }

      id = R.id.sunrise_switch;
      SwitchCompat sunriseSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sunriseSwitch == null) {
        break missingId;
      }

      // hijriSwitch and sunriseSwitch share a type, so swapping them here would compile. They must
      // follow the constructor's order. The root must be a LinearLayout.
      return new MonthlyPrayerSettingsLayoutBinding((LinearLayout) rootView, bodyFontSizeSlider,
          hijriSwitch, sunriseSwitch);
    }
    // Only a break reaches here. getResourceName gives the id's package:type/name string for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
