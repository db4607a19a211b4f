/*
 * Wraps the monthly_prayer_time_layout tree: an AppBarLayout, a Toolbar and two ImageViews under a
 * RelativeLayout root. inflate builds the tree and hands it to bind, and bind can also be called
 * on an already built view. Every field is set from bind's lookups, which throw rather than leave
 * a field null.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.selrelio.hijricalendar.R;

public final class MonthlyPrayerTimeLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final ImageView headerImg;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final Toolbar toolbar;

  private MonthlyPrayerTimeLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull ImageView headerImg, @NonNull ImageView image1,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.headerImg = headerImg;
    this.image1 = image1;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MonthlyPrayerTimeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MonthlyPrayerTimeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent without attaching it. A true attachToParent then needs a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.monthly_prayer_time_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MonthlyPrayerTimeLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Views are checked as app bar, header image, image1, then toolbar, and id holds the current
    // one. Example: with header_img and toolbar both missing, the break comes at the second lookup
    // and the message names header_img.
    missingId: {
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.header_img;
      ImageView headerImg = ViewBindings.findChildViewById(rootView, id);
      if (headerImg == null) {
        break missingId;
      }

      id = R.id.image1;
      ImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // headerImg and image1 are both ImageView, so their order must match the constructor even
      // though a swap would compile. The root must be a RelativeLayout.
      return new MonthlyPrayerTimeLayoutBinding((RelativeLayout) rootView, appBarLayout, headerImg,
          image1, toolbar);
    }
    // Reached only by a break. The message carries the resource name of the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
