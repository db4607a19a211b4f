/*
 * Turns the fragment_compass view tree into one object with twelve typed child views and the
 * RelativeLayout root. The children include a CompassView4, a ProgressBar, four image views and
 * several text views. Callers get an instance from inflate, which builds the tree and then calls
 * bind, or from bind on a tree that already exists. bind checks the views in a fixed order and
 * either returns a complete instance or throws, so every public field is non-null once an instance
 * exists.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.CompassView4;

public final class FragmentCompassBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView arrow1;

  @NonNull
  public final CardView cardView1;

  @NonNull
  public final AppCompatImageView closeImg;

  @NonNull
  public final CompassView4 compassView;

  @NonNull
  public final LinearLayoutCompat contentLayout;

  @NonNull
  public final MaterialTextView degreeText;

  @NonNull
  public final AppCompatImageView image1;

  @NonNull
  public final TextView locationNameText;

  @NonNull
  public final ProgressBar progress1;

  @NonNull
  public final MaterialTextView qiblaDegreeText;

  @NonNull
  public final AppCompatImageView settingsImg;

  @NonNull
  public final MaterialTextView strengthText;

  private FragmentCompassBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView arrow1, @NonNull CardView cardView1,
      @NonNull AppCompatImageView closeImg, @NonNull CompassView4 compassView,
      @NonNull LinearLayoutCompat contentLayout, @NonNull MaterialTextView degreeText,
      @NonNull AppCompatImageView image1, @NonNull TextView locationNameText,
      @NonNull ProgressBar progress1, @NonNull MaterialTextView qiblaDegreeText,
      @NonNull AppCompatImageView settingsImg, @NonNull MaterialTextView strengthText) {
    this.rootView = rootView;
    this.arrow1 = arrow1;
    this.cardView1 = cardView1;
    this.closeImg = closeImg;
    this.compassView = compassView;
    this.contentLayout = contentLayout;
    this.degreeText = degreeText;
    this.image1 = image1;
    this.locationNameText = locationNameText;
    this.progress1 = progress1;
    this.qiblaDegreeText = qiblaDegreeText;
    this.settingsImg = settingsImg;
    this.strengthText = strengthText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCompassBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, and the view
    // is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCompassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still gives the root layout params suited to that
    // container. The root is added on the next line only when asked, and that needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_compass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCompassBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before every search, so after a break it names the first missing view, and later
    // views are never searched. Example: if close_img and strengthText are both absent, the third
    // lookup breaks and the message names close_img.
    missingId: {
      id = R.id.arrow1;
      AppCompatImageView arrow1 = ViewBindings.findChildViewById(rootView, id);
      if (arrow1 == null) {
        break missingId;
      }

      id = R.id.cardView1;
      CardView cardView1 = ViewBindings.findChildViewById(rootView, id);
      if (cardView1 == null) {
        break missingId;
      }

      id = R.id.close_img;
      AppCompatImageView closeImg = ViewBindings.findChildViewById(rootView, id);
      if (closeImg == null) {
        break missingId;
      }

      id = R.id.compass_view;
      // The generic lookup result is cast to the declared type at the assignment. A view with this
      // id but of another class throws ClassCastException instead of breaking to the missing-id
      // message.
      CompassView4 compassView = ViewBindings.findChildViewById(rootView, id);
      if (compassView == null) {
        break missingId;
      }

      id = R.id.content_layout;
      LinearLayoutCompat contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.degree_text;
      MaterialTextView degreeText = ViewBindings.findChildViewById(rootView, id);
      if (degreeText == null) {
        break missingId;
      }

      id = R.id.image1;
      AppCompatImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.location_name_text;
      TextView locationNameText = ViewBindings.findChildViewById(rootView, id);
      if (locationNameText == null) {
        break missingId;
      }

      id = R.id.progress1;
      ProgressBar progress1 = ViewBindings.findChildViewById(rootView, id);
      if (progress1 == null) {
        break missingId;
      }

      id = R.id.qibla_degree_text;
      MaterialTextView qiblaDegreeText = ViewBindings.findChildViewById(rootView, id);
      if (qiblaDegreeText == null) {
        break missingId;
      }

      id = R.id.settings_img;
      AppCompatImageView settingsImg = ViewBindings.findChildViewById(rootView, id);
      if (settingsImg == null) {
        break missingId;
      }

      id = R.id.strengthText;
      MaterialTextView strengthText = ViewBindings.findChildViewById(rootView, id);
      if (strengthText == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Four of them are
      // AppCompatImageView and three are MaterialTextView, so a swapped pair would still compile.
      // The root cast needs a RelativeLayout.
      return new FragmentCompassBinding((RelativeLayout) rootView, arrow1, cardView1, closeImg,
          compassView, contentLayout, degreeText, image1, locationNameText, progress1,
          qiblaDegreeText, settingsImg, strengthText);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
