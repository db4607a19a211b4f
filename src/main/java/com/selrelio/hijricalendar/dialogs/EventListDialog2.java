/*
 * Shows a dialog that pages through day-by-day event lists around an anchor date, with one
 * EventListView per page. setTimeInMillis sets the anchor before the view is built. setupUi then
 * puts the ViewPager on its middle page, 500, and getTimeByPagePosition maps any page index to the
 * anchor plus a day offset, mirrored in right-to-left layouts. Each page change refreshes the
 * selected date, the toolbar title and the day-difference label. The floating buttons open an
 * event or reminder editor for the selected date and then close this dialog.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.selrelio.hijricalendar.Hijri.DateTime;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.customViews.EventListView;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DateUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class EventListDialog2 extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private Context mContext;
	private Toolbar mToolbar;
    private TextView mDurText;
    private ViewPager mViewPager;

    private OnDismissListener mOnDismissListener;

	private Drawable mBackIcon;

	private boolean mIsHijri = true;
	private boolean isRTL = false;

    /**
     * Anchor date shown on page 500. Paging never changes it; only setTimeInMillis does.
     */
    private final DateTime mDateTime = new DateTime();
    /**
     * Date of the page currently selected. onPageSelected replaces it with a new object, and its
     * millis go to the editors and to DurationDialog.
     */
    private DateTime mSelectedDateTime = new DateTime();

    public interface OnDismissListener {
		void onDismiss();
	}

    /**
     * Counts whole days by subtracting Julian day numbers, so the time of day is ignored. For
     * example, a page two days ahead gives diff 2 and the text "2", a line break, then the plural
     * word. A past page gives a negative number, and the same day gives the "today" string.
     */
    private String getDurationText() {
        DateTime now = new DateTime();
        now.setTimeInMillis(System.currentTimeMillis());
        int nowJd = now.getJulianDay();

        // The scratch object is reused so that both Julian days come from the same kind of
        // DateTime.
        now.setTimeInMillis(mSelectedDateTime.getTimeInMillis());
        int selectedDateJd = now.getJulianDay();

        int diff = selectedDateJd - nowJd;

        String plural = mContext.getResources().getQuantityString(R.plurals.day_plural, diff);
        String today = mContext.getResources().getString(R.string.today);

        String text;
        if (diff == 0)
            text = today;
        else {
            text = String.format(Settings.getTimeNumberLocale(mContext), "%d\n%s", diff, plural);
        }

        return text;
    }

    /**
     * Page 500 is offset 0, so page 503 is three days after the anchor. In right-to-left layouts
     * the sign flips, so page 503 is three days before it. The anchor is copied first so that
     * mDateTime is never moved.
     */
    private DateTime getTimeByPagePosition(int position) {
        int positionOffset = position - 500;
        if (isRTL)
            positionOffset *= -1;
        DateTime dateTime = new DateTime();
        dateTime.setTimeInMillis(mDateTime.getTimeInMillis());
        dateTime.add(Calendar.DAY_OF_MONTH, positionOffset);
        dateTime.convert(true);
        // Pages always start at midnight of their day, whatever the anchor's time of day.
        DateUtil.setToStartOfDay(dateTime);
        return dateTime;
    }

    /**
     * Despite its name, builds the day-difference label in the toolbar plus a 24 dp spacer.
     * Tapping the label opens DurationDialog, spanning from now to the selected date.
     */
    private void initAddEventButton(View view) {
        mDurText = new TextView(mContext);
        mDurText.setTypeface(mDurText.getTypeface(), Typeface.BOLD);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.END;
        mDurText.setGravity(Gravity.CENTER);
        mDurText.setTextColor(Color.WHITE);
        mDurText.setLayoutParams(params);
        String durText = getDurationText();
        mDurText.setText(durText);
        mDurText.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putLong("start_millis", System.currentTimeMillis());
            args.putLong("end_millis", mSelectedDateTime.getTimeInMillis());
            DurationDialog durationDialog = new DurationDialog();
            durationDialog.setArguments(args);
            // The cast needs the dialog's context to be an AppCompatActivity.
            durationDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(), "DurationDialog");
        });

        float dp = getResources().getDisplayMetrics().density;

        View view2 = new View(getContext());
        // 24 dp in pixels, e.g. density 3 gives a 72 px wide spacer.
        Toolbar.LayoutParams param = new Toolbar.LayoutParams((int) (dp * 24), 0);
        param.gravity = Gravity.END;
        view2.setLayoutParams(param);

        // Both views use END gravity. The add order is swapped for right-to-left so the spacer and
        // label keep the same relative placement.
        if (Constants.isRightToLeft(view)) {
            mToolbar.addView(mDurText);
            mToolbar.addView(view2);
        } else {
            mToolbar.addView(view2);
            mToolbar.addView(mDurText);
        }
    }

    private void initToolbar(View view) {
		mToolbar = view.findViewById(R.id.toolbar);
		mToolbar.setNavigationIcon(mBackIcon);
		mToolbar.setNavigationContentDescription(R.string.navigate_up_label);
		mToolbar.setBackgroundColor(AppTheme.colorPrimary);
		mToolbar.setNavigationOnClickListener(v -> dismiss());
	}

	private void setupFab(@NonNull View view) {
		FloatingActionButton eventBtn = view.findViewById(R.id.fab_event1);
		FloatingActionButton reminderBtn = view.findViewById(R.id.fab_reminder1);

        eventBtn.setOnClickListener(this);
		reminderBtn.setOnClickListener(this);
	}

    /**
     * Order matters here. mBackIcon must be loaded before initToolbar uses it, and mToolbar must
     * exist before updateTitle and initAddEventButton touch it.
     */
    private void setupUi(@NonNull View view) {
        isRTL = Constants.isRightToLeft(view);
        mViewPager = view.findViewById(R.id.viewPager);
        mViewPager.setOffscreenPageLimit(1);

        MyAdapter adapter = new MyAdapter();
        mViewPager.setAdapter(adapter);
        // 1000 pages starting at the middle one give about 500 days either way. The listener is
        // added after this call, so no onPageSelected fires for the first page, which is why
        // updateTitle is called directly below.
        mViewPager.setCurrentItem(500, false);
        mViewPager.addOnPageChangeListener(this);

        mBackIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back_black_24dp);

        initToolbar(view);
        updateTitle(mDateTime);
        initAddEventButton(view);
        setupFab(view);
    }

    /**
     * In Hijri mode the title is the short Hijri date (format 2) and the subtitle the short
     * Gregorian date. Otherwise the title is the Gregorian date with its day name, and the
     * subtitle the Hijri date without a day name.
     */
    private void updateTitle(DateTime dateTime) {
        String hijriMainDate = DateUtil.hijriDateFormat(mContext, dateTime, 2);
        String gregorianMainDate = DateUtil.gregorianDateFormat(mContext, dateTime, TimeZone.getDefault());

        String hijriSubDate = hijriMainDate;
        String gregorianSubDate = gregorianMainDate;

        String gregorianMainDateFull = DateUtil.gregorianDateFormatWithDayName(mContext, dateTime, TimeZone.getDefault());
        String hijriMainDateFull = DateUtil.hijriDateFormatWithoutDayName(mContext, dateTime);

        hijriSubDate = mIsHijri ? hijriSubDate : hijriMainDateFull;
        gregorianSubDate = mIsHijri ? gregorianSubDate : gregorianMainDateFull;

        String mainDate = mIsHijri ? hijriSubDate : gregorianSubDate;
        String subDate = !mIsHijri ? hijriSubDate : gregorianSubDate;

        mToolbar.setTitle(mainDate);
        mToolbar.setSubtitle(subDate);
    }

	/**
	 * Both buttons pass the selected day's millis as "time_in_millis". This dialog dismisses after
	 * either button, even when there is no activity to show the editor. Any other view returns
	 * without dismissing.
	 */
	@Override
	public void onClick(View v) {
        FragmentManager fm;
        String tag;

        int id = v.getId();

        DialogFragment fragment;

        if (id == R.id.fab_event1) {
            fragment = new EventEditDialog();
            Bundle args = new Bundle();
            args.putLong("time_in_millis", mSelectedDateTime.getTimeInMillis());
            fragment.setArguments(args);

            FragmentActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                fm = activity.getSupportFragmentManager();
                tag = "EventEditDialog";
                fragment.show(fm, tag);
            }
        }
        else if (id == R.id.fab_reminder1) {
            fragment = new ReminderEditDialog();

            FragmentActivity activity = (AppCompatActivity) getActivity();

            Bundle args = new Bundle();
            args.putLong("time_in_millis", mSelectedDateTime.getTimeInMillis());
            fragment.setArguments(args);

            if (activity != null) {
                fm = activity.getSupportFragmentManager();
                tag = "ReminderEditDialog2";
                fragment.show(fm, tag);
            }
        }
        else {
            return;
        }

        dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext is captured here, so everything that builds the view depends on onCreate having
		// run first.
		mContext = getContext();
		DialogUtils.applyFullScreenStyle(mContext, this);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		if (window != null)
			window.setStatusBarColor(ColorUtil.toDarkerColor(AppTheme.colorPrimary));
		//noinspection ConstantConditions
		dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		return dialog;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.event_list_dialog_layout, container, false);
		setupUi(view);
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
        // mViewPager is only set in onCreateView, so this relies on the view having been created.
        mViewPager.removeOnPageChangeListener(this);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
        DateTime dateTime = getTimeByPagePosition(position);
        // The selection must be stored before getDurationText, which reads mSelectedDateTime.
        mSelectedDateTime = dateTime;
        updateTitle(dateTime);
        mDurText.setText(getDurationText());
    }

    public void setIsHijri(boolean isHijri) {
        mIsHijri = isHijri;
    }

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

    /**
     * Must run before the view is created, since setupUi reads mDateTime. Both fields start on the
     * same instant.
     */
    public void setTimeInMillis(long timeInMillis) {
        mDateTime.setTimeInMillis(timeInMillis);
        mDateTime.convert(true);
        mSelectedDateTime.setTimeInMillis(timeInMillis);
        mSelectedDateTime.convert(true);
    }

    /**
     * Each page is a fresh EventListView for its date, given this fragment's dialog. destroyItem
     * removes it again when the pager drops it.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 1000;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EventListView eventListView = new EventListView(mContext);
            eventListView.setDialog(getDialog());
            DateTime dateTime = getTimeByPagePosition(position);
            eventListView.setDate(dateTime);
            container.addView(eventListView);
            return eventListView;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
