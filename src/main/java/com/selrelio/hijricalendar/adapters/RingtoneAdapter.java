/*
 * Lists the device ringtones of one RingtoneManager type as radio buttons and tracks a single
 * selection. The constructor reads the ringtone cursor once, builds the list and marks the entry
 * whose URI equals the given current URI. Tapping a row makes it the selection, stops any tone
 * that is playing, plays the tapped tone and redraws so only that radio stays checked. dismiss
 * stops playback, and getSelectedTitle and getSelectedUri report the result.
 */
package com.selrelio.hijricalendar.adapters;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.selrelio.hijricalendar.R;

import java.util.ArrayList;
import java.util.List;

public class RingtoneAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context mContext;
    private final Uri mCurrentUri;
    private Ringtone mRingtone;
    private List mTones = new ArrayList();
    private final LayoutInflater mInflater;
    /**
     * -1 means nothing is selected: no ringtone matched the starting URI and none has been tapped.
     */
    private int mSelectedIndex = -1;

    public RingtoneAdapter(Context context, int type, Uri ringtoneUri) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCurrentUri = ringtoneUri;
        queryRingtone(type);
    }

    private void queryRingtone(int type) {
        RingtoneManager mngr = new RingtoneManager(mContext);
        mngr.setType(type);

        Cursor cursor = mngr.getCursor();
        int i = 0;
        // The cursor starts before its first row, so moveToNext visits every row; i matches the
        // cursor position and the list index.
        while (!cursor.isAfterLast() && cursor.moveToNext()) {
            RingtoneHolder holder = new RingtoneHolder();
            holder.title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            holder.path = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            holder.position = cursor.getPosition();
            holder.uri = mngr.getRingtoneUri(holder.position);
            mTones.add(holder);
            // A null current URI never matches. If several entries share the URI, the last one
            // wins.
            if(holder.uri.equals(mCurrentUri))
                mSelectedIndex = i;
            i++;
        }
        cursor.close();
    }

    public void dismiss() {
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    public int getCount() {
        return mTones.size();
    }

    public Object getItem(int pos) {
        return mTones.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    public String getSelectedTitle() {
        return mSelectedIndex == -1 ? "" : ((RingtoneHolder) mTones.get(mSelectedIndex)).title;
    }

    public Uri getSelectedUri() {
        return mSelectedIndex == -1 ? null : ((RingtoneHolder) mTones.get(mSelectedIndex)).uri;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.simple_list_option_item_2, parent, false);
            RadioButton radioBtn = view.findViewById(android.R.id.text1);
            // The listener is set only when a view is inflated, since recycled views keep it; the
            // tag set below is refreshed on every bind.
            radioBtn.setOnClickListener(this);
        }

        RingtoneHolder tone = (RingtoneHolder) mTones.get(pos);
        RadioButton radioBtn = view.findViewById(android.R.id.text1);
        radioBtn.setText(tone.title);
        radioBtn.setChecked(pos == mSelectedIndex);
        // The position tag tells onClick which ringtone was tapped.
        radioBtn.setTag(pos);

        return view;
    }

    @Override
    public void onClick(View v) {
        mSelectedIndex = (Integer) v.getTag();

        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
        RingtoneHolder tone = (RingtoneHolder) mTones.get(mSelectedIndex);
        mRingtone = RingtoneManager.getRingtone(mContext, tone.uri);
        mRingtone.play();
        // Redrawing unchecks the previously selected radio, since each row's checked state comes
        // from mSelectedIndex.
        notifyDataSetChanged();
    }

    private class RingtoneHolder {
        public String path;
        public int position;
        public String title;
        public Uri uri;
    }
}
