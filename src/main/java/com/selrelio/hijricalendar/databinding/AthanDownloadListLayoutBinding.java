/*
 * Binds the athan_download_list_layout views (a LinearLayout root holding two LinearLayouts, a
 * ProgressBar and a Spinner) to typed final fields. Callers either use one of the inflate
 * overloads, which both end in bind, or pass an already inflated view straight to bind. bind
 * resolves every child by id in a fixed order and calls the private constructor only after all are
 * found, so an instance never holds a null field. The first id not found stops the lookup with a
 * NullPointerException that names it.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

public final class AthanDownloadListLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout downloadContainer;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final Spinner spinner;

  /**
   * Private so that instances come only from bind, after every lookup has succeeded.
   */
  private AthanDownloadListLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout downloadContainer, @NonNull ProgressBar progressBar1,
      @NonNull LinearLayout progressLayout, @NonNull Spinner spinner) {
    this.rootView = rootView;
    this.downloadContainer = downloadContainer;
    this.progressBar1 = progressBar1;
    this.progressLayout = progressLayout;
    this.spinner = spinner;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AthanDownloadListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated with attachToRoot false, so parent only supplies layout params
   * for the root. Attaching happens afterwards through addView, so attachToParent true needs a
   * non-null parent.
   */
  @NonNull
  public static AthanDownloadListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.athan_download_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AthanDownloadListLayoutBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // A null lookup breaks out of this labelled block with id still set to that view and skips the
    // return. For example, if progress_layout is absent, the exception names it and spinner is
    // never searched.
    missingId: {
      id = R.id.download_container;
      LinearLayout downloadContainer = ViewBindings.findChildViewById(rootView, id);
      if (downloadContainer == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new AthanDownloadListLayoutBinding((LinearLayout) rootView, downloadContainer,
          progressBar1, progressLayout, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
