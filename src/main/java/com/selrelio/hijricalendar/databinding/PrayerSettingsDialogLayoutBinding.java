/*
 * Holds typed references to the eleven views of prayer_settings_dialog_layout: the athan card with
 * its play button and summary, and the reminder and iqamah-reminder cards. Each of those cards has
 * a switch and two LinearLayouts around its minute picker. inflate builds the layout and bind
 * finds each child by id in a fixed order. The binding is constructed only when all eleven are
 * present; otherwise a NullPointerException names the first absent id.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.selrelio.hijricalendar.R;

/**
 * Typed handles to the views of prayer_settings_dialog_layout. The minute pickers are added to
 * reminderMinutePicker and iqamahReminderMinutePicker in code.
 */
public final class PrayerSettingsDialogLayoutBinding {
  /**
   * The layout's root, cast to LinearLayout in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView athanCard;

  @NonNull
  public final ImageView athanPlayButton;

  @NonNull
  public final TextView athanSummary;

  /**
   * Distinct from iqamahReminderMinutePicker: each reminder has one LinearLayout under a *_layout
   * id and one under a *_minute_picker id, and both are required.
   */
  @NonNull
  public final LinearLayout iqamahMinutePickerLayout;

  @NonNull
  public final MaterialCardView iqamahReminder;

  @NonNull
  public final LinearLayout iqamahReminderMinutePicker;

  @NonNull
  public final SwitchCompat iqamahSwitch;

  @NonNull
  public final MaterialCardView reminderCard;

  @NonNull
  public final LinearLayout reminderMinutePicker;

  @NonNull
  public final LinearLayout reminderMinutePickerLayout;

  @NonNull
  public final SwitchCompat reminderSwitch;

  /**
   * Private so only bind, after all lookups succeed, can create an instance.
   */
  private PrayerSettingsDialogLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView athanCard, @NonNull ImageView athanPlayButton,
      @NonNull TextView athanSummary, @NonNull LinearLayout iqamahMinutePickerLayout,
      @NonNull MaterialCardView iqamahReminder, @NonNull LinearLayout iqamahReminderMinutePicker,
      @NonNull SwitchCompat iqamahSwitch, @NonNull MaterialCardView reminderCard,
      @NonNull LinearLayout reminderMinutePicker, @NonNull LinearLayout reminderMinutePickerLayout,
      @NonNull SwitchCompat reminderSwitch) {
    this.rootView = rootView;
    this.athanCard = athanCard;
    this.athanPlayButton = athanPlayButton;
    this.athanSummary = athanSummary;
    this.iqamahMinutePickerLayout = iqamahMinutePickerLayout;
    this.iqamahReminder = iqamahReminder;
    this.iqamahReminderMinutePicker = iqamahReminderMinutePicker;
    this.iqamahSwitch = iqamahSwitch;
    this.reminderCard = reminderCard;
    this.reminderMinutePicker = reminderMinutePicker;
    this.reminderMinutePickerLayout = reminderMinutePickerLayout;
    this.reminderSwitch = reminderSwitch;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrayerSettingsDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach; the caller places getRoot, for example as a
    // dialog's content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrayerSettingsDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's root; with true it would be
    // parent, and bind would look inside the wrong view.
    View root = inflater.inflate(R.layout.prayer_settings_dialog_layout, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, which requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrayerSettingsDialogLayoutBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one is reported by name.
    int id;
    // Eleven lookups in declaration order; each failed one breaks here with id still set to the
    // view it was looking for.
    missingId: {
      id = R.id.athan_card;
      MaterialCardView athanCard = ViewBindings.findChildViewById(rootView, id);
      if (athanCard == null) {
        break missingId;
      }

      id = R.id.athan_play_button;
      ImageView athanPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (athanPlayButton == null) {
        break missingId;
      }

      id = R.id.athan_summary;
      TextView athanSummary = ViewBindings.findChildViewById(rootView, id);
      if (athanSummary == null) {
        break missingId;
      }

      id = R.id.iqamah_minute_picker_layout;
      LinearLayout iqamahMinutePickerLayout = ViewBindings.findChildViewById(rootView, id);
      if (iqamahMinutePickerLayout == null) {
        break missingId;
      }

      id = R.id.iqamah_reminder;
      MaterialCardView iqamahReminder = ViewBindings.findChildViewById(rootView, id);
      if (iqamahReminder == null) {
        break missingId;
      }

      id = R.id.iqamah_reminder_minute_picker;
      LinearLayout iqamahReminderMinutePicker = ViewBindings.findChildViewById(rootView, id);
      if (iqamahReminderMinutePicker == null) {
        break missingId;
      }

      id = R.id.iqamah_switch;
      // findChildViewById is generic, so a view of another type under this id throws
      // ClassCastException on assignment instead of the missing-view error.
      SwitchCompat iqamahSwitch = ViewBindings.findChildViewById(rootView, id);
      if (iqamahSwitch == null) {
        break missingId;
      }

      id = R.id.reminder_card;
      MaterialCardView reminderCard = ViewBindings.findChildViewById(rootView, id);
      if (reminderCard == null) {
        break missingId;
      }

      id = R.id.reminder_minute_picker;
      LinearLayout reminderMinutePicker = ViewBindings.findChildViewById(rootView, id);
      if (reminderMinutePicker == null) {
        break missingId;
      }

      id = R.id.reminder_minute_picker_layout;
      LinearLayout reminderMinutePickerLayout = ViewBindings.findChildViewById(rootView, id);
      if (reminderMinutePickerLayout == null) {
        break missingId;
      }

      id = R.id.reminder_switch;
      SwitchCompat reminderSwitch = ViewBindings.findChildViewById(rootView, id);
      if (reminderSwitch == null) {
        break missingId;
      }

      // Reached only when all eleven views are non-null; the root cast fails if the layout's top
      // is not a LinearLayout.
      return new PrayerSettingsDialogLayoutBinding((LinearLayout) rootView, athanCard,
          athanPlayButton, athanSummary, iqamahMinutePickerLayout, iqamahReminder,
          iqamahReminderMinutePicker, iqamahSwitch, reminderCard, reminderMinutePicker,
          reminderMinutePickerLayout, reminderSwitch);
    }
    // Example: with no reminder_switch, the last lookup breaks out and the message ends in
    // package:id/reminder_switch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
