/*
 * Binds the athan_picker_check_item_2 row (a LinearLayout root holding an ImageButton and a
 * MaterialRadioButton) to typed fields. inflate inflates the row unattached, optionally adds it to
 * parent, and passes it to bind. bind looks up the button and the radio button by id and builds
 * the instance only when both are found; otherwise it throws a NullPointerException naming the
 * first absent id.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.selrelio.hijricalendar.R;

public final class AthanPickerCheckItem2Binding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, exposed a second time under the root's own id name.
   */
  @NonNull
  public final LinearLayout listItem1;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final MaterialRadioButton radio1;

  private AthanPickerCheckItem2Binding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout listItem1, @NonNull ImageButton playButton,
      @NonNull MaterialRadioButton radio1) {
    this.rootView = rootView;
    this.listItem1 = listItem1;
    this.playButton = playButton;
    this.radio1 = radio1;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AthanPickerCheckItem2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AthanPickerCheckItem2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so parent only provides layout params. When attaching is requested
    // it happens through addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.athan_picker_check_item_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AthanPickerCheckItem2Binding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    missingId: {
      // This id belongs to the root itself, so listItem1 is taken by casting rootView rather than
      // searched for among its children. A root that is not a LinearLayout throws
      // ClassCastException here.
      LinearLayout listItem1 = (LinearLayout) rootView;

      // play_button is checked before radio1, so if both are absent only play_button is named in
      // the exception.
      id = R.id.play_button;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.radio1;
      MaterialRadioButton radio1 = ViewBindings.findChildViewById(rootView, id);
      if (radio1 == null) {
        break missingId;
      }

      return new AthanPickerCheckItem2Binding((LinearLayout) rootView, listItem1, playButton,
          radio1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
