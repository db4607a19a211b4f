/*
 * Binds an existing view tree whose root is a RelativeLayout holding a child with id image,
 * exposing that image as a typed field. No inflate method exists, so the tree must come from
 * elsewhere, such as the widget view found by PrayerTimeWidgetConfigureLayoutBinding.bind.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

public final class PrayerTimeWidgetLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView image;

  private PrayerTimeWidgetLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrayerTimeWidgetLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // Fails with ClassCastException instead of the exception below if the root is not a
      // RelativeLayout.
      return new PrayerTimeWidgetLayoutBinding((RelativeLayout) rootView, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
