/*
 * Maps an already built month widget view tree onto sixteen typed fields. These cover a header
 * image and frame, next, previous, settings and today images, two linear layouts, six row images
 * raw1 to raw6, and a weekday image. Unlike the other bindings here it has no inflate and no
 * getRoot, so an instance comes only from bind on an existing tree, as
 * MonthWidgetPreviewLayoutBinding does for its widget1 child. bind either fills every field or
 * throws.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

public final class MonthWidgetLayoutBinding {
  /**
   * Kept from the cast in bind. This class offers no getter for it, so callers reach the tree
   * through the child fields.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView headerBackgroundImg;

  @NonNull
  public final FrameLayout headerLayout;

  @NonNull
  public final ImageView imageMonthText;

  @NonNull
  public final ImageView imgNext;

  @NonNull
  public final ImageView imgPrev;

  @NonNull
  public final ImageView imgSettings;

  @NonNull
  public final ImageView imgToday;

  @NonNull
  public final LinearLayout monthLayout;

  @NonNull
  public final LinearLayout navBarLayout;

  /**
   * raw1 to raw6 are six separate fields, each with its own id and its own required lookup.
   * Nothing here groups them into a collection.
   */
  @NonNull
  public final ImageView raw1;

  @NonNull
  public final ImageView raw2;

  @NonNull
  public final ImageView raw3;

  @NonNull
  public final ImageView raw4;

  @NonNull
  public final ImageView raw5;

  @NonNull
  public final ImageView raw6;

  @NonNull
  public final ImageView weekDaysImage;

  private MonthWidgetLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView headerBackgroundImg, @NonNull FrameLayout headerLayout,
      @NonNull ImageView imageMonthText, @NonNull ImageView imgNext, @NonNull ImageView imgPrev,
      @NonNull ImageView imgSettings, @NonNull ImageView imgToday,
      @NonNull LinearLayout monthLayout, @NonNull LinearLayout navBarLayout,
      @NonNull ImageView raw1, @NonNull ImageView raw2, @NonNull ImageView raw3,
      @NonNull ImageView raw4, @NonNull ImageView raw5, @NonNull ImageView raw6,
      @NonNull ImageView weekDaysImage) {
    this.rootView = rootView;
    this.headerBackgroundImg = headerBackgroundImg;
    this.headerLayout = headerLayout;
    this.imageMonthText = imageMonthText;
    this.imgNext = imgNext;
    this.imgPrev = imgPrev;
    this.imgSettings = imgSettings;
    this.imgToday = imgToday;
    this.monthLayout = monthLayout;
    this.navBarLayout = navBarLayout;
    this.raw1 = raw1;
    this.raw2 = raw2;
    this.raw3 = raw3;
    this.raw4 = raw4;
    this.raw5 = raw5;
    this.raw6 = raw6;
    this.weekDaysImage = weekDaysImage;
  }

  @NonNull
  public static MonthWidgetLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and each stores its id before searching. Example: if img_today
    // and raw3 are both missing, the seventh lookup breaks and the message names img_today, while
    // raw3 is never searched.
    missingId: {
      id = R.id.header_background_img;
      ImageView headerBackgroundImg = ViewBindings.findChildViewById(rootView, id);
      if (headerBackgroundImg == null) {
        break missingId;
      }

      id = R.id.header_layout;
      FrameLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.image_month_text;
      ImageView imageMonthText = ViewBindings.findChildViewById(rootView, id);
      if (imageMonthText == null) {
        break missingId;
      }

      id = R.id.img_next;
      ImageView imgNext = ViewBindings.findChildViewById(rootView, id);
      if (imgNext == null) {
        break missingId;
      }

      id = R.id.img_prev;
      ImageView imgPrev = ViewBindings.findChildViewById(rootView, id);
      if (imgPrev == null) {
        break missingId;
      }

      id = R.id.img_settings;
      ImageView imgSettings = ViewBindings.findChildViewById(rootView, id);
      if (imgSettings == null) {
        break missingId;
      }

      id = R.id.img_today;
      ImageView imgToday = ViewBindings.findChildViewById(rootView, id);
      if (imgToday == null) {
        break missingId;
      }

      id = R.id.month_layout;
      LinearLayout monthLayout = ViewBindings.findChildViewById(rootView, id);
      if (monthLayout == null) {
        break missingId;
      }

      id = R.id.nav_bar_layout;
      LinearLayout navBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (navBarLayout == null) {
        break missingId;
      }

      id = R.id.raw1;
      ImageView raw1 = ViewBindings.findChildViewById(rootView, id);
      if (raw1 == null) {
        break missingId;
      }

      id = R.id.raw2;
      ImageView raw2 = ViewBindings.findChildViewById(rootView, id);
      if (raw2 == null) {
        break missingId;
      }

      id = R.id.raw3;
      ImageView raw3 = ViewBindings.findChildViewById(rootView, id);
      if (raw3 == null) {
        break missingId;
      }

      id = R.id.raw4;
      ImageView raw4 = ViewBindings.findChildViewById(rootView, id);
      if (raw4 == null) {
        break missingId;
      }

      id = R.id.raw5;
      ImageView raw5 = ViewBindings.findChildViewById(rootView, id);
      if (raw5 == null) {
        break missingId;
      }

      id = R.id.raw6;
      ImageView raw6 = ViewBindings.findChildViewById(rootView, id);
      if (raw6 == null) {
        break missingId;
      }

      id = R.id.week_days_image;
      // A view found with the right id but another class throws ClassCastException on assignment
      // rather than a missing-id error.
      ImageView weekDaysImage = ViewBindings.findChildViewById(rootView, id);
      if (weekDaysImage == null) {
        break missingId;
      }

      // Thirteen of the sixteen children are ImageView, so arguments out of order would still
      // compile. They must match the constructor's parameter order. The root must be a
      // RelativeLayout.
      return new MonthWidgetLayoutBinding((RelativeLayout) rootView, headerBackgroundImg,
          headerLayout, imageMonthText, imgNext, imgPrev, imgSettings, imgToday, monthLayout,
          navBarLayout, raw1, raw2, raw3, raw4, raw5, raw6, weekDaysImage);
    }
    // Only a break reaches here. getResourceName gives the id's package:type/name string for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
