/*
 * A settings entry that shows a banner ad inside its own row. The row layout is set when the entry
 * is built. Each time the list binds the row, the entry checks whether ads should be shown and
 * adds and loads a single AdView into the empty LinearLayout root.
 */
package com.selrelio.hijricalendar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.gms.ads.AdView;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class AdPreference extends Preference {

    /**
     * The context is kept from construction because binding needs it later, both for the ad check
     * and as the host activity.
     */
    private Context mContext;

    public AdPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setLayoutResource(R.layout.ad_prefs_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        LinearLayout layout = (LinearLayout) holder.itemView;

        boolean enabled = ViewUtil.shouldShowAds(mContext);

        // The child-count check makes the ad get created and loaded only once per row view; later
        // binds of the same view find the AdView already present and leave it alone.
        if(layout.getChildCount() == 0 && enabled) {
            // add adView
            AdView adView = new AdView(mContext);
            adView.setAdUnitId(mContext.getString(R.string.adPrefsUnitId));
            // The stored context is cast to AppCompatActivity, so this entry only works when it is
            // inflated directly with an activity context.
            adView.setAdSize(ViewUtil.getAdSize2(((AppCompatActivity)mContext)));

            layout.addView(adView);
            ViewUtil.loadAdView(mContext, adView);
        }
    }

}
