/*
 * A spinner of the device's primary calendar accounts from CAccount.loadPrimaryAccounts, showing
 * each one's display name, account name and colour. Choosing an entry stores it as the selected
 * calendar, paints the parent view a darkened version of the calendar colour and calls an optional
 * listener. In the layout editor init is skipped, so no list is loaded and no adapter is set.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.calendar.CAccount;
import com.selrelio.hijricalendar.utils.ColorUtil;

import java.util.List;

public class CalendarSpinner extends AppCompatSpinner {

    /**
     * May be null, for example in edit mode, and every reader here checks for null or empty before
     * indexing.
     */
    private List mCalendars;
    private CAccount mSelectedCalendar;
    private View mParentView;
    private OnIndexChangeListener mOnIndexChangeListener;

    public CalendarSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            init();
    }

    /**
     * The first calendar becomes the selection before the adapter is set, so getSelectedCalendar
     * has a value before any selection callback. The parent is often still null here, since a view
     * is usually attached only after its constructor runs. onItemSelected looks it up again.
     */
    private void init() {
        mCalendars = CAccount.loadPrimaryAccounts(getContext());

        initSelectedCalendar();
         setAdapter(new CalendarSpinnerAdapter());
        initListener();

        mParentView = (View) getParent();
    }

    private void initListener() {
        this.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions index mCalendars directly, because the adapter's count is exactly the
                // list size.
                mSelectedCalendar = (CAccount) mCalendars.get(position);

                // The parent is looked up lazily because it may have been null when init ran.
                if (mParentView == null) {
                    mParentView = (View) getParent();
                }

                if (mParentView != null) {
                    // The background is the calendar colour passed through ColorUtil.toDarkColor
                    // with factor 0.8.
                    int color = ColorUtil.toDarkColor(mSelectedCalendar.getIntCalendarColor(), 0.8f);
                    mParentView.setBackgroundColor(color);
                }
                if (mOnIndexChangeListener != null)
                    mOnIndexChangeListener.onIndexChanged(mSelectedCalendar);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void initSelectedCalendar() {
        if (mSelectedCalendar == null) {
            if (mCalendars != null && !mCalendars.isEmpty()) {
                mSelectedCalendar = (CAccount) mCalendars.get(0);
            }
        }
    }

    public List<CAccount> getCalendars() {
        return mCalendars;
    }

    public CAccount getSelectedCalendar() {
        return mSelectedCalendar;
    }

    public void setOnIndexChangeListener(OnIndexChangeListener onIndexChangeListener) {
        mOnIndexChangeListener = onIndexChangeListener;
    }

    /**
     * The argument is matched against calendar ids, not list positions. setSelectedCalendar(5)
     * selects the entry whose getCalID is 5, wherever it sits. With no match the selection is left
     * unchanged. setSelection may also fire onItemSelected, which sets the same field and calls
     * the listener.
     */
    public void setSelectedCalendar(int index) {
        if (mCalendars != null && !mCalendars.isEmpty()) {
            for (int i = 0; i <mCalendars.size(); i++) {
                if (index == ((CAccount)mCalendars.get(i)).getCalID()) {
                    setSelection(i);
                    mSelectedCalendar = (CAccount) mCalendars.get(i);
                    break;
                }
            }
        }
    }

    public interface OnIndexChangeListener {
        void onIndexChanged(CAccount account);
    }

    /**
     * Rows are built straight from mCalendars by position. getItem and getItemId are not used for
     * lookup.
     */
    private class CalendarSpinnerAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public CalendarSpinnerAdapter() {
            mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mCalendars == null ? 0 : mCalendars.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_item, parent, false);
                ViewCompat.setLayoutDirection(convertView, View.LAYOUT_DIRECTION_LTR);
            }

            CAccount calendar = (CAccount) mCalendars.get(position);

            TwoLineTextView text =  convertView.findViewById(R.id.twoText);
            View colorView =  convertView.findViewById(R.id.colorView);
            colorView.setVisibility(View.VISIBLE);
            colorView.setBackgroundColor(calendar.getIntCalendarColor());
            text.setSubText(calendar.getAccountName());
            text.setText(calendar.getCalendarDisplayName());
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinner_item, parent, false);
                ViewCompat.setLayoutDirection(convertView, View.LAYOUT_DIRECTION_LTR);
            }

            CAccount calendar = (CAccount) mCalendars.get(position);

            TwoLineTextView text =  convertView.findViewById(R.id.twoText);
            text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            text.setSubTextColor(ContextCompat.getColor(getContext(), R.color.gray_100));
            text.setSubText(calendar.getAccountName());
            text.setText(calendar.getCalendarDisplayName());

            return convertView;
        }
    }
}
