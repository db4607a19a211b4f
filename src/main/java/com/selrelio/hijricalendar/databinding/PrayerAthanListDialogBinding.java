/*
 * Holds typed references to the views of prayer_athan_list_dialog: a toolbar and an empty
 * container that callers fill with rows. inflate builds the layout and bind finds both children,
 * failing with the id of the first one missing.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

/**
 * Typed handles to the views of prayer_athan_list_dialog. The rows are added to container in code.
 */
public final class PrayerAthanListDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final Toolbar toolbar;

  private PrayerAthanListDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.container = container;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrayerAthanListDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the layout without a parent, so the caller attaches getRoot where it is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrayerAthanListDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.prayer_athan_list_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrayerAthanListDialogBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // container is checked before toolbar, so if both are missing, container is reported.
    missingId: {
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root and container must both be LinearLayouts; a different type throws
      // ClassCastException rather than the missing-id error.
      return new PrayerAthanListDialogBinding((LinearLayout) rootView, container, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown for the first missing id, named through the root's resources.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
