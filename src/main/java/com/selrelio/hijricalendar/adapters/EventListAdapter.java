/*
 * Binds a list of calendar events to cards that show a colour, a title and a time label, and can
 * place one shared banner ad in the first row. Callers pass the list to setEvents and may set the
 * reference time with setTimeInMillis. Each getView call fills a recycled ListItemHolder, sets the
 * title and reminder icon, and builds the time text by comparing the event's start and end day
 * numbers with the current day. The single AdView is built once and attached to the first row
 * after each data change, and notifyDataSetChanged detaches it so it can be attached again.
 * Tapping a card either passes the tap to the list's item-click listener or opens the details
 * screen.
 */
package com.selrelio.hijricalendar.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.card.MaterialCardView;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.activities.EventDetailsActivity;
import com.selrelio.hijricalendar.calendar.CEvent;
import com.selrelio.hijricalendar.utils.CEventUtil;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.util.List;

public class EventListAdapter extends BaseAdapter {

    /**
     * Holds the reference time; its day number is kept in mCurrentJd and its millis are sent to
     * the details screen.
     */
    private DateTime mCalendar = new DateTime();
    private final Context mContext;
    private List mEvents;
    private Dialog mDialog;
    private final LayoutInflater mInflater;
    private boolean mShowAdsItem = true;
    private AdView mAdView;
    private boolean mAdLoaded = false;
    /**
     * Reused scratch values, overwritten by setEventTime for each bound row and then read by
     * getTimeStr, so getTimeStr is only meaningful right after setEventTime.
     */
    private DateTime mStartDate = new DateTime();
    private DateTime mEndDate = new DateTime();
    private boolean mIsRTL;
    private boolean mIsHijri = true;
    private final Drawable mReminderDrawable;
    /**
     * Day number of the reference time, compared with event start and end day numbers to pick the
     * time label format.
     */
    private int mCurrentJd;

    public EventListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCalendar.convert(true);
        mCurrentJd = mCalendar.getJulianDay();
        float density = mContext.getResources().getDisplayMetrics().density;
        mReminderDrawable = ViewUtil.getDrawable(mContext, R.drawable.ic_notifications_white_24dp);
        DrawableCompat.setTint(mReminderDrawable, Color.WHITE);
        // setCompoundDrawables uses the drawable's existing bounds, so they are fixed here to 16dp
        // converted to pixels; at density 2.0 that is 32 by 32 pixels.
        mReminderDrawable.setBounds(0, 0, (int) (16 * density), (int) (16 * density));
        mIsRTL = mContext.getResources().getBoolean(R.bool.right_to_left);
    }

    // Builds the time label depending on how the event's days relate to the current day.
    private String getTimeStr(int startDay, int endDay) {
        String s;
        // Example: current day 100 with an event from day 99 to day 101 gives both dates, start
        // day 100 and end day 102 gives the start time and the end date, start day 98 and end day
        // 100 gives the start date and the end time, and a single-day event gives only the start
        // time.
        if (mCurrentJd > startDay && mCurrentJd < endDay) {
            if (!mIsHijri) {
                s = mStartDate.toString("dd MMMM") + " - " + mEndDate.toString("dd MMMM");
            } else {
                s = DateUtil.hijriFormat(mContext, mStartDate, "dd MMMM - ") + DateUtil.hijriFormat(mContext, mEndDate, "dd MMMM");
            }
        } else if (mCurrentJd == startDay && mCurrentJd < endDay) {
            s = DateUtil.timeFormat(mContext, mStartDate) + " - " + (!mIsHijri ? mEndDate.toString("dd MMMM") : DateUtil.hijriFormat(mContext, mEndDate, "dd MMMM"));
        } else if (mCurrentJd == endDay && mCurrentJd > startDay) {
            s = (mIsHijri ? DateUtil.hijriFormat(mContext, mStartDate, "dd MMMM") : mStartDate.toString("dd MMMM")) + " - " + DateUtil.timeFormat(mContext, mEndDate);
        } else {
            s = DateUtil.timeFormat(mContext, mStartDate);
        }
        return s;
    }

    private void loadAdView(View view) {
        // Builds the AdView only once, so later calls reuse the same view and its loaded ad.
        ViewUtil.shouldShowAds(mContext);
        if (mAdView == null) {
            mAdView = new AdView(mContext);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(mContext.getString(R.string.mainActivityUnitId));
            mAdView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            ViewUtil.loadAdView(mContext, mAdView);
        }
        try {
            // A View can have only one parent, which is why notifyDataSetChanged removes the ad
            // view before it is added here again.
            LinearLayout linearLayout = view.findViewById(R.id.ad_container);
            linearLayout.addView(mAdView);
            mAdView.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even if attaching fails, so getView does not retry until the next
        // notifyDataSetChanged.
        mAdLoaded = true;
    }

    private void setEventTime(TextView timeTextView, CEvent event) {

        // Recurring events take this instance's begin and end, other events take their stored
        // start and end times.
        if (event.isRecurringEvent()) {
            mStartDate.setTimeInMillis(event.getBegin());
            mEndDate.setTimeInMillis(event.getEnd());
        } else {
            mStartDate.setTimeInMillis(event.getStartTime());
            mEndDate.setTimeInMillis(event.getEndTime());
        }
        mEndDate.convert(true);
        mStartDate.convert(true);
        String time;
        if (!event.getAllDay()) {
            int startDay = mStartDate.getJulianDay();
            int endDay = mEndDate.getJulianDay();
            // Only type 0 gets the multi-day label; other types show just their start time.
            if (event.getType() == 0) {
                time = getTimeStr(startDay, endDay);
            } else {
                time = DateUtil.timeFormat(mContext, mStartDate);
            }
        } else {
            time = mContext.getString(R.string.edit_event_all_day_label);
        }
        timeTextView.setText(time);
    }

    private void setEventTitle(TextView titleTextView, CEvent event) {
        String noTitleLabel = mContext.getResources().getString(R.string.no_title_label);

        // Type 1 rows get the reminder icon on the end side: the right in right-to-left layouts,
        // the left otherwise.
        if (event.getType() == 1) {
            if (mIsRTL) {
                titleTextView.setCompoundDrawables(null, null, mReminderDrawable, null);
            } else {
                titleTextView.setCompoundDrawables(mReminderDrawable, null, null, null);
            }
        } else {
            // Cleared for every other type, because a recycled row may still show the icon from an
            // earlier type 1 event.
            titleTextView.setCompoundDrawables(null, null, null, null);
        }

        String title = event.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = noTitleLabel;
        }
        titleTextView.setText(title);
    }

    public int getCount() {
        return mEvents == null ? 0 : mEvents.size();
    }

    public Object getItem(int position) {
        return mEvents.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is type 0, which inflates the layout with the ad container; with ads shown, every
        // other row is type 1.
        return mShowAdsItem && (position != 0) ? 1 : 0;
    }

    public View getView(int position, View recycledView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = recycledView;
        ListItemHolder holder;

        if (view == null) {
            if (type == 0 && mShowAdsItem) {
                view = mInflater.inflate(R.layout.event_list_item_with_ads, parent, false);
            } else {
                view = mInflater.inflate(R.layout.event_list_item_1, parent, false);
            }
            holder = new ListItemHolder(view);
            view.setTag(holder);
        }
        // The holder is refreshed on every bind because recycled views keep the holder, position
        // and event from the row they showed before.
        holder = (ListItemHolder) view.getTag();
        holder.type = type;
        holder.position = position;
        holder.list = parent;

        if (type == 0 && mShowAdsItem && !mAdLoaded) {
            loadAdView(view);
        }

        CEvent event = (CEvent) mEvents.get(position);
        holder.setEvent(event);
        int eventColor = ColorUtil.toDarkColor(event.getColor());
        holder.parent.setBackgroundColor(eventColor);
        setEventTitle(holder.titleText, event);
        setEventTime(holder.timeText, event);

        return view;
    }

    public int getViewTypeCount() {
        // Must match the number of values getItemViewType can return: two with ads shown, one
        // without.
        return mShowAdsItem ? 2 : 1;
    }

    @Override
    public void notifyDataSetChanged() {
        // Lets the next bind of row 0 attach the ad again into whichever view the list now uses
        // for that row.
        mAdLoaded = false;
        if (mAdView != null) {
            LinearLayout linearLayout = (LinearLayout) mAdView.getParent();
            if (linearLayout != null) {
                linearLayout.removeView(mAdView);
            }
        }
        super.notifyDataSetChanged();
    }


    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    public void setEvents(List events) {
        mEvents = events;
        notifyDataSetChanged();
    }

    public void setShowAdsItem(boolean showAdsItem) {
        this.mShowAdsItem = showAdsItem;
    }

    /**
     * Changes only the reference day and the time sent to the details screen; the rows are not
     * redrawn until the list refreshes.
     */
    public void setTimeInMillis(long ms) {
        mCalendar.setTimeInMillis(ms);
        mCalendar.convert(true);
        mCurrentJd = mCalendar.getJulianDay();
    }

    private class ListItemHolder implements View.OnClickListener {
        CEvent event;
        TextView titleText;
        TextView timeText;
        View parent;
        int type;
        int position;
        ViewGroup list;
        MaterialCardView cardView;

        ListItemHolder(View parentView) {
            parent = parentView.findViewById(R.id.layout1);
            titleText = parentView.findViewById(R.id.event_title_text);
            timeText = parentView.findViewById(R.id.event_time_text);
            cardView = parentView.findViewById(R.id.card_view);
            // The click listener is set only on the card, so the id check in onClick holds for
            // every click this holder gets.
            cardView.setOnClickListener(this);
        }

        public void onClick(View view) {
            // A list whose screen handles its item clicks (the search) gets the tap, so that
            // screen picks the date sent.
            if (list instanceof AdapterView && ((AdapterView<?>) list).getOnItemClickListener() != null) {
                ((AdapterView<?>) list).performItemClick(view, position, position);
            } else if (view.getId() == R.id.card_view) {
                // The details screen gets the event as a bundle, the reference time and, for types
                // 1 to 3 only, an event_type extra; a type 0 event sends no type extra.
                Intent intent = new Intent(mContext, EventDetailsActivity.class);
                intent.putExtra("cevent", CEventUtil.toBundle(event));
                intent.putExtra("time_in_millis", mCalendar.getTimeInMillis());
                if (event.getType() == 1) {
                    intent.putExtra("event_type", 1);
                } else if (event.getType() == 2) {
                    intent.putExtra("event_type", 2);
                } else if (event.getType() == 3) {
                    intent.putExtra("event_type", 3);
                }
                mContext.startActivity(intent);
                // An optional host dialog is closed once the details screen has been started.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        }

        public void setEvent(CEvent cEvent) {
            event = cEvent;
        }
    }

}
