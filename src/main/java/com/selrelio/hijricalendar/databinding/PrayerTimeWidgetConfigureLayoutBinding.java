/*
 * Wraps the configure screen's view tree, giving typed references to its ad container, app bar,
 * toolbar, fragment container, preview card and the nested widget layout. inflate builds the tree
 * from the layout resource and hands it to bind, while bind alone serves a tree that already
 * exists. bind looks up each required child by id in a fixed order, stops at the first one absent
 * and throws with that id's resource name, so a returned binding holds no null views. The nested
 * widget tree goes to PrayerTimeWidgetLayoutBinding.bind, so its image must also be present.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.selrelio.hijricalendar.R;

public final class PrayerTimeWidgetConfigureLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final PrayerTimeWidgetLayoutBinding widget;

  @NonNull
  public final CardView widgetPreviewLayout;

  /**
   * Private so that instances come only from bind, once every lookup has returned a non-null view.
   */
  private PrayerTimeWidgetConfigureLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout adContainer, @NonNull AppBarLayout appBarLayout,
      @NonNull FrameLayout fragmentContainer, @NonNull Toolbar toolbar,
      @NonNull PrayerTimeWidgetLayoutBinding widget, @NonNull CardView widgetPreviewLayout) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.appBarLayout = appBarLayout;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
    this.widget = widget;
    this.widgetPreviewLayout = widgetPreviewLayout;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrayerTimeWidgetConfigureLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater drops the layout_ attributes on the root, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrayerTimeWidgetConfigureLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root get layout params from it, but false keeps it detached;
    // attaching happens below only on request.
    View root = inflater.inflate(R.layout.prayer_time_widget_configure_layout, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrayerTimeWidgetConfigureLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Any break leaves this block and falls through to the throw below; only the return inside it
    // exits normally.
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

      id = R.id.widget;
      View widget = ViewBindings.findChildViewById(rootView, id);
      if (widget == null) {
        break missingId;
      }
      // A missing image inside the widget tree surfaces as that binding's own exception, not
      // through missingId here.
      PrayerTimeWidgetLayoutBinding binding_widget = PrayerTimeWidgetLayoutBinding.bind(widget);

      id = R.id.widget_preview_layout;
      CardView widgetPreviewLayout = ViewBindings.findChildViewById(rootView, id);
      if (widgetPreviewLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout, and only after all
      // children were found.
      return new PrayerTimeWidgetConfigureLayoutBinding((RelativeLayout) rootView, adContainer,
          appBarLayout, fragmentContainer, toolbar, binding_widget, widgetPreviewLayout);
    }
    // Reached only via break, so a tree lacking both toolbar and widget reports the toolbar id,
    // since it is looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
