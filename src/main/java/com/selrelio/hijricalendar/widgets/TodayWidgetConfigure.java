/*
 * Color picker shown when a date widget is configured: a list of seven header samples, each row
 * showing one colored layer. Tapping a row checks its radio button, stores the matching color
 * under "tw_header_color_" plus the widget id, returns RESULT_OK to the host and refreshes every
 * date widget.
 */
package com.selrelio.hijricalendar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class TodayWidgetConfigure extends AppCompatActivity implements View.OnClickListener {
    private LayoutInflater mInflater;
    private int mHeaderColor = Color.RED;
    /**
     * Order matters: getView shows red for position 0, then black, blue, green, orange, purple and
     * pink. onClick takes the color at the row's position, so reordering one without the other
     * saves a color different from the sample tapped. The values must also match those TodayWidget
     * compares against.
     */
    private final int[] mHeaderColors = new int[] {
            Color.RED,
            Color.BLACK,
            Color.BLUE,
            Color.GREEN,
            Color.parseColor("#F57C00"), // Orange
            Color.parseColor("#7B1FA2"), // Purple
            Color.parseColor("#C2185B") // Pink

    };

    /**
     * Without extras or a valid widget id, nothing is stored and no result is set, so the caller
     * sees RESULT_CANCELED.
     */
    private void save(int headerColor) {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setResult comes before finish so the result carrying the widget id is delivered to the
        // caller.
        setResult(RESULT_OK, resultValue);
        Preferences.getPrefs(this).edit()
                .putInt("tw_header_color_" + appWidgetId, headerColor)
                .apply();
        finish();
        // Updates every TodayWidget instance, so the new header appears right away.
        ViewUtil.updateWidget(this, TodayWidget.class);
    }

    public void onClick(View v) {

        // getView sets this tag when it inflates a row, so every clickable row carries a holder
        // with its current position.
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.radioButton.setChecked(true);
        save(mHeaderColors[holder.position]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.today_widget_configure_layout);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        mInflater = LayoutInflater.from(this);
        ListView listView = findViewById(R.id.list_View1);
        listView.setAdapter(new WidgetPickerAdapter());
        setTitle(R.string.pick_widget_color);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through the home button sets no result, so the caller receives
            // RESULT_CANCELED just as when extras are missing.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class WidgetPickerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mHeaderColors.length;
        }

        /**
         * Rows are identified by position only; clicks read the color through the row's
         * ViewHolder, not through getItem or getItemId.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View parentView;
            // A new row is inflated, bound to its holder and given the click listener only once;
            // recycled rows reuse the holder from their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.today_widget_picker_item, parent, false);
                holder = new ViewHolder();
                holder.redView = convertView.findViewById(R.id.red_header);
                holder.greenView = convertView.findViewById(R.id.green_header);
                holder.blackView = convertView.findViewById(R.id.black_header);
                holder.blueView = convertView.findViewById(R.id.blue_header);
                holder.orangeView = convertView.findViewById(R.id.orange_header);
                holder.purpleView = convertView.findViewById(R.id.purple_header);
                holder.pinkView = convertView.findViewById(R.id.pink_header);
                holder.radioButton = convertView.findViewById(R.id.radio1);
                holder.parentView = convertView;
                convertView.setOnClickListener(TodayWidgetConfigure.this);
                convertView.setTag(holder);
            }
            parentView = convertView;
            if (holder == null)
                holder = (ViewHolder) convertView.getTag();

            // A recycled row must report the color of the row it now shows
            holder.position = position;

            // Exactly one of the seven layers is visible for positions 0 to 6, in the same order
            // as mHeaderColors.
            holder.redView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            holder.blackView.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            holder.blueView.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            holder.greenView.setVisibility(position == 3 ? View.VISIBLE : View.GONE);
            holder.orangeView.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
            holder.purpleView.setVisibility(position == 5 ? View.VISIBLE : View.GONE);
            holder.pinkView.setVisibility(position == 6 ? View.VISIBLE : View.GONE);

            return parentView;
        }
    }

    /**
     * Caches a row's views and the list position it currently shows, so onClick can map the tapped
     * row back to a color.
     */
    private class ViewHolder {
        View parentView;
        View redView;
        View greenView;
        View blackView;
        View blueView;
        View orangeView;
        View purpleView;
        View pinkView;
        RadioButton radioButton;
        int position;
    }
}
