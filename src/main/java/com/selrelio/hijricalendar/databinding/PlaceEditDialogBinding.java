/*
 * Holds typed references to the views of place_edit_dialog so callers can skip repeated lookups.
 * inflate builds the layout and passes its root to bind. bind finds each required child by id in a
 * fixed order and wraps each included row in a PreferenceLayoutBinding. It constructs the instance
 * only when every view is present, and otherwise throws a NullPointerException naming the first
 * absent id. getRoot returns the root to place in a dialog or container.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

/**
 * Typed handles to the views of place_edit_dialog. The six preference rows are included layouts,
 * each bound by PreferenceLayoutBinding.
 */
public final class PlaceEditDialogBinding {
  /**
   * Root of the inflated layout; bind casts it to LinearLayout, so the layout's top element must
   * be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button adhanDefButton;

  @NonNull
  public final PreferenceLayoutBinding adjustingHigherLatitudesPrefs;

  @NonNull
  public final PreferenceLayoutBinding calcMethodPrefs;

  @NonNull
  public final PreferenceLayoutBinding coordinateLayout;

  @NonNull
  public final PreferenceLayoutBinding juristicMethodPrefs;

  @NonNull
  public final PreferenceLayoutBinding locationNameLayout;

  @NonNull
  public final PreferenceLayoutBinding timeZoneLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private so instances come only from bind, after every view has been found non-null.
   */
  private PlaceEditDialogBinding(@NonNull LinearLayout rootView, @NonNull Button adhanDefButton,
      @NonNull PreferenceLayoutBinding adjustingHigherLatitudesPrefs,
      @NonNull PreferenceLayoutBinding calcMethodPrefs,
      @NonNull PreferenceLayoutBinding coordinateLayout,
      @NonNull PreferenceLayoutBinding juristicMethodPrefs,
      @NonNull PreferenceLayoutBinding locationNameLayout,
      @NonNull PreferenceLayoutBinding timeZoneLayout, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.adhanDefButton = adhanDefButton;
    this.adjustingHigherLatitudesPrefs = adjustingHigherLatitudesPrefs;
    this.calcMethodPrefs = calcMethodPrefs;
    this.coordinateLayout = coordinateLayout;
    this.juristicMethodPrefs = juristicMethodPrefs;
    this.locationNameLayout = locationNameLayout;
    this.timeZoneLayout = timeZoneLayout;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaceEditDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's own root and can still size it
    // by parent's layout params; passing true would return parent instead, and bind would then
    // search and cast the wrong view.
    View root = inflater.inflate(R.layout.place_edit_dialog, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaceEditDialogBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // Every failed lookup breaks out of this block to the throw below; only reaching its end
    // returns a binding. Lookups run in declaration order, so with two views missing, the one
    // checked first is reported.
    missingId: {
      id = R.id.adhan_def_button;
      Button adhanDefButton = ViewBindings.findChildViewById(rootView, id);
      if (adhanDefButton == null) {
        break missingId;
      }

      id = R.id.adjusting_higher_latitudes_prefs;
      View adjustingHigherLatitudesPrefs = ViewBindings.findChildViewById(rootView, id);
      if (adjustingHigherLatitudesPrefs == null) {
        break missingId;
      }
      // Only the included row's root is found here; its inner views are bound by
      // PreferenceLayoutBinding, not by this class.
      PreferenceLayoutBinding binding_adjustingHigherLatitudesPrefs =
          PreferenceLayoutBinding.bind(adjustingHigherLatitudesPrefs);

      id = R.id.calc_method_prefs;
      View calcMethodPrefs = ViewBindings.findChildViewById(rootView, id);
      if (calcMethodPrefs == null) {
        break missingId;
      }
      PreferenceLayoutBinding binding_calcMethodPrefs =
          PreferenceLayoutBinding.bind(calcMethodPrefs);

      id = R.id.coordinate_layout;
      View coordinateLayout = ViewBindings.findChildViewById(rootView, id);
      if (coordinateLayout == null) {
        break missingId;
      }
      PreferenceLayoutBinding binding_coordinateLayout =
          PreferenceLayoutBinding.bind(coordinateLayout);

      id = R.id.juristic_method_prefs;
      View juristicMethodPrefs = ViewBindings.findChildViewById(rootView, id);
      if (juristicMethodPrefs == null) {
        break missingId;
      }
      PreferenceLayoutBinding binding_juristicMethodPrefs =
          PreferenceLayoutBinding.bind(juristicMethodPrefs);

      id = R.id.locationNameLayout;
      View locationNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationNameLayout == null) {
        break missingId;
      }
      PreferenceLayoutBinding binding_locationNameLayout =
          PreferenceLayoutBinding.bind(locationNameLayout);

      id = R.id.time_zone_layout;
      View timeZoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (timeZoneLayout == null) {
        break missingId;
      }
      PreferenceLayoutBinding binding_timeZoneLayout = PreferenceLayoutBinding.bind(timeZoneLayout);

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded, so every constructor argument is non-null.
      return new PlaceEditDialogBinding((LinearLayout) rootView, adhanDefButton,
          binding_adjustingHigherLatitudesPrefs, binding_calcMethodPrefs, binding_coordinateLayout,
          binding_juristicMethodPrefs, binding_locationNameLayout, binding_timeZoneLayout,
          toolbar);
    }
    // Example: if the toolbar is absent, id still holds R.id.toolbar here, and getResourceName
    // yields a name of the form package:id/toolbar, which ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
