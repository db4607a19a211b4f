/*
 * Binds compass_calibration_layout (a RelativeLayout holding an ImageView and two TextViews) to
 * typed fields. The inflate overloads inflate the layout unattached, optionally add it to parent,
 * and hand it to bind. bind resolves img1, text1 and text2 in that order and returns an instance
 * only if all three exist. Otherwise it throws a NullPointerException carrying the resource name
 * of the first absent id.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

public final class CompassCalibrationLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView img1;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  /**
   * Private so that instances come only from bind, after all three lookups have succeeded.
   */
  private CompassCalibrationLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView img1, @NonNull TextView text1, @NonNull TextView text2) {
    this.rootView = rootView;
    this.img1 = img1;
    this.text1 = text1;
    this.text2 = text2;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CompassCalibrationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToRoot false and attached, if asked, by addView.
   * attachToParent true therefore needs a non-null parent.
   */
  @NonNull
  public static CompassCalibrationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.compass_calibration_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CompassCalibrationLayoutBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // For example, if text1 is absent, id still holds R.id.text1 when the block is left, so the
    // message ends with the text1 entry name and text2 is never looked up.
    missingId: {
      id = R.id.img1;
      ImageView img1 = ViewBindings.findChildViewById(rootView, id);
      if (img1 == null) {
        break missingId;
      }

      id = R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; any other root type throws ClassCastException.
      return new CompassCalibrationLayoutBinding((RelativeLayout) rootView, img1, text1, text2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
