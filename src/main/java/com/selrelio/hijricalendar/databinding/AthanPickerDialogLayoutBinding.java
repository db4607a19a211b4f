/*
 * Binds athan_picker_dialog_layout to typed final fields. Its RelativeLayout root holds an app
 * bar, a toolbar, two MaterialCardViews, a LinearLayout container, the sound_type_spinner
 * LinearLayout, an AppCompatSpinner and the app's AthanDownloadListView. Callers reach bind either
 * directly or through inflate, which inflates the tree unattached and optionally adds it to a
 * parent. bind searches for eight ids in alphabetical order and calls the private constructor only
 * after all are found, so every public field is non-null. The first absent id stops the search and
 * is reported in a NullPointerException.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.AthanDownloadListView;

public final class AthanPickerDialogLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final MaterialCardView athanCard;

  @NonNull
  public final LinearLayout athanContainer;

  /**
   * Typed as the app's own view class, so the view under this id must be that class or a subclass.
   * Any other view type there fails with ClassCastException when the lookup result is assigned in
   * bind.
   */
  @NonNull
  public final AthanDownloadListView athanDownloadListView;

  @NonNull
  public final MaterialCardView browseCard;

  /**
   * Typed as a LinearLayout under the sound_type_spinner id. The dropdown widget is the separate
   * spinner field.
   */
  @NonNull
  public final LinearLayout soundTypeSpinner;

  /**
   * Stored as AppCompatSpinner, so the view under this id must be that class or a subclass.
   */
  @NonNull
  public final AppCompatSpinner spinner;

  @NonNull
  public final Toolbar toolbar;

  private AthanPickerDialogLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull MaterialCardView athanCard,
      @NonNull LinearLayout athanContainer, @NonNull AthanDownloadListView athanDownloadListView,
      @NonNull MaterialCardView browseCard, @NonNull LinearLayout soundTypeSpinner,
      @NonNull AppCompatSpinner spinner, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.athanCard = athanCard;
    this.athanContainer = athanContainer;
    this.athanDownloadListView = athanDownloadListView;
    this.browseCard = browseCard;
    this.soundTypeSpinner = soundTypeSpinner;
    this.spinner = spinner;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AthanPickerDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AthanPickerDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only shapes the root's layout params. An explicit addView
    // follows when attachToParent is true, and that call needs a non-null parent.
    View root = inflater.inflate(R.layout.athan_picker_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AthanPickerDialogLayoutBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // A null result breaks out with id still naming that view, so the error reports the first
    // absent one in alphabetical order. For example, if browse_card is absent, sound_type_spinner,
    // spinner and toolbar are never searched.
    missingId: {
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.athan_card;
      MaterialCardView athanCard = ViewBindings.findChildViewById(rootView, id);
      if (athanCard == null) {
        break missingId;
      }

      id = R.id.athan_container;
      LinearLayout athanContainer = ViewBindings.findChildViewById(rootView, id);
      if (athanContainer == null) {
        break missingId;
      }

      id = R.id.athan_download_list_view;
      AthanDownloadListView athanDownloadListView = ViewBindings.findChildViewById(rootView, id);
      if (athanDownloadListView == null) {
        break missingId;
      }

      id = R.id.browse_card;
      MaterialCardView browseCard = ViewBindings.findChildViewById(rootView, id);
      if (browseCard == null) {
        break missingId;
      }

      id = R.id.sound_type_spinner;
      LinearLayout soundTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (soundTypeSpinner == null) {
        break missingId;
      }

      id = R.id.spinner;
      AppCompatSpinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new AthanPickerDialogLayoutBinding((RelativeLayout) rootView, appBarLayout, athanCard,
          athanContainer, athanDownloadListView, browseCard, soundTypeSpinner, spinner, toolbar);
    }
    // getResourceName turns the stored int id into a package:type/entry string for the message. It
    // runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
