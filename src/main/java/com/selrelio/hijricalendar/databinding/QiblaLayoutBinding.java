/*
 * Gives typed access to the qibla screen's ad container and fragment container view. inflate
 * builds the layout resource and passes the tree to bind, which finds both children by id, ad
 * container first, and throws naming the first id it cannot find; the root must be a
 * RelativeLayout.
 */
package com.selrelio.hijricalendar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import com.selrelio.hijricalendar.R;

public final class QiblaLayoutBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  private QiblaLayoutBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout adContainer,
      @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.fragmentContainer = fragmentContainer;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QiblaLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are dropped and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QiblaLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params for the root without attaching it; the addView below does that
    // when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.qibla_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QiblaLayoutBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      return new QiblaLayoutBinding((RelativeLayout) rootView, adContainer, fragmentContainer);
    }
    // Reached only via break, so if both children are missing the ad container id is the one
    // named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
