/*
 * Binds date_convert_layout to typed fields. Its RelativeLayout root holds an app bar and toolbar,
 * NumberPickers for day, month and year plus a second trio with a 1 suffix, two MaterialCardViews
 * each paired with an AppCompatImageView, and result TextViews. The inflate overloads inflate the
 * layout unattached, optionally add it to parent, and end in bind. bind looks up fourteen required
 * ids in alphabetical order plus one optional id, result_text, which may resolve to null. The
 * first absent required id ends the lookup with a NullPointerException naming it.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.NumberPicker;

public final class DateConvertLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  /**
   * This NumberPicker is the app's own class, not android.widget.NumberPicker, so the view under
   * this id and the other picker ids must be that class or a subclass.
   */
  @NonNull
  public final NumberPicker dayPicker;

  @NonNull
  public final NumberPicker dayPicker1;

  @NonNull
  public final MaterialCardView longDateCardView;

  @NonNull
  public final AppCompatImageView longDateCopyImage;

  @NonNull
  public final TextView mainResultText;

  @NonNull
  public final NumberPicker monthPicker;

  @NonNull
  public final NumberPicker monthPicker1;

  /**
   * The only field that may be null. bind lets it through when the layout has no result_text, so
   * callers must check it before use.
   */
  @Nullable
  public final TextView resultText;

  @NonNull
  public final TextView resultText2;

  @NonNull
  public final MaterialCardView shortDateCardView;

  @NonNull
  public final AppCompatImageView shortDateCopyImage;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final NumberPicker yearPicker;

  @NonNull
  public final NumberPicker yearPicker1;

  /**
   * The parameter order matches the field order and bind's lookup order. There are six
   * NumberPicker parameters, two MaterialCardView parameters, two AppCompatImageView parameters
   * and three TextView parameters, so swapping same-typed arguments would still compile. The call
   * in bind has to keep this exact order.
   */
  private DateConvertLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull NumberPicker dayPicker,
      @NonNull NumberPicker dayPicker1, @NonNull MaterialCardView longDateCardView,
      @NonNull AppCompatImageView longDateCopyImage, @NonNull TextView mainResultText,
      @NonNull NumberPicker monthPicker, @NonNull NumberPicker monthPicker1,
      @Nullable TextView resultText, @NonNull TextView resultText2,
      @NonNull MaterialCardView shortDateCardView, @NonNull AppCompatImageView shortDateCopyImage,
      @NonNull Toolbar toolbar, @NonNull NumberPicker yearPicker,
      @NonNull NumberPicker yearPicker1) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.dayPicker = dayPicker;
    this.dayPicker1 = dayPicker1;
    this.longDateCardView = longDateCardView;
    this.longDateCopyImage = longDateCopyImage;
    this.mainResultText = mainResultText;
    this.monthPicker = monthPicker;
    this.monthPicker1 = monthPicker1;
    this.resultText = resultText;
    this.resultText2 = resultText2;
    this.shortDateCardView = shortDateCardView;
    this.shortDateCopyImage = shortDateCopyImage;
    this.toolbar = toolbar;
    this.yearPicker = yearPicker;
    this.yearPicker1 = yearPicker1;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DateConvertLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot stays false, so parent only shapes the root's layout params. Attaching happens
   * through addView, which needs a non-null parent when attachToParent is true.
   */
  @NonNull
  public static DateConvertLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.date_convert_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DateConvertLayoutBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // Each required lookup that returns null leaves this block with id still naming it. For
    // example, if month_picker1 is absent, the exception names it, and result_text and every later
    // id are never searched.
    missingId: {
      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.day_picker;
      NumberPicker dayPicker = ViewBindings.findChildViewById(rootView, id);
      if (dayPicker == null) {
        break missingId;
      }

      id = R.id.day_picker1;
      NumberPicker dayPicker1 = ViewBindings.findChildViewById(rootView, id);
      if (dayPicker1 == null) {
        break missingId;
      }

      id = R.id.long_date_card_view;
      MaterialCardView longDateCardView = ViewBindings.findChildViewById(rootView, id);
      if (longDateCardView == null) {
        break missingId;
      }

      id = R.id.long_date_copy_image;
      AppCompatImageView longDateCopyImage = ViewBindings.findChildViewById(rootView, id);
      if (longDateCopyImage == null) {
        break missingId;
      }

      id = R.id.main_result_text;
      TextView mainResultText = ViewBindings.findChildViewById(rootView, id);
      if (mainResultText == null) {
        break missingId;
      }

      id = R.id.month_picker;
      NumberPicker monthPicker = ViewBindings.findChildViewById(rootView, id);
      if (monthPicker == null) {
        break missingId;
      }

      id = R.id.month_picker1;
      NumberPicker monthPicker1 = ViewBindings.findChildViewById(rootView, id);
      if (monthPicker1 == null) {
        break missingId;
      }

      // Optional view: not present in every layout variant.
      TextView resultText = ViewBindings.findChildViewById(rootView, R.id.result_text);

      // id must be reassigned here. The optional lookup above passed R.id.result_text directly
      // without storing it, so id still held month_picker1 until this point; a null resultText
      // never leaves the block.
      id = R.id.result_text2;
      TextView resultText2 = ViewBindings.findChildViewById(rootView, id);
      if (resultText2 == null) {
        break missingId;
      }

      id = R.id.short_date_card_view;
      MaterialCardView shortDateCardView = ViewBindings.findChildViewById(rootView, id);
      if (shortDateCardView == null) {
        break missingId;
      }

      id = R.id.short_date_copy_image;
      AppCompatImageView shortDateCopyImage = ViewBindings.findChildViewById(rootView, id);
      if (shortDateCopyImage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.year_picker;
      NumberPicker yearPicker = ViewBindings.findChildViewById(rootView, id);
      if (yearPicker == null) {
        break missingId;
      }

      id = R.id.year_picker1;
      NumberPicker yearPicker1 = ViewBindings.findChildViewById(rootView, id);
      if (yearPicker1 == null) {
        break missingId;
      }

      // resultText is passed even when null. The cast requires a RelativeLayout root, otherwise it
      // throws ClassCastException.
      return new DateConvertLayoutBinding((RelativeLayout) rootView, appBarLayout, dayPicker,
          dayPicker1, longDateCardView, longDateCopyImage, mainResultText, monthPicker, monthPicker1,
          resultText, resultText2, shortDateCardView, shortDateCopyImage, toolbar, yearPicker,
          yearPicker1);
    }
    // Reached only by a break, so id holds the first required view that was not found;
    // getResourceName converts it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
