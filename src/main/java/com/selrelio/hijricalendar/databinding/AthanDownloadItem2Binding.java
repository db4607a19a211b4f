/*
 * Holds the download button, title and subtitle views of one athan_download_item_2 layout, whose
 * root is a RelativeLayout. inflate creates the view, and bind looks up the three children by id
 * in order. If a child is missing, bind throws NullPointerException naming the first one not
 * found.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.DownloadButton;

public final class AthanDownloadItem2Binding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final DownloadButton downloadButton;

  @NonNull
  public final TextView subtitle1;

  @NonNull
  public final TextView title1;

  private AthanDownloadItem2Binding(@NonNull RelativeLayout rootView,
      @NonNull DownloadButton downloadButton, @NonNull TextView subtitle1,
      @NonNull TextView title1) {
    this.rootView = rootView;
    this.downloadButton = downloadButton;
    this.subtitle1 = subtitle1;
    this.title1 = title1;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AthanDownloadItem2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AthanDownloadItem2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent supplies only layout parameters here. Attaching happens in the next step and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.athan_download_item_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AthanDownloadItem2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.download_button;
      DownloadButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.subtitle1;
      TextView subtitle1 = ViewBindings.findChildViewById(rootView, id);
      if (subtitle1 == null) {
        break missingId;
      }

      id = R.id.title1;
      TextView title1 = ViewBindings.findChildViewById(rootView, id);
      if (title1 == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new AthanDownloadItem2Binding((RelativeLayout) rootView, downloadButton, subtitle1,
          title1);
    }
    // Converts the id of the first missing view into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
