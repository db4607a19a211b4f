/*
 * Binds a LinearLayout root holding an app bar, a MaterialToolbar, a calendar container and a
 * SwitchCompat to typed fields. Only bind is offered, so the caller supplies a view it has already
 * inflated. bind finds the four ids in order and builds the instance only when every one is
 * present; otherwise it throws a NullPointerException naming the first absent id.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.selrelio.hijricalendar.R;

public final class CalToDisplayBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout calendarContainer;

  @NonNull
  public final SwitchCompat switch1;

  @NonNull
  public final MaterialToolbar toolbar;

  private CalToDisplayBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout appBarLayout,
      @NonNull LinearLayout calendarContainer, @NonNull SwitchCompat switch1,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.calendarContainer = calendarContainer;
    this.switch1 = switch1;
    this.toolbar = toolbar;
  }

  /**
   * This is the only way to get an instance. rootView must already be inflated and must be a
   * LinearLayout, or the final cast throws ClassCastException.
   */
  @NonNull
  public static CalToDisplayBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    missingId: {
      // app_bar_layout is searched first, so a view lacking several of these ids reports
      // app_bar_layout.
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.calendar_container;
      LinearLayout calendarContainer = ViewBindings.findChildViewById(rootView, id);
      if (calendarContainer == null) {
        break missingId;
      }

      id = R.id.switch1;
      SwitchCompat switch1 = ViewBindings.findChildViewById(rootView, id);
      if (switch1 == null) {
        break missingId;
      }

      // Here the toolbar id must resolve to a MaterialToolbar, while the dialog binding types the
      // same id name as an androidx Toolbar. The required class depends on the layout being bound.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new CalToDisplayBinding((LinearLayout) rootView, appBarLayout, calendarContainer,
          switch1, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
