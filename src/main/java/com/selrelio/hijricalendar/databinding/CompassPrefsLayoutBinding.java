/*
 * Binds compass_prefs_layout (a LinearLayout with two SwitchCompat toggles) to typed fields.
 * inflate inflates the layout unattached, adds it to parent only on request, and passes it to
 * bind. bind requires qibla_switch and true_north_switch, and throws a NullPointerException naming
 * whichever is absent first.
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

import com.selrelio.hijricalendar.R;

public final class CompassPrefsLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat qiblaSwitch;

  @NonNull
  public final SwitchCompat trueNorthSwitch;

  private CompassPrefsLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat qiblaSwitch, @NonNull SwitchCompat trueNorthSwitch) {
    this.rootView = rootView;
    this.qiblaSwitch = qiblaSwitch;
    this.trueNorthSwitch = trueNorthSwitch;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompassPrefsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only supplies layout params during inflation. With attachToParent true, addView is
   * called on it, so it must be non-null.
   */
  @NonNull
  public static CompassPrefsLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.compass_prefs_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompassPrefsLayoutBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // qibla_switch is checked first, so a view lacking both switches reports qibla_switch.
    missingId: {
      id = R.id.qibla_switch;
      SwitchCompat qiblaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (qiblaSwitch == null) {
        break missingId;
      }

      id = R.id.true_north_switch;
      SwitchCompat trueNorthSwitch = ViewBindings.findChildViewById(rootView, id);
      if (trueNorthSwitch == null) {
        break missingId;
      }

      // Both switches are found by now. The cast still requires the root to be a LinearLayout.
      return new CompassPrefsLayoutBinding((LinearLayout) rootView, qiblaSwitch, trueNorthSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
