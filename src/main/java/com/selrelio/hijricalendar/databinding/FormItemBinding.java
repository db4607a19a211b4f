/*
 * Inflates or wraps the form_item layout and resolves its two children, a text field and the input
 * layout around it, into final fields. Both inflate overloads end in bind, which is the only
 * caller of the private constructor, so an instance exists only when both views were found.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selrelio.hijricalendar.R;

public final class FormItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText edit1;

  @NonNull
  public final TextInputLayout textInputLayout;

  private FormItemBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText edit1,
      @NonNull TextInputLayout textInputLayout) {
    this.rootView = rootView;
    this.edit1 = edit1;
    this.textInputLayout = textInputLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // without adding the view. Any adding happens on the next line, so a true attachToParent needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.form_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id into id before searching, so a break leaves id holding the first
    // view not found.
    missingId: {
      id = R.id.edit1;
      TextInputEditText edit1 = ViewBindings.findChildViewById(rootView, id);
      if (edit1 == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      TextInputLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      // The cast requires the layout's top-level view to be a LinearLayout, otherwise
      // ClassCastException is thrown here.
      return new FormItemBinding((LinearLayout) rootView, edit1, textInputLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
