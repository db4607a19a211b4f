/*
 * Holds references to the views of the activity_main layout, whose root is a DrawerLayout. bind
 * looks up each child by id. The app bar, container, main layout, navigation view, toolbar and
 * week view are required, and the first one missing raises NullPointerException with its resource
 * name. The ad container and search field may be absent and are then null. inflate builds the
 * layout and passes it to bind.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.WeekView;

public final class ActivityMainBinding {
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Null when the inflated layout has no ad_container view, so check it before use.
   */
  @Nullable
  public final FrameLayout adContainer;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final FrameLayout container;

  /**
   * This is the same object that getRoot returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final NavigationView navView;

  /**
   * Null when the inflated layout has no search_edit view.
   */
  @Nullable
  public final EditText searchEdit;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final WeekView weekLayout;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @Nullable FrameLayout adContainer,
      @NonNull AppBarLayout appBarLayout, @NonNull FrameLayout container,
      @NonNull DrawerLayout drawerLayout, @NonNull RelativeLayout mainLayout,
      @NonNull NavigationView navView, @Nullable EditText searchEdit,
      @NonNull MaterialToolbar toolbar, @NonNull WeekView weekLayout) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.appBarLayout = appBarLayout;
    this.container = container;
    this.drawerLayout = drawerLayout;
    this.mainLayout = mainLayout;
    this.navView = navView;
    this.searchEdit = searchEdit;
    this.toolbar = toolbar;
    this.weekLayout = weekLayout;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach off and then adding by hand keeps the parent's layout parameters on
    // the root. With attachToParent true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing required view;
    // the ad container and the search field are optional.
    int id;
    missingId: {
      // Looked up without setting id, so its absence never triggers the missing-view error.
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, R.id.ad_container);

      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      // The root itself serves as the drawer, and this cast throws ClassCastException if the
      // layout's root is of another type.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.main_layout;
      RelativeLayout mainLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      // Optional like the ad container: a missing search field leaves id unchanged and does not
      // break out of the block.
      EditText searchEdit = ViewBindings.findChildViewById(rootView, R.id.search_edit);

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.week_layout;
      WeekView weekLayout = ViewBindings.findChildViewById(rootView, id);
      if (weekLayout == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, adContainer, appBarLayout, container,
          drawerLayout, mainLayout, navView, searchEdit, toolbar, weekLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
