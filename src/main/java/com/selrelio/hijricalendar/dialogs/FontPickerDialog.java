/*
 * Lists seven font choices as radio rows, each previewed in its own typeface. The picked row index
 * is stored as a string under a preference key: "font_family_id" by default, or the "prefs_key"
 * argument. The current choice is read once in onCreate and checked in its row. Choosing a row
 * writes the index and closes the dialog.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.ViewUtil;

public class FontPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private Context mContext;
	private LayoutInflater mInflater;

	private ListView mListView;

	private SharedPreferences mPrefs;

	/**
	 * Font id read from preferences. It is -1 when nothing is stored, so no row is checked.
	 */
	private int mCurrentFontFamilyId;

    private String mPrefsKey = "font_family_id";

    private class FontAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row indexes 0 to 6 double as font ids. Row 6 shows the default-system-font label
			// instead of preview text.
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.simple_list_option_item_1, parent, false);
				// Rows are clickable views wired to this fragment's onClick, which reads the index
				// from the tag.
				convertView.setOnClickListener(FontPickerDialog.this);
			}
			// The tag holds the position, also for a reused row. getView and onClick read the font
			// id back from it.
			convertView.setTag(position);

			RadioButton radioButton = (RadioButton) convertView;
			// Reads back the tag just set, so the font id always equals the position.
			final int fontFamilyId = (int) convertView.getTag();
			radioButton.setTypeface(ViewUtil.getDefTypeface(mContext, fontFamilyId));
			radioButton.setChecked(mCurrentFontFamilyId == fontFamilyId);
			if (position == 6)
				radioButton.setText(R.string.default_system_font_label);
			else
				radioButton.setText(R.string.font_preview_text);
			radioButton.setMaxLines(1);
			radioButton.setEllipsize(TextUtils.TruncateAt.END);
			radioButton.setAllCaps(true);

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		// Stored as a string and read back with Preferences.strToInt, e.g. row 3 saves "3".
		mPrefs.edit().putString(mPrefsKey, String.valueOf(position)).apply();
		dismiss();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getContext();
		mInflater = getLayoutInflater();
		mPrefs = Preferences.getPrefs(mContext);

        Bundle args = getArguments();
        if (args != null) {
            // The default matches the field's initial value, so a missing key leaves
            // "font_family_id".
            mPrefsKey = args.getString("prefs_key", "font_family_id");
        }

		mCurrentFontFamilyId = Preferences.strToInt(mPrefs, mPrefsKey, -1);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		mListView = new ListView(mContext);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(params);
		// Density is applied before truncating, e.g. 2.625 gives 10 px.
		int pad = (int) (getResources().getDisplayMetrics().density * 4);
		mListView.setPadding(pad, pad, pad, pad);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(new FontAdapter());
		// The list is the dialog's whole content, so there are no buttons. A choice or a back
		// press closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.choose_font_title);
		builder.setView(mListView);
		Dialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		mPrefs.edit().putString(mPrefsKey, String.valueOf(position)).apply();
		dismiss();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
