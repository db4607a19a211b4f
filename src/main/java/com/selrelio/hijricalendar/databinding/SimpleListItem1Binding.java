/*
 * Binds the simple_list_item_1 layout: a FlagImageView, an ImageView, a TextView and a TextClock
 * under a RelativeLayout root. inflate builds the layout and passes its root to bind. bind looks
 * up the four children in a fixed order and either returns a binding holding all of them or
 * throws, naming the first missing ID.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.FlagImageView;

public final class SimpleListItem1Binding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FlagImageView flagImage;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextClock textClock;

  private SimpleListItem1Binding(@NonNull RelativeLayout rootView,
      @NonNull FlagImageView flagImage, @NonNull ImageView image1, @NonNull TextView text1,
      @NonNull TextClock textClock) {
    this.rootView = rootView;
    this.flagImage = flagImage;
    this.image1 = image1;
    this.text1 = text1;
    this.textClock = textClock;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleListItem1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; when attachToParent is true, the root is added to parent
    // afterwards, so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.simple_list_item_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleListItem1Binding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this block with id still set to the missing child, so the return
    // is skipped and the code after the block reports it.
    missingId: {
      id = R.id.flagImage;
      FlagImageView flagImage = ViewBindings.findChildViewById(rootView, id);
      if (flagImage == null) {
        break missingId;
      }

      id = R.id.image1;
      ImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text_clock;
      TextClock textClock = ViewBindings.findChildViewById(rootView, id);
      if (textClock == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a RelativeLayout; any other type throws
      // ClassCastException.
      return new SimpleListItem1Binding((RelativeLayout) rootView, flagImage, image1, text1,
          textClock);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
