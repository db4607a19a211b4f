/*
 * Holds typed references to the views of the reminder_list_item_1 layout, so callers can reach
 * them without repeated lookups. Either inflate method builds the layout and then passes its root
 * to bind. bind resolves each required child by ID and constructs the instance, and it can also be
 * called on a view inflated elsewhere. Construction succeeds only when every child is found, so
 * all public fields are non-null for the life of the binding.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.selrelio.hijricalendar.R;

public final class ReminderListItem1Binding {
  /**
   * The root of the inflated layout, which getRoot returns; eventDetailLayout refers to this same
   * object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final View colorView;

  @NonNull
  public final TextView durationText1;

  /**
   * Not a child lookup: bind assigns the root view itself here, so this field and getRoot return
   * the same RelativeLayout.
   */
  @NonNull
  public final RelativeLayout eventDetailLayout;

  @NonNull
  public final TextView eventStartDateText;

  @NonNull
  public final TextView eventStartTimeText;

  @NonNull
  public final TextView eventTitleText;

  @NonNull
  public final TextView repeatText1;

  private ReminderListItem1Binding(@NonNull RelativeLayout rootView,
      @NonNull MaterialCardView cardView, @NonNull CheckBox checkBox, @NonNull View colorView,
      @NonNull TextView durationText1, @NonNull RelativeLayout eventDetailLayout,
      @NonNull TextView eventStartDateText, @NonNull TextView eventStartTimeText,
      @NonNull TextView eventTitleText, @NonNull TextView repeatText1) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.checkBox = checkBox;
    this.colorView = colorView;
    this.durationText1 = durationText1;
    this.eventDetailLayout = eventDetailLayout;
    this.eventStartDateText = eventStartDateText;
    this.eventStartTimeText = eventStartTimeText;
    this.eventTitleText = eventTitleText;
    this.repeatText1 = repeatText1;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReminderListItem1Binding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, nothing is attached and the inflater has no container to resolve the
    // root's layout params against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReminderListItem1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the root rather than the parent,
    // and attaching happens explicitly next. A true attachToParent needs a non-null parent, since
    // addView is called on it.
    View root = inflater.inflate(R.layout.reminder_list_item_1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReminderListItem1Binding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching. The first missing child breaks out of this
    // labeled block with id still naming it, which skips the return. For example, if check_box is
    // absent, id holds R.id.check_box and the exception reports that resource name.
    missingId: {
      id = R.id.card_view;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.color_view;
      View colorView = ViewBindings.findChildViewById(rootView, id);
      if (colorView == null) {
        break missingId;
      }

      id = R.id.duration_text1;
      TextView durationText1 = ViewBindings.findChildViewById(rootView, id);
      if (durationText1 == null) {
        break missingId;
      }

      // Casts the root to RelativeLayout; a root of any other type throws ClassCastException here,
      // before the remaining lookups run.
      RelativeLayout eventDetailLayout = (RelativeLayout) rootView;

      id = R.id.event_start_date_text;
      TextView eventStartDateText = ViewBindings.findChildViewById(rootView, id);
      if (eventStartDateText == null) {
        break missingId;
      }

      id = R.id.event_start_time_text;
      TextView eventStartTimeText = ViewBindings.findChildViewById(rootView, id);
      if (eventStartTimeText == null) {
        break missingId;
      }

      id = R.id.event_title_text;
      TextView eventTitleText = ViewBindings.findChildViewById(rootView, id);
      if (eventTitleText == null) {
        break missingId;
      }

      id = R.id.repeat_text1;
      TextView repeatText1 = ViewBindings.findChildViewById(rootView, id);
      if (repeatText1 == null) {
        break missingId;
      }

      return new ReminderListItem1Binding((RelativeLayout) rootView, cardView, checkBox, colorView,
          durationText1, eventDetailLayout, eventStartDateText, eventStartTimeText, eventTitleText,
          repeatText1);
    }
    // Reached only through a break, so id is the first ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
