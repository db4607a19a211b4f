/*
 * Binds the theme_activity_layout screen under a RelativeLayout root. It holds an AppBarLayout, a
 * Toolbar, a WeekView, three FrameLayout containers and a plain View with the ID transparent_view.
 * The one-argument inflate delegates to the three-argument form with no parent, which inflates,
 * attaches only if asked, and then calls bind. bind looks up the seven children in a fixed order
 * and constructs the binding only when all are present; otherwise it throws a NullPointerException
 * naming the first missing ID.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.WeekView;

public final class ThemeActivityLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final FrameLayout calendarContainer;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final View transparentView;

  @NonNull
  public final WeekView weekLayout;

  private ThemeActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout adContainer, @NonNull AppBarLayout appBarLayout,
      @NonNull FrameLayout calendarContainer, @NonNull FrameLayout fragmentContainer,
      @NonNull Toolbar toolbar, @NonNull View transparentView, @NonNull WeekView weekLayout) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.appBarLayout = appBarLayout;
    this.calendarContainer = calendarContainer;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
    this.transparentView = transparentView;
    this.weekLayout = weekLayout;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThemeActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result stands alone and its root layout params are
    // not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThemeActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; attaching is done by addView below, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.theme_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThemeActivityLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its ID in id first, and a null result breaks out of this block, so id
    // names exactly the child that was missing when the exception is built below.
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.calendar_container;
      FrameLayout calendarContainer = ViewBindings.findChildViewById(rootView, id);
      if (calendarContainer == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transparent_view;
      View transparentView = ViewBindings.findChildViewById(rootView, id);
      if (transparentView == null) {
        break missingId;
      }

      // This is the last lookup; reaching the return below means all seven IDs were found as views
      // of the expected types.
      id = R.id.week_layout;
      WeekView weekLayout = ViewBindings.findChildViewById(rootView, id);
      if (weekLayout == null) {
        break missingId;
      }

      return new ThemeActivityLayoutBinding((RelativeLayout) rootView, adContainer, appBarLayout,
          calendarContainer, fragmentContainer, toolbar, transparentView, weekLayout);
    }
    // getResourceName turns the int ID into its full resource name for the message, and it throws
    // Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
