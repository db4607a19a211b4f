/*
 * Shows a picker of saved themes and copies the chosen one into the app's settings. The themes are
 * a JSON array string stored under this preference's own key in the shared preferences from
 * Preferences.getPrefs. Clicking the preference opens a dialog whose list is rebuilt from that
 * string every time. Picking a row passes its JSON object to save, which uses the numeric themeFor
 * attribute to pick one of seven loaders; each loader copies a fixed set of keys into the same
 * preferences. A red delete icon on each row removes that entry and writes the shorter array back
 * under the same key.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeLoadPreference extends Preference implements AdapterView.OnItemClickListener {

    private Context mContext;
    private LayoutInflater mInflater;
    private AlertDialog mDialog;
    private ListView mListView;
    private MyAdapter mAdapter;
    private SharedPreferences mPrefs;
    /**
     * Parsed array of saved themes, replaced on every dialog open and after each delete; the
     * adapter and view holders read this field directly rather than a copy.
     */
    private JSONArray mJArray;
    private String mJsonStr;
    /**
     * Chooses the loader in save; it stays 0 when no themeFor attribute is given, so the app-wide
     * theme set is the default.
     */
    private int mType;

    public ThemeLoadPreference(Context context) {
        super(context);
        init(context, null);
    }

    public ThemeLoadPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttrs(attrs);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Saved themes and the settings they apply to live in this one preferences store.
        mPrefs = Preferences.getPrefs(context);
    }

    /**
     * Each getter throws JSONException if its key is missing or cannot be converted. Because apply
     * is the last step and the editor is fresh from save, a throw part way through writes nothing
     * at all.
     */
    private void loadAppTheme(JSONObject jObject, SharedPreferences.Editor editor) throws JSONException {
        editor.putString("base_theme", jObject.getString("base_theme"));
        editor.putString("font_family_id", jObject.getString("font_family_id"));
        editor.putBoolean("enable_split_view", jObject.getBoolean("enable_split_view"));

        editor.putInt("colorPrimary", jObject.getInt("colorPrimary"));
        editor.putInt("backgroundColor", jObject.getInt("backgroundColor"));
        editor.putInt("inactiveMonthColor", jObject.getInt("inactiveMonthColor"));
        editor.putInt("primaryTextColor", jObject.getInt("primaryTextColor"));
        editor.putInt("secondaryTextColor", jObject.getInt("secondaryTextColor"));
        editor.putInt("secondaryTextColor2", jObject.getInt("secondaryTextColor2"));
        editor.putInt("currentBackgroundColor", jObject.getInt("currentBackgroundColor"));
        editor.putInt("currentTextColor", jObject.getInt("currentTextColor"));
        editor.putInt("selectedCellColor", jObject.getInt("selectedCellColor"));
        editor.putInt("selectedTextColor", jObject.getInt("selectedTextColor"));
        editor.putInt("gridColor", jObject.getInt("gridColor"));

        editor.putString("hijri_date_text_size", jObject.getString("hijri_date_text_size"));
        editor.putString("gregorian_date_text_size", jObject.getString("gregorian_date_text_size"));
        editor.putString("event_text_size", jObject.getString("event_text_size"));
        editor.putString("week_days_text_size", jObject.getString("week_days_text_size"));
        editor.putString("title_text_appearance", jObject.getString("title_text_appearance"));
        editor.putString("calendar_grid_style", jObject.getString("calendar_grid_style"));
        editor.apply();
    }

    /**
     * The JSON keys are the preference keys themselves, so the stored theme must use exactly these
     * names; apply again comes last, making the copy all-or-nothing.
     */
    private void loadDateTimeWidgetTheme(JSONObject jObject, SharedPreferences.Editor editor) throws JSONException {

        putBoolean(editor, jObject, "dtw_show_am_pm");
        putBoolean(editor, jObject, "dtw_use_24_hour");
        putBoolean(editor, jObject, "dtw_show_hijri");
        putBoolean(editor, jObject, "dtw_show_gregorian");

        putString(editor, jObject, "dtw_time_text_size");
        putString(editor, jObject, "dtw_dates_text_size");

        putInt(editor, jObject, "dtw_hijri_color");
        putInt(editor, jObject, "dtw_gregorian_color");
        putInt(editor, jObject, "dtw_time_color");

        putInt(editor, jObject, "dtw_background_color");
        putString(editor, jObject, "dtw_background_alpha");
        editor.apply();
    }

    /**
     * Same pattern for the date widget: four booleans, four text sizes and six colours, applied
     * together only if every key reads without error.
     */
    private void loadDateWidgetTheme(JSONObject jObject, SharedPreferences.Editor editor) throws JSONException {
        putBoolean(editor, jObject, "widgetDisplayFullMonthName");
        putBoolean(editor, jObject, "widgetDisplayMonthNumber");
        putBoolean(editor, jObject, "dw_show_gregorian_date");
        putBoolean(editor, jObject, "dw_show_hijri_month");

        putString(editor, jObject, "widgetWeekDayTextSize");
        putString(editor, jObject, "widgetDayTextSize");
        putString(editor, jObject, "widgetMonthTextSize");
        putString(editor, jObject, "widgetGregorianTextSize");

        putInt(editor, jObject, "widgetHeaderColor");
        putInt(editor, jObject, "widgetHeaderTextColor");
        putInt(editor, jObject, "dw_background_color");

        putInt(editor, jObject, "widgetDayTextColor");
        putInt(editor, jObject, "dw_month_text_color");
        putInt(editor, jObject, "widgetGregorianTextColor");
        editor.apply();
    }

    /**
     * The event list widget stores its day count as a string, like its text sizes.
     */
    private void loadEventListWidgetTheme(JSONObject jObject, SharedPreferences.Editor editor) throws JSONException {
        putString(editor, jObject, "elw_days_count");
        putString(editor, jObject, "elw_header_text_size");
        putString(editor, jObject, "elw_event_title_text_size");

        putInt(editor, jObject, "elw_header_color");
        putInt(editor, jObject, "elw_header_text_color");
        editor.apply();
    }

    /**
     * Opacity and font sizes are copied as strings and colours as ints, matching how the month
     * widget settings are stored.
     */
    private void loadMonthWidgetTheme(JSONObject jObject, SharedPreferences.Editor editor) throws JSONException {
        putInt(editor, jObject, "mw_header_background_color");
        putInt(editor, jObject, "mw_header_text_color");
        putInt(editor, jObject, "mw_background_color");
        putInt(editor, jObject, "mw_primary_text_color");
        putInt(editor, jObject, "mw_secondary_text_color");
        putInt(editor, jObject, "mw_today_text_color");
        putInt(editor, jObject, "mw_grid_color");

        putString(editor, jObject, "mw_opacity_level");
        putString(editor, jObject, "mw_title_font_size");
        putString(editor, jObject, "mw_week_days_font_size");
        putString(editor, jObject, "mw_font_size");
        editor.apply();
    }

    /**
     * The horizontal prayer widget keeps its own pthw_ keys, separate from the ptw_ keys of the
     * other prayer widget.
     */
    private void loadPrayerHorizontalWidgetTheme(JSONObject jObject, SharedPreferences.Editor editor) throws JSONException {
        putBoolean(editor, jObject, "pthw_show_am_pm");
        putBoolean(editor, jObject, "pthw_show_sunrise_time");

        putInt(editor, jObject, "pthw_header_color");
        putInt(editor, jObject, "pthw_header_text_color");

        putInt(editor, jObject, "pthw_body_color");
        putInt(editor, jObject, "pthw_body_text_color");
        putString(editor, jObject, "pthw_background_alpha");

        putString(editor, jObject, "pthw_header_text_size");
        putString(editor, jObject, "pthw_body_text_size");
        putString(editor, jObject, "pthw_font_id");
        editor.apply();
    }

    /**
     * Besides the header and body colours, this widget also takes three next-prayer colours.
     */
    private void loadPrayerWidgetTheme(JSONObject jObject, SharedPreferences.Editor editor) throws JSONException {
        putBoolean(editor, jObject, "ptw_show_am_pm");
        putBoolean(editor, jObject, "ptw_show_sunrise_time");
        putInt(editor, jObject, "ptw_header_color");
        putInt(editor, jObject, "ptw_header_text_color");

        putInt(editor, jObject, "ptw_body_color");
        putInt(editor, jObject, "ptw_body_text_color");
        putString(editor, jObject, "ptw_background_alpha");

        putInt(editor, jObject, "ptw_next_prayer_color");
        putInt(editor, jObject, "ptw_next_prayer_border_color");
        putInt(editor, jObject, "ptw_next_prayer_text_color");

        putString(editor, jObject, "ptw_header_text_size");
        putString(editor, jObject, "ptw_body_text_size");
        putString(editor, jObject, "ptw_font_family");
        editor.apply();
    }

    /**
     * Each helper reads the value with the matching JSONObject getter and stores it under the same
     * key, so a type mismatch surfaces as JSONException before anything is applied.
     */
    private void putBoolean(SharedPreferences.Editor editor, JSONObject jObject, String id) throws JSONException {
        editor.putBoolean(id, jObject.getBoolean(id));
    }

    private void putInt(SharedPreferences.Editor editor, JSONObject jObject, String id) throws JSONException {
        editor.putInt(id, jObject.getInt(id));
    }

    private void putString(SharedPreferences.Editor editor, JSONObject jObject, String id) throws JSONException {
        editor.putString(id, jObject.getString(id));
    }

    /**
     * Scans every attribute and matches the name case-insensitively; the value is parsed as a
     * decimal int, so themeFor="3" selects the prayer widget loader.
     */
    private void readAttrs(AttributeSet attrs) {
        if (attrs == null)
            return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String attr = attrs.getAttributeName(i);
            String attrVal = attrs.getAttributeValue(i);
            if (attr.equalsIgnoreCase("themeFor")) {
                mType = Integer.valueOf(attrVal);
            }
        }
    }

    /**
     * Each call starts a new editor. A mType outside 0 to 6 matches no branch, so the editor is
     * never applied and the preferences stay unchanged.
     */
    private void save(JSONObject jObject) throws JSONException {
        SharedPreferences.Editor editor = mPrefs.edit();

        // App Theme
        if (mType == 0) {
            loadAppTheme(jObject, editor);
        }

        // DateTime Widget Theme
        else if (mType == 1) {
            loadDateTimeWidgetTheme(jObject, editor);
        }

        // Event List Theme
        else if (mType == 2) {
            loadEventListWidgetTheme(jObject, editor);
        }

        // Prayer Widget Theme
        else if (mType == 3) {
            loadPrayerWidgetTheme(jObject, editor);
        }

        // Month Widget Theme
        else if (mType == 4) {
            loadMonthWidgetTheme(jObject, editor);
        }

        // Date Widget Theme
        else if (mType == 5) {
            loadDateWidgetTheme(jObject, editor);
        }

        // Prayer Horizontal Widget Theme
        else if (mType == 6) {
            loadPrayerHorizontalWidgetTheme(jObject, editor);
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        showDialog();
    }

    /**
     * The dialog and its list view are built once and reused, but the theme list is re-read on
     * each open so deletions and themes saved elsewhere show up.
     */
    private void showDialog() {
        if (mDialog == null) {
            mListView = new ListView(mContext);
            mListView.setOnItemClickListener(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setView(mListView);
            builder.setTitle(mContext.getString(R.string.select_theme_title));
            builder.setNegativeButton(android.R.string.cancel, null);
            mDialog = builder.create();
        }
        // An absent key yields the empty default, which the next check turns into an empty list.
        mJsonStr = mPrefs.getString(getKey(), "");

        // Start with an empty list when no themes are saved
        if (TextUtils.isEmpty(mJsonStr)) {
            mJArray = new JSONArray();
        } else {
            try {
                mJArray = new JSONArray(mJsonStr);
            } catch (JSONException e) {
                // On a parse error mJArray keeps whatever it held before, null on a first open,
                // which the adapter counts as zero rows.
                e.printStackTrace();
            }
        }
        // A new adapter on each open makes the list show the freshly parsed array.
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        mDialog.show();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            // Rows follow the array order, so the clicked position is the array index.
            JSONObject jObject = mJArray.getJSONObject(position);
            save(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The dialog closes even when the theme could not be read or applied.
        mDialog.dismiss();
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array from a failed first parse counts as zero rows.
            return mJArray == null ? 0 : mJArray.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the positions, matching the array indices used for selection and
            // deletion.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when there is no recycled view; the holder is kept in the tag
            // so a reused row is simply refilled.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.user_theme_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder vf = (ViewHolder) convertView.getTag();
            try {
                vf.fillData(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    private class ViewHolder implements View.OnClickListener {
        AppCompatImageView imageView;
        TextView textView;
        /**
         * Position of the row this holder currently shows, updated on every bind so a recycled row
         * deletes the entry it displays.
         */
        private int pos;

        ViewHolder(View v) {
            imageView = v.findViewById(R.id.delete_button);
            textView = v.findViewById(android.R.id.text1);
            imageView.setColorFilter(Color.RED);
            imageView.setOnClickListener(this);
        }

        private void fillData(int position) throws JSONException {
            // With no themes there is nothing to show, and pos keeps its old value.
            if (mJArray == null || mJArray.length() == 0)
                return;
            pos = position;
            // Each saved theme needs a "title" string; without it getString throws and the row
            // keeps its previous text.
            JSONObject jObject = mJArray.getJSONObject(position);
            String title = jObject.getString("title");
            textView.setText(title);
        }

        /**
         * Builds a new array without the given index, e.g. position 1 of [A, B, C] gives [A, C];
         * an index outside the range copies every entry.
         */
        private JSONArray remove(int position) throws JSONException {
            JSONArray newArr = new JSONArray();
            if (mJArray != null) {
                int len = mJArray.length();
                for (int i = 0; i < len; i++) {
                    if (i != position)
                        newArr.put(mJArray.get(i));
                }
            }
            return newArr;
        }

        @Override
        public void onClick(View v) {
            // The listener is attached only to the delete icon, and this check confirms the source
            // view.
            if (v.getId() == R.id.delete_button) {
                try {
                    mJArray = remove(pos);
                    // The shorter array overwrites the stored string so the next open reads it;
                    // notifyDataSetChanged then redraws from the replaced mJArray, which the
                    // adapter reads directly.
                    mPrefs.edit().putString(getKey(), mJArray.toString()).apply();
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
