/*
 * Holds typed references to the views of place_picker_dialog. inflate creates the layout and bind
 * resolves each required child by id: the empty-state text, list, progress bar, search view and
 * toolbar. The binding is built only when all are found; otherwise the first missing id is named
 * in a NullPointerException.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

/**
 * Typed handles to the views of place_picker_dialog: the search field, the result list and the
 * progress and empty states shown in its place.
 */
public final class PlacePickerDialogBinding {
  /**
   * Root of the layout; bind casts the given view to LinearLayout, so the layout must have one at
   * its top.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyTextView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final Toolbar toolbar;

  private PlacePickerDialogBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyTextView,
      @NonNull ListView listView, @NonNull ProgressBar progressBar, @NonNull SearchView searchView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.emptyTextView = emptyTextView;
    this.listView = listView;
    this.progressBar = progressBar;
    this.searchView = searchView;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlacePickerDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout's root, not parent; attaching happens
    // after, and only when asked, in which case parent must be non-null.
    View root = inflater.inflate(R.layout.place_picker_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlacePickerDialogBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // Each null lookup jumps past the return to the throw, carrying the id that failed in id.
    missingId: {
      id = R.id.empty_text_view;
      TextView emptyTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyTextView == null) {
        break missingId;
      }

      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.search_view;
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All five children were found; the root cast throws ClassCastException if the layout's top
      // is not a LinearLayout.
      return new PlacePickerDialogBinding((LinearLayout) rootView, emptyTextView, listView,
          progressBar, searchView, toolbar);
    }
    // The message names the id of the first view not found, resolved through the root's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
