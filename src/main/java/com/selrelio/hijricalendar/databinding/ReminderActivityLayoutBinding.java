/*
 * Gives typed access to the reminder screen: a chip group with all, overdue, today, tomorrow and
 * upcoming chips, a horizontal scroll view, a list view, a floating action button, a footer, and a
 * layout plus section text for each of the overdue, today, tomorrow and upcoming sections. inflate
 * builds the layout resource and passes the tree to bind, while bind alone serves an existing
 * tree. bind looks up the eighteen children by id in a fixed order and throws at the first one
 * missing, naming it, so a returned binding holds no null views.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selrelio.hijricalendar.R;

public final class ReminderActivityLayoutBinding {
  /**
   * Root of the tree, kept private and reached through getRoot; it is the same object bind
   * received.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Chip allChip;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final FloatingActionButton fab;

  /**
   * Typed as plain View, so any view class fits here; callers needing a subclass must cast.
   */
  @NonNull
  public final View footer;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final ListView listView;

  @NonNull
  public final Chip overdueChip;

  @NonNull
  public final LinearLayout overdueLayout;

  @NonNull
  public final TextView overdueSectionText;

  @NonNull
  public final Chip todayChip;

  @NonNull
  public final LinearLayout todayLayout;

  @NonNull
  public final TextView todaySectionText;

  @NonNull
  public final Chip tomorrowChip;

  @NonNull
  public final LinearLayout tomorrowLayout;

  @NonNull
  public final TextView tomorrowSectionText;

  @NonNull
  public final Chip upcomingChip;

  @NonNull
  public final LinearLayout upcomingLayout;

  @NonNull
  public final TextView upcomingSectionText;

  /**
   * Private so that instances come only from bind, after all eighteen views were found.
   */
  private ReminderActivityLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Chip allChip,
      @NonNull ChipGroup chipGroup, @NonNull FloatingActionButton fab, @NonNull View footer,
      @NonNull HorizontalScrollView horizontalScrollView, @NonNull ListView listView,
      @NonNull Chip overdueChip, @NonNull LinearLayout overdueLayout,
      @NonNull TextView overdueSectionText, @NonNull Chip todayChip,
      @NonNull LinearLayout todayLayout, @NonNull TextView todaySectionText,
      @NonNull Chip tomorrowChip, @NonNull LinearLayout tomorrowLayout,
      @NonNull TextView tomorrowSectionText, @NonNull Chip upcomingChip,
      @NonNull LinearLayout upcomingLayout, @NonNull TextView upcomingSectionText) {
    this.rootView = rootView;
    this.allChip = allChip;
    this.chipGroup = chipGroup;
    this.fab = fab;
    this.footer = footer;
    this.horizontalScrollView = horizontalScrollView;
    this.listView = listView;
    this.overdueChip = overdueChip;
    this.overdueLayout = overdueLayout;
    this.overdueSectionText = overdueSectionText;
    this.todayChip = todayChip;
    this.todayLayout = todayLayout;
    this.todaySectionText = todaySectionText;
    this.tomorrowChip = tomorrowChip;
    this.tomorrowLayout = tomorrowLayout;
    this.tomorrowSectionText = tomorrowSectionText;
    this.upcomingChip = upcomingChip;
    this.upcomingLayout = upcomingLayout;
    this.upcomingSectionText = upcomingSectionText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReminderActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so root layout_ attributes are ignored and the caller attaches the
    // result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReminderActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies root layout params; attaching is left to the check below, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.reminder_activity_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReminderActivityLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each lookup below sets id before searching, so a break always leaves the id of the view that
    // was not found.
    missingId: {
      id = R.id.all_chip;
      Chip allChip = ViewBindings.findChildViewById(rootView, id);
      if (allChip == null) {
        break missingId;
      }

      id = R.id.chip_group;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.footer;
      // findChildViewById returns null for an absent id, which is what sends control to the throw.
      View footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.list_view;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      // Each section is checked as chip, then layout, then section text; a missing chip stops the
      // search before its layout and text are looked up.
      id = R.id.overdue_chip;
      Chip overdueChip = ViewBindings.findChildViewById(rootView, id);
      if (overdueChip == null) {
        break missingId;
      }

      id = R.id.overdue_layout;
      LinearLayout overdueLayout = ViewBindings.findChildViewById(rootView, id);
      if (overdueLayout == null) {
        break missingId;
      }

      id = R.id.overdue_section_text;
      TextView overdueSectionText = ViewBindings.findChildViewById(rootView, id);
      if (overdueSectionText == null) {
        break missingId;
      }

      id = R.id.today_chip;
      Chip todayChip = ViewBindings.findChildViewById(rootView, id);
      if (todayChip == null) {
        break missingId;
      }

      id = R.id.today_layout;
      LinearLayout todayLayout = ViewBindings.findChildViewById(rootView, id);
      if (todayLayout == null) {
        break missingId;
      }

      id = R.id.today_section_text;
      TextView todaySectionText = ViewBindings.findChildViewById(rootView, id);
      if (todaySectionText == null) {
        break missingId;
      }

      id = R.id.tomorrow_chip;
      Chip tomorrowChip = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowChip == null) {
        break missingId;
      }

      id = R.id.tomorrow_layout;
      LinearLayout tomorrowLayout = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowLayout == null) {
        break missingId;
      }

      id = R.id.tomorrow_section_text;
      TextView tomorrowSectionText = ViewBindings.findChildViewById(rootView, id);
      if (tomorrowSectionText == null) {
        break missingId;
      }

      id = R.id.upcoming_chip;
      Chip upcomingChip = ViewBindings.findChildViewById(rootView, id);
      if (upcomingChip == null) {
        break missingId;
      }

      id = R.id.upcoming_layout;
      LinearLayout upcomingLayout = ViewBindings.findChildViewById(rootView, id);
      if (upcomingLayout == null) {
        break missingId;
      }

      id = R.id.upcoming_section_text;
      TextView upcomingSectionText = ViewBindings.findChildViewById(rootView, id);
      if (upcomingSectionText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout, which happens only once all
      // eighteen lookups succeeded.
      return new ReminderActivityLayoutBinding((RelativeLayout) rootView, allChip, chipGroup, fab,
          footer, horizontalScrollView, listView, overdueChip, overdueLayout, overdueSectionText,
          todayChip, todayLayout, todaySectionText, tomorrowChip, tomorrowLayout,
          tomorrowSectionText, upcomingChip, upcomingLayout, upcomingSectionText);
    }
    // getResourceName turns the numeric id into its full resource name for the message; a layout
    // lacking fab reports the fab id and never checks footer or later ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
