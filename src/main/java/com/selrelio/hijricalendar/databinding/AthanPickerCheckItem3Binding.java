/*
 * Binds the athan_picker_check_item_3 row (a LinearLayout root holding a CheckBox and an
 * ImageButton) to typed fields; it has the same shape as the radio-button row, with a checkbox in
 * its place. Both inflate overloads finish in bind. bind resolves check_box and then play_button,
 * and throws a NullPointerException naming the first id it cannot find.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

public final class AthanPickerCheckItem3Binding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  /**
   * The root view itself, held a second time under the root's id name.
   */
  @NonNull
  public final LinearLayout listItem1;

  @NonNull
  public final ImageButton playButton;

  private AthanPickerCheckItem3Binding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBox,
      @NonNull LinearLayout listItem1, @NonNull ImageButton playButton) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.listItem1 = listItem1;
    this.playButton = playButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AthanPickerCheckItem3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AthanPickerCheckItem3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. When attachToParent is true the row is added by addView, so parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.athan_picker_check_item_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AthanPickerCheckItem3Binding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    missingId: {
      // check_box is looked up first, so a row lacking both children reports check_box.
      id = R.id.check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      // Taken by cast rather than lookup because this id sits on the root. The cast comes between
      // the two lookups, so a wrong root type throws ClassCastException only after check_box was
      // found.
      LinearLayout listItem1 = (LinearLayout) rootView;

      id = R.id.play_button;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      return new AthanPickerCheckItem3Binding((LinearLayout) rootView, checkBox, listItem1,
          playButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
