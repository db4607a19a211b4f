/*
 * Binds the widget preview layout, whose RelativeLayout root holds a widget1 child. That child is
 * bound in turn as a full MonthWidgetLayoutBinding, so one bind call checks both layers.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

public final class MonthWidgetPreviewLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final MonthWidgetLayoutBinding widget1;

  private MonthWidgetPreviewLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout root, @NonNull MonthWidgetLayoutBinding widget1) {
    this.rootView = rootView;
    this.root = root;
    this.widget1 = widget1;
  }

  @NonNull
  public static MonthWidgetPreviewLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // root and rootView end up as the same object, cast once here and again at construction.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.widget1;
      View widget1 = ViewBindings.findChildViewById(rootView, id);
      if (widget1 == null) {
        break missingId;
      }
      // The nested bind throws its own NullPointerException naming an inner id if any of the
      // widget's sixteen views is missing. It also needs widget1 itself to be a RelativeLayout.
      MonthWidgetLayoutBinding binding_widget1 = MonthWidgetLayoutBinding.bind(widget1);

      return new MonthWidgetPreviewLayoutBinding((RelativeLayout) rootView, root, binding_widget1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
