/*
 * Shows a name dialog when the preference is clicked and, on OK, takes a snapshot of the current
 * settings for one screen or widget kind. The snapshot is a JSON object that is appended to a JSON
 * array, stored as a string under this preference's key. The kind comes from a "themeFor" XML
 * attribute read during init, and currentThemeToJsonObject dispatches on it to one builder. Each
 * builder copies a fixed set of SharedPreferences keys, with fallback defaults, mostly through the
 * putBoolean, putInt and putString helpers. The dialog is built lazily and reused, and the
 * preference acts as its own text watcher and show listener so that OK stays disabled while the
 * name is blank.
 */
package com.selrelio.hijricalendar.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeSavePreference extends Preference implements TextWatcher, DialogInterface.OnShowListener {

	private SharedPreferences mPrefs;
	private Context mContext;
	/**
	 * Picks the snapshot builder: 0 app, 1 date-time widget, 2 event list, 3 prayer widget, 4
	 * month widget, 5 date widget, 6 horizontal prayer widget; any other value saves nothing.
	 */
	private int mType = 0;	// 0 = app theme (default)
	/**
	 * Created on the first click and kept, so later clicks show the same dialog and EditText.
	 */
	private AlertDialog mDialog;
	/**
	 * Last read or written text of the saved JSON array; empty when nothing has been stored under
	 * the key.
	 */
	private String mJsonStr;

	public ThemeSavePreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public ThemeSavePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ThemeSavePreference(Context context) {
		super(context);
		init(context, null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only names count as empty, so "  " keeps OK disabled. This also fires when
		// the OK handler clears the field, which disables OK again before the next showing.
		boolean enable = s != null && !s.toString().trim().isEmpty();
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setEnabled(enable);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The field is empty on the first showing, so OK starts disabled; the listener then
		// removes itself and later enable state comes only from onTextChanged.
		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		mDialog.setOnShowListener(null);
	}

	@Override
	protected void onClick() {
		super.onClick();
		showInputDialog();
	}

	/**
	 * Each helper call copies the stored value, or the given default when the key is unset, under
	 * the same key; "title" holds the user-entered name.
	 */
	private JSONObject getDateWidgetTheme(String title) throws JSONException {
		JSONObject theme = new JSONObject();
		theme.put("title", title);
		putBoolean(theme, "widgetDisplayFullMonthName", false);
		putBoolean(theme, "widgetDisplayMonthNumber", false);
		putBoolean(theme, "dw_show_gregorian_date", true);
		putBoolean(theme, "dw_show_hijri_month", true);
		putString(theme, "widgetWeekDayTextSize", "12");
		putString(theme, "widgetDayTextSize", "15");
		putString(theme, "widgetMonthTextSize", "14");
		putString(theme, "widgetGregorianTextSize", "12");
		putInt(theme, "widgetHeaderColor", Color.parseColor("#388E3C"));
		putInt(theme, "widgetHeaderTextColor", Color.WHITE);
		putInt(theme, "dw_background_color", Color.WHITE);
		putInt(theme, "widgetDayTextColor", Color.BLACK);
		putInt(theme, "dw_month_text_color", Color.BLACK);
		putInt(theme, "widgetGregorianTextColor", Color.RED);
		return theme;
	}

	private JSONObject getPrayerWidgetTheme(String title) throws JSONException {
		// Serves as the default for both the header color and the next-prayer highlight color.
		final int defThemeColor = Color.parseColor("#4CAF50");
		JSONObject theme = new JSONObject();
		theme.put("title", title);
		putBoolean(theme, "ptw_show_am_pm", true);
		putBoolean(theme, "ptw_show_sunrise_time", false);
		putInt(theme, "ptw_header_color", defThemeColor);
		putInt(theme, "ptw_header_text_color", Color.WHITE);
		putInt(theme, "ptw_body_color", Color.WHITE);
		putInt(theme, "ptw_body_text_color", Color.BLACK);
		putString(theme, "ptw_background_alpha", "100");
		putInt(theme, "ptw_next_prayer_color", defThemeColor);
		putInt(theme, "ptw_next_prayer_border_color", Color.parseColor("#004CAF50"));
		putInt(theme, "ptw_next_prayer_text_color", Color.WHITE);
		putString(theme, "ptw_header_text_size", "12");
		putString(theme, "ptw_body_text_size", "12");
		putString(theme, "ptw_font_family", "-1");
		return theme;
	}

	/**
	 * Same shape as the prayer widget snapshot but with pthw_ keys and without the next-prayer
	 * colors.
	 */
	private JSONObject getPrayerHorizontalWidgetTheme(String title) throws JSONException {
		final int defThemeColor = Color.parseColor("#4CAF50");
		JSONObject theme = new JSONObject();
		theme.put("title", title);
		putBoolean(theme, "pthw_show_am_pm", true);
		putBoolean(theme, "pthw_show_sunrise_time", false);
		putInt(theme, "pthw_header_color", defThemeColor);
		putInt(theme, "pthw_header_text_color", Color.WHITE);
		putInt(theme, "pthw_body_color", Color.WHITE);
		putInt(theme, "pthw_body_text_color", Color.BLACK);
		putString(theme, "pthw_background_alpha", "100");
		putString(theme, "pthw_header_text_size", "12");
		putString(theme, "pthw_body_text_size", "12");
		putString(theme, "pthw_font_id", "-1");
		return theme;
	}

	/**
	 * Date-time widget snapshot; text sizes and background alpha are stored as strings, as they
	 * are in preferences.
	 */
	private JSONObject getDateTimeWidgetTheme(String title) throws JSONException {
		JSONObject theme = new JSONObject();
		theme.put("title", title);
		putBoolean(theme, "dtw_show_am_pm", true);
		putBoolean(theme, "dtw_use_24_hour", false);
		putBoolean(theme, "dtw_show_hijri", true);
		putBoolean(theme, "dtw_show_gregorian", true);
		putString(theme, "dtw_time_text_size", "45");
		putString(theme, "dtw_dates_text_size", "15");
		putInt(theme, "dtw_hijri_color", Color.WHITE);
		putInt(theme, "dtw_gregorian_color", Color.WHITE);
		putInt(theme, "dtw_time_color", Color.WHITE);
		putInt(theme, "dtw_background_color", Color.BLACK);
		putString(theme, "dtw_background_alpha", "45");
		return theme;
	}

	/**
	 * Event list widget snapshot; the day count is kept as a string like the other list settings.
	 */
	private JSONObject getEventListTheme(String title) throws JSONException {
		JSONObject theme = new JSONObject();
		theme.put("title", title);
		putString(theme, "elw_days_count", "1");
		putString(theme, "elw_header_text_size", "15");
		putString(theme, "elw_event_title_text_size", "13");
		putInt(theme, "elw_header_color", Color.parseColor("#4caf50"));
		putInt(theme, "elw_header_text_color", Color.WHITE);
		return theme;
	}

	/**
	 * Month widget snapshot; opacity and font sizes are strings, colors are ints.
	 */
	private JSONObject getMonthWidgetTheme(String title) throws JSONException {
		JSONObject theme = new JSONObject();
		theme.put("title", title);
		putInt(theme, "mw_header_background_color", Color.BLACK);
		putInt(theme, "mw_header_text_color", Color.WHITE);
		putInt(theme, "mw_header_text_color", Color.WHITE);
		putInt(theme, "mw_background_color", Color.BLACK);
		putInt(theme, "mw_primary_text_color", Color.WHITE);
		putInt(theme, "mw_secondary_text_color", Color.WHITE);
		putInt(theme, "mw_today_text_color", Color.WHITE);
		putInt(theme, "mw_grid_color", 0);
		putString(theme, "mw_opacity_level", "50");
		putString(theme, "mw_title_font_size", "15");
		putString(theme, "mw_week_days_font_size", "15");
		putString(theme, "mw_font_size", "15");
		return theme;
	}

	/**
	 * Reads preferences directly rather than through the put helpers, so keys and JSON names match
	 * one to one here too.
	 */
	private JSONObject getAppTheme(String title) throws JSONException {
		JSONObject theme = new JSONObject();
		theme.put("title", title);
		theme.put("base_theme", mPrefs.getString("base_theme", "light"));
		theme.put("font_family_id", mPrefs.getString("font_family_id", "-1"));
		theme.put("enable_split_view", mPrefs.getBoolean("enable_split_view", false));
		theme.put("colorPrimary", mPrefs.getInt("colorPrimary", android.graphics.Color.parseColor("#4caf50")));
		theme.put("backgroundColor", mPrefs.getInt("backgroundColor", android.graphics.Color.parseColor("#ffffff")));
		theme.put("inactiveMonthColor", mPrefs.getInt("inactiveMonthColor", android.graphics.Color.parseColor("#d3d3d3")));
		theme.put("primaryTextColor", mPrefs.getInt("primaryTextColor", android.graphics.Color.parseColor("#000000")));
		theme.put("secondaryTextColor", mPrefs.getInt("secondaryTextColor", android.graphics.Color.parseColor("#7c7c7c")));
		// Falls back to the stored secondaryTextColor before the fixed default, so a user who set
		// only secondaryTextColor gets the same value for both entries.
		theme.put("secondaryTextColor2", mPrefs.getInt("secondaryTextColor2", mPrefs.getInt("secondaryTextColor", android.graphics.Color.parseColor("#7c7c7c"))));
		theme.put("currentBackgroundColor", mPrefs.getInt("currentBackgroundColor", android.graphics.Color.parseColor("#FBFADB")));
		theme.put("currentTextColor", mPrefs.getInt("currentTextColor", android.graphics.Color.parseColor("#FFFFFF")));
		theme.put("selectedCellColor", mPrefs.getInt("selectedCellColor", android.graphics.Color.parseColor("#0f7d99")));
		theme.put("selectedTextColor", mPrefs.getInt("selectedTextColor", android.graphics.Color.parseColor("#ffffff")));
		theme.put("gridColor", mPrefs.getInt("gridColor", android.graphics.Color.parseColor("#444444")));
		theme.put("hijri_date_text_size", mPrefs.getString("hijri_date_text_size", "15"));
		theme.put("gregorian_date_text_size", mPrefs.getString("gregorian_date_text_size", "13"));
		theme.put("event_text_size", mPrefs.getString("event_text_size", "11"));
		theme.put("week_days_text_size", mPrefs.getString("week_days_text_size", "12"));
		theme.put("title_text_appearance", mPrefs.getString("title_text_appearance", "1"));
		theme.put("calendar_grid_style", mPrefs.getString("calendar_grid_style", "3"));
		return theme;
	}

	/**
	 * Returns null for an unknown mType, which saveTheme treats as nothing to save.
	 */
	private JSONObject currentThemeToJsonObject(String title) throws JSONException {
		if (mType == 0) {
			return getAppTheme(title);
		} else if (mType == 1) {
			return getDateTimeWidgetTheme(title);
		} else if (mType == 2) {
			return getEventListTheme(title);
		} else if (mType == 3) {
			return getPrayerWidgetTheme(title);
		} else if (mType == 4) {
			return getMonthWidgetTheme(title);
		} else if (mType == 5) {
			return getDateWidgetTheme(title);
		} else if (mType == 6) {
			return getPrayerHorizontalWidgetTheme(title);
		} else {
			return null;
		}
	}

	private void init(Context context, AttributeSet attrs) {
		// Runs first so mType is set before anything depends on it.
		readAttrs(attrs);
		mContext = context;
		mPrefs = Preferences.getPrefs(context);
		// Needs mPrefs, and the key assigned by the superclass constructor, to already be in
		// place.
		loadJson();
	}

	private void loadJson() {
		mJsonStr = mPrefs.getString(getKey(), "");
	}

	private void putBoolean(JSONObject theme, String key, boolean defValue) throws JSONException {
		boolean value = mPrefs.getBoolean(key, defValue);
		theme.put(key, value);
	}

	/**
	 * Used for colors, so a stored ARGB int is copied unchanged.
	 */
	private void putInt(JSONObject theme, String key, int defValue) throws JSONException {
		int value = mPrefs.getInt(key, defValue);
		theme.put(key, value);
	}

	private void putString(JSONObject theme, String key, String defValue) throws JSONException {
		String value = mPrefs.getString(key, defValue);
		theme.put(key, value);
	}

	/**
	 * Names match case-insensitively and a later "themeFor" overrides an earlier one; the value is
	 * parsed as a decimal integer.
	 */
	private void readAttrs(AttributeSet attrs) {
		if (attrs == null)
			return;
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String name = attrs.getAttributeName(i);
			String value = attrs.getAttributeValue(i);
			if (name.equalsIgnoreCase("themeFor")) {
				mType = Integer.valueOf(value);
			}
		}
	}

	private void saveTheme(String title) throws JSONException {
		// Rereads the stored text so the append builds on whatever is saved now, not on the copy
		// taken at init.
		loadJson();
		JSONArray jsonArray;
		if (!TextUtils.isEmpty(mJsonStr)) {
			// A parse failure throws JSONException out to the OK handler, which logs it and leaves
			// the name in the field.
			jsonArray = new JSONArray(mJsonStr);
		} else
			jsonArray = new JSONArray();
		JSONObject theme = currentThemeToJsonObject(title);
		if (theme == null)
			return;
		// Saving always appends, so two saves with the same title give two entries; for example a
		// one-element stored array becomes two elements.
		jsonArray.put(theme);
		mJsonStr = jsonArray.toString();
		// apply() writes asynchronously; mJsonStr already holds the new text.
		mPrefs.edit()
				.putString(getKey(), mJsonStr)
				.apply();
	}

	private void showInputDialog() {
		if (mDialog == null) {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.HORIZONTAL);

			final EditText editText = new EditText(mContext);
			editText.setHint(R.string.name);
			// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			// Converts 16dp to pixels, e.g. density 2.0 gives a 32px margin on each side.
			int margin = (int) (mContext.getResources().getDisplayMetrics().density * 16);
			params.setMargins(margin, margin, margin, margin);
			editText.setLayoutParams(params);
			editText.addTextChangedListener(this);

			layout.addView(editText);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setView(layout);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String title = editText.getText().toString();
						saveTheme(title);
						// Clearing fires onTextChanged, which disables OK so the reused dialog
						// reopens blank and disabled.
						editText.setText("");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// Cancel only dismisses; typed text stays in the reused field and OK keeps its current
			// state.
			builder.setNegativeButton(android.R.string.cancel, null);
			mDialog = builder.create();
			mDialog.setOnShowListener(this);
		}
		mDialog.show();
	}
}
