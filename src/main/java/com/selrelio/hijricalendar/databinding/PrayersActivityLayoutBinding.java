/*
 * Gives typed access to the prayer screen's views: app bar and toolbar, progress circle, city and
 * date texts, three cards, date navigation view and buttons, next-prayer card, place chips and the
 * prayer time view. inflate builds the tree from the layout resource and hands it to bind; bind
 * alone works on an existing tree. bind fetches each required child by id in a fixed sequence and
 * aborts at the first missing one by throwing with its resource name, so a returned binding
 * carries only non-null views.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.DateNavigationView;
import com.selrelio.hijricalendar.customViews.NextPrayerCardView;
import com.selrelio.hijricalendar.customViews.PlaceChipGroup;
import com.selrelio.hijricalendar.customViews.PrayerProgressCircle;
import com.selrelio.hijricalendar.customViews.PrayerTimeView;

public final class PrayersActivityLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final PrayerProgressCircle circleProgress;

  @NonNull
  public final TextView cityNameText;

  @NonNull
  public final DateNavigationView dateNavView;

  @NonNull
  public final TextView dateText1;

  @NonNull
  public final MaterialCardView header;

  @NonNull
  public final MaterialCardView monthlyTimeCard;

  @NonNull
  public final MaterialCardView navLayout;

  @NonNull
  public final AppCompatImageButton nextDateButton;

  @NonNull
  public final NextPrayerCardView nextPrayerCard;

  @NonNull
  public final PlaceChipGroup placeChipGroup;

  @NonNull
  public final PrayerTimeView prayerView;

  @NonNull
  public final AppCompatImageButton prevDateButton;

  /**
   * Same object as rootView, exposed as a public field; getRoot returns it too.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private so that only bind builds instances, once every required view has been found.
   */
  private PrayersActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull PrayerProgressCircle circleProgress,
      @NonNull TextView cityNameText, @NonNull DateNavigationView dateNavView,
      @NonNull TextView dateText1, @NonNull MaterialCardView header,
      @NonNull MaterialCardView monthlyTimeCard, @NonNull MaterialCardView navLayout,
      @NonNull AppCompatImageButton nextDateButton, @NonNull NextPrayerCardView nextPrayerCard,
      @NonNull PlaceChipGroup placeChipGroup, @NonNull PrayerTimeView prayerView,
      @NonNull AppCompatImageButton prevDateButton, @NonNull RelativeLayout root,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.circleProgress = circleProgress;
    this.cityNameText = cityNameText;
    this.dateNavView = dateNavView;
    this.dateText1 = dateText1;
    this.header = header;
    this.monthlyTimeCard = monthlyTimeCard;
    this.navLayout = navLayout;
    this.nextDateButton = nextDateButton;
    this.nextPrayerCard = nextPrayerCard;
    this.placeChipGroup = placeChipGroup;
    this.prayerView = prayerView;
    this.prevDateButton = prevDateButton;
    this.root = root;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrayersActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so LayoutInflater ignores layout_ attributes on the root element and the
    // caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrayersActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, while parent is still used to build the root's
    // layout params; attaching happens below if asked.
    View root = inflater.inflate(R.layout.prayers_activity_layout, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrayersActivityLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below, skipping the lookups
    // after it.
    missingId: {
      id = R.id.app_bar_layout;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.circle_progress;
      PrayerProgressCircle circleProgress = ViewBindings.findChildViewById(rootView, id);
      if (circleProgress == null) {
        break missingId;
      }

      id = R.id.city_name_text;
      TextView cityNameText = ViewBindings.findChildViewById(rootView, id);
      if (cityNameText == null) {
        break missingId;
      }

      id = R.id.date_nav_view;
      DateNavigationView dateNavView = ViewBindings.findChildViewById(rootView, id);
      if (dateNavView == null) {
        break missingId;
      }

      id = R.id.date_text1;
      TextView dateText1 = ViewBindings.findChildViewById(rootView, id);
      if (dateText1 == null) {
        break missingId;
      }

      id = R.id.header;
      MaterialCardView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.monthly_time_card;
      MaterialCardView monthlyTimeCard = ViewBindings.findChildViewById(rootView, id);
      if (monthlyTimeCard == null) {
        break missingId;
      }

      id = R.id.nav_layout;
      MaterialCardView navLayout = ViewBindings.findChildViewById(rootView, id);
      if (navLayout == null) {
        break missingId;
      }

      id = R.id.nextDateButton;
      AppCompatImageButton nextDateButton = ViewBindings.findChildViewById(rootView, id);
      if (nextDateButton == null) {
        break missingId;
      }

      id = R.id.next_prayer_card;
      NextPrayerCardView nextPrayerCard = ViewBindings.findChildViewById(rootView, id);
      if (nextPrayerCard == null) {
        break missingId;
      }

      id = R.id.place_chip_group;
      PlaceChipGroup placeChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (placeChipGroup == null) {
        break missingId;
      }

      id = R.id.prayerView;
      PrayerTimeView prayerView = ViewBindings.findChildViewById(rootView, id);
      if (prayerView == null) {
        break missingId;
      }

      id = R.id.prevDateButton;
      AppCompatImageButton prevDateButton = ViewBindings.findChildViewById(rootView, id);
      if (prevDateButton == null) {
        break missingId;
      }

      // The root needs no lookup: it is rootView cast, which throws ClassCastException here,
      // before the toolbar check, if the root is not a RelativeLayout.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView and root are the same view, passed twice so both getRoot and the root field
      // return it.
      return new PrayersActivityLayoutBinding((RelativeLayout) rootView, appBarLayout,
          circleProgress, cityNameText, dateNavView, dateText1, header, monthlyTimeCard, navLayout,
          nextDateButton, nextPrayerCard, placeChipGroup, prayerView, prevDateButton, root, toolbar);
    }
    // Only reached by a break; if header and toolbar are both missing, header is looked up first,
    // so its resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
