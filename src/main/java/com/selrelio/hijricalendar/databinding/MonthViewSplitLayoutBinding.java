/*
 * Wraps the month_view_split_layout tree in typed references. These are an app bar with a toolbar,
 * a ViewPager2, a list view with an empty-state text, a bottom layout, and two views that may be
 * absent. bind requires six views and throws, naming the first missing one. divider and weekLayout
 * skip that check and may stay null, and their @Nullable fields tell callers to test them. Both
 * inflate overloads build the tree and then go through bind.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.WeekView;

public final class MonthViewSplitLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final LinearLayout bottomLayout;

  /**
   * Null when the bound tree has no divider view. bind does not fail for it.
   */
  @Nullable
  public final View divider;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView listView1;

  @NonNull
  public final Toolbar toolbar2;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Null when the bound tree has no week_layout view. When found, it must be a WeekView or the
   * lookup throws ClassCastException.
   */
  @Nullable
  public final WeekView weekLayout;

  private MonthViewSplitLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull LinearLayout bottomLayout,
      @Nullable View divider, @NonNull TextView empty, @NonNull ListView listView1,
      @NonNull Toolbar toolbar2, @NonNull ViewPager2 viewPager, @Nullable WeekView weekLayout) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomLayout = bottomLayout;
    this.divider = divider;
    this.empty = empty;
    this.listView1 = listView1;
    this.toolbar2 = toolbar2;
    this.viewPager = viewPager;
    this.weekLayout = weekLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MonthViewSplitLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MonthViewSplitLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Building layout params from parent without attaching keeps attach under this method's
    // control. A true attachToParent requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.month_view_split_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MonthViewSplitLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The six required lookups store their id first, so a break reports the first absent one.
    // Example: with empty and viewPager both missing, the message names empty. The two optional
    // lookups pass R.id directly and never touch id, so their absence cannot trigger a break or
    // change the reported name.
    missingId: {
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      // Optional: not present in every layout variant
      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list_view1;
      ListView listView1 = ViewBindings.findChildViewById(rootView, id);
      if (listView1 == null) {
        break missingId;
      }

      id = R.id.toolbar2;
      Toolbar toolbar2 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar2 == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Optional: not present in every layout variant
      WeekView weekLayout = ViewBindings.findChildViewById(rootView, R.id.week_layout);

      // The root must be a LinearLayout for the cast. A null divider or weekLayout is passed
      // through unchanged.
      return new MonthViewSplitLayoutBinding((LinearLayout) rootView, appBarLayout, bottomLayout,
          divider, empty, listView1, toolbar2, viewPager, weekLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
