/*
 * Holds direct references to the views of the activity_compass layout, so callers need no repeated
 * lookups. inflate creates the layout and passes it to bind, which looks up each required child by
 * id in a fixed order. The binding is built only when every child is found; otherwise bind throws
 * NullPointerException naming the first missing id. getRoot returns the inflated RelativeLayout,
 * which the public root field also exposes.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.CompassView;

public final class ActivityCompassBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final TextView angleText;

  @NonNull
  public final LinearLayout bottomLayout;

  @NonNull
  public final ImageView closeImg;

  @NonNull
  public final CompassView compassView;

  @NonNull
  public final TextView directionInfoText;

  @NonNull
  public final View directionView;

  @NonNull
  public final AppCompatImageView locationImg;

  @NonNull
  public final SwitchCompat qiblaSwitch;

  /**
   * This is the same object as the view returned by getRoot; bind assigns it by casting rather
   * than by lookup.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView strengthText;

  private ActivityCompassBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout adContainer, @NonNull TextView angleText,
      @NonNull LinearLayout bottomLayout, @NonNull ImageView closeImg,
      @NonNull CompassView compassView, @NonNull TextView directionInfoText,
      @NonNull View directionView, @NonNull AppCompatImageView locationImg,
      @NonNull SwitchCompat qiblaSwitch, @NonNull RelativeLayout root,
      @NonNull TextView strengthText) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.angleText = angleText;
    this.bottomLayout = bottomLayout;
    this.closeImg = closeImg;
    this.compassView = compassView;
    this.directionInfoText = directionInfoText;
    this.directionView = directionView;
    this.locationImg = locationImg;
    this.qiblaSwitch = qiblaSwitch;
    this.root = root;
    this.strengthText = strengthText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from one and is not attached.
   */
  @NonNull
  public static ActivityCompassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCompassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach off even when attachToParent is true, so the parent supplies only
    // layout parameters, and then attaches by hand. With attachToParent true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_compass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root view must be a RelativeLayout, or the cast when building the binding throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityCompassBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view.
    int id;
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.angle_text;
      TextView angleText = ViewBindings.findChildViewById(rootView, id);
      if (angleText == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.close_img;
      ImageView closeImg = ViewBindings.findChildViewById(rootView, id);
      if (closeImg == null) {
        break missingId;
      }

      id = R.id.compass_view;
      CompassView compassView = ViewBindings.findChildViewById(rootView, id);
      if (compassView == null) {
        break missingId;
      }

      id = R.id.direction_info_text;
      TextView directionInfoText = ViewBindings.findChildViewById(rootView, id);
      if (directionInfoText == null) {
        break missingId;
      }

      id = R.id.direction_view;
      View directionView = ViewBindings.findChildViewById(rootView, id);
      if (directionView == null) {
        break missingId;
      }

      id = R.id.location_img;
      AppCompatImageView locationImg = ViewBindings.findChildViewById(rootView, id);
      if (locationImg == null) {
        break missingId;
      }

      id = R.id.qibla_switch;
      SwitchCompat qiblaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (qiblaSwitch == null) {
        break missingId;
      }

      // The root is taken from rootView itself rather than looked up, so it can never be the
      // missing view.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.strength_text;
      TextView strengthText = ViewBindings.findChildViewById(rootView, id);
      if (strengthText == null) {
        break missingId;
      }

      return new ActivityCompassBinding((RelativeLayout) rootView, adContainer, angleText,
          bottomLayout, closeImg, compassView, directionInfoText, directionView, locationImg,
          qiblaSwitch, root, strengthText);
    }
    // Turns the numeric id into its resource name, in the form package:id/name, for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
