/*
 * Lets the user choose the sound stored under one preference key: a list shows one built-in sound
 * resource followed by the audio files kept in a private app directory, and each row can be
 * previewed, selected or deleted. New files come from the system content picker or a download
 * dialog. onCreate reads the extras (key and type) before init, because init uses them to read the
 * stored choice and build the list. Each rebuild rereads the directory and sets a new adapter,
 * while mCurrentUri and mCurrentSelected carry the selection across rebuilds. Saving writes the
 * selected URI under the key and closes the activity.
 */
package com.selrelio.hijricalendar.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.selrelio.hijricalendar.AthanPlayer;
import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.dialogs.DownloadAthanDialog;
import com.selrelio.hijricalendar.dialogs.FileNameInputDialog;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.utils.LocaleHelper;
import com.selrelio.hijricalendar.utils.PermissionUtil;
import com.selrelio.hijricalendar.utils.ViewUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class AthanPickerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holder of the selected row, set by a tap or by setListItem when a row matches mCurrentUri;
     * save does nothing while it is null.
     */
    private AthanListAdapter.AthanListItemHolder mCurrentSelected;
    private LayoutInflater mInflater;
    private AthanPlayer mAthanPlayer;
    /**
     * URI of the selected sound, initially the stored preference or the built-in default; this is
     * the value save writes.
     */
    private Uri mCurrentUri;
    private ListView mListView;
    private FloatingActionsMenu mFabMenu;
    private ActivityResultLauncher mGetContentLauncher;
    /**
     * Default key, replaced by the "prefs_key" extra when extras are present.
     */
    private String mPrefsKey = "custom_athan_file_path";
    /**
     * 0 picks the athan built-in sound; any other value picks the iqama one, both in getDefaultUri
     * and in initAthanList.
     */
    private int mType = 0;
    private SharedPreferences mPrefs;
    /**
     * Gets one holder per row view that getView inflates, not one per list item, and is cleared
     * whenever a new adapter is built; taps use it to uncheck every other row.
     */
    private final List mListItemsHolders = new ArrayList();
    /**
     * Created on first use, then cleared and refilled on each rebuild.
     */
    private List mAthanList;
    private FileFilter mFileFilter;

    private void addAthanFromSDCard() {
        // Without the permission it only asks; onRequestPermissionsResult calls this method again
        // for request code 3 when the permission is granted.
        if (!PermissionUtil.checkReadExternalStoragePermission(this)) {
            PermissionUtil.requestReadExternalStoragePermission(this);
            return;
        }
        // The chosen content URI arrives in the callback registered in initGetContentLauncher.
        mGetContentLauncher.launch("audio/*");
    }

    private void addFooterToListView() {
        View v = new View(this);
        // A disabled blank footer adds 200 pixels of empty space after the last row.
        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        v.setOnClickListener(v1 -> {

        });
        v.setEnabled(false);
        mListView.addFooterView(v);
        mListView.setDivider(null);
    }

    private void bindViews() {
        mListView = findViewById(R.id.list_view1);
        mFabMenu = findViewById(R.id.fab_menu);
    }

    private void changeLanguage() {
        LocaleHelper.setLocale(this);
    }

    private String getAthanFolder() {
        // getDir creates the directory when it is absent, so the path is usable on first run.
        return getDir("Athan", MODE_PRIVATE).getAbsolutePath();
    }

    private Uri getDefaultUri() {
        // Must build the same URI as the built-in entry in initAthanList so that the default
        // choice checks the first row.
        return resIdToUri(mType == 0 ? R.raw.athan_makkah_1 : R.raw.iqama_ali_mulla);
    }

    private String getFileExtension() {
        // Every imported file gets this extension, whatever format the picked source has.
        return ".mp3";
    }

    private void init() {
        mPrefs = Preferences.getPrefs(this);
        mAthanPlayer = new AthanPlayer(this);
        // When nothing is stored yet, the built-in sound for this type is the default selection.
        String selectedAthan = mPrefs.getString(mPrefsKey,
                getDefaultUri().toString());
        mCurrentUri = Uri.parse(selectedAthan);
        this.mInflater = LayoutInflater.from(this);
        // Extension checks are case-sensitive, so a file ending in ".MP3" is not listed.
        mFileFilter = file -> file.isDirectory() || file.getName().endsWith(".mp3")
                || file.getName().endsWith(".mp4")
                || file.getName().endsWith(".aac")
                || file.getName().endsWith(".mid")
                || file.getName().endsWith(".wav");
        // Runs after mFileFilter, mInflater and mCurrentUri are set, because building the list and
        // its rows reads all three.
        updateListView();
        // Registration happens inside onCreate; the Activity Result API requires it before the
        // activity is started.
        initGetContentLauncher();
    }

    private void initAthanList() {
        if (mAthanList == null) {
            mAthanList = new ArrayList();
        } else {
            mAthanList.clear();
        }
        boolean isAthan = mType == 0;
        // The built-in entry is always first and is read-only, so its row shows no delete button.
        ListItem listItem = new ListItem();
        listItem.name = getString(isAthan ? R.string.athan_makkah : R.string.iqama_makkah_label);
        listItem.uri = resIdToUri(isAthan ? R.raw.athan_makkah_1 : R.raw.iqama_ali_mulla);
        listItem.readOnly = true;
        mAthanList.add(listItem);
        File dir = new File(getAthanFolder());
        if (dir.exists()) {
            // listFiles returns null on an I/O error, which the next check skips; the order of the
            // entries is not defined.
            File[] athanFiles = dir.listFiles(mFileFilter);
            if (athanFiles != null) {
                for (File file : athanFiles) {
                    listItem = new ListItem();
                    // A file: URI string; this same string is compared with mCurrentUri, stored in
                    // preferences and converted back into a File on delete.
                    listItem.uri = Uri.parse(file.toURI().toString());
                    listItem.name = file.getName();
                    try {
                        // "fajr.mp3" becomes "fajr"; for a name with no dot lastIndexOf gives -1,
                        // substring throws, and the full name is kept.
                        listItem.name = listItem.name.substring(0, listItem.name.lastIndexOf('.'));
                    } catch (Exception e) {
                        //ignore
                    }
                    listItem.readOnly = false;
                    mAthanList.add(listItem);
                }
            }
        }
    }

    private void initGetContentLauncher() {
        mGetContentLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    // The picker hands back null when the user leaves without choosing.
                    if (uri == null) {
                        return;
                    }
                    saveFileToAthanDir(uri);
                });
    }

    private void openDownloadDialog() {
        DownloadAthanDialog dialog = new DownloadAthanDialog();
        // The list is rebuilt only when the dialog reports changes.
        dialog.setOnDismissListener(hadChanges -> {
            if (hadChanges) {
                updateListView();
            }
        });
        dialog.show(getSupportFragmentManager(), "DownloadAthanDialog");
    }

    private void readExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The defaults apply only to keys missing from the bundle; with no extras at all the
            // field values stay.
            mPrefsKey = extras.getString("prefs_key",
                    "custom_athan_file_path");
            mType = extras.getInt("type", 0);
        }
    }

    private Uri resIdToUri(int resId) {
        return Uri.parse("android.resource://" + getPackageName() + "/" + resId);
    }

    private void save() {
        // If no row matched and none was tapped, the save action neither writes nor closes.
        if (mCurrentSelected != null) {
            String value = mCurrentUri.toString();
            mPrefs.edit().putString(mPrefsKey, value).apply();
            finish();
        }
    }

    private void saveFileToAthanDir(Uri uri) {
        FileNameInputDialog dialog = new FileNameInputDialog();
        dialog.setOnDoneListener(fileName -> {
            // An empty name, including a cancelled dialog that reports one, imports nothing.
            if (!TextUtils.isEmpty(fileName)) {
                File dir = new File(getAthanFolder());
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        return;
                    }
                }
                // A name of "fajr" gives "fajr.mp3" in the Athan folder; an existing file with
                // that name is overwritten.
                File dst = new File(getAthanFolder() + File.separator + fileName + getFileExtension());
                try {
                    copy(dst, uri);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A source that cannot be opened leaves an existing file as it was.
                    if (!(e instanceof FileNotFoundException)) dst.delete();
                    Toast.makeText(AthanPickerActivity.this, e.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                }
                // The list is rebuilt even after a failed copy.
                updateListView();
            }
        });
        dialog.show(getSupportFragmentManager(), "InputDialog");
    }

    private void setupListener() {
        findViewById(R.id.fab_browse).setOnClickListener(this);
        findViewById(R.id.fab_download).setOnClickListener(this);
    }

    private void updateListView() {
        initAthanList();
        mListView.setAdapter(new AthanListAdapter());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-adjusted context is attached before any resources are loaded.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    public void copy(File dst, Uri src) throws IOException {
        // A null stream returns without creating dst.
        InputStream in = getContentResolver().openInputStream(src);
        if (in == null)
            return;
        try {
            // Creates dst or truncates an existing file.
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read gives -1 at end of stream, which ends the loop; the 1024-byte buffer only
                // bounds each chunk.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            // The nested finally blocks close both streams even when a read or write throws.
            in.close();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fab_browse) {
            addAthanFromSDCard();
        } else if (id == R.id.fab_download) {
            openDownloadDialog();
        } else {
            // Any other view returns without collapsing the menu.
            return;
        }
        mFabMenu.collapse();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the saved locale, because a configuration change can reset it.
        changeLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to every view inflated
        // afterwards.
        setTheme(Preferences.getThemeId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.athan_picker_layout);
        setTitle(R.string.athan_selection);
        ViewUtil.initActivityToolBar(this);
        AppTheme.updateActionBarColor(this);
        // readExtras must come before init, and bindViews before the listener, footer and list
        // setup, since those read mListView and mFabMenu.
        readExtras();
        bindViews();
        setupListener();
        // The footer is added before init sets the first adapter.
        addFooterToListView();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop may throw; catching it lets release still run.
        if (mAthanPlayer != null) {
            try {
                mAthanPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAthanPlayer.release();
            mAthanPlayer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Both actions also fall through to the superclass handler.
        if (id == R.id.save_action) {
            save();
        }
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After a grant the picker is launched again and the list is refreshed; a denial does
        // nothing.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addAthanFromSDCard();
                updateListView();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * readOnly marks the built-in entry, which hides its delete button.
     */
    private static class ListItem {
        Uri uri;
        String name;
        boolean readOnly;
    }

    private class AthanListAdapter extends BaseAdapter {

        /**
         * Every rebuild starts a fresh holder list, so taps only touch rows of the current
         * adapter.
         */
        AthanListAdapter() {
            mListItemsHolders.clear();
        }

        @Override
        public int getCount() {
            return mAthanList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns a holder by creation index, not the ListItem at that position; once rows are
            // recycled the two orders differ.
            return mListItemsHolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View root = convertView;
            if (root == null) {
                // Only new rows get a holder; a recycled convertView keeps the holder in its tag,
                // which is refilled below.
                root = mInflater.inflate(R.layout.athan_picker_check_item, parent, false);
                AthanListItemHolder holder = new AthanListItemHolder(root);
                mListItemsHolders.add(holder);
                root.setTag(holder);
            }
            AthanListItemHolder holder = (AthanListItemHolder) root.getTag();
            ListItem item = (ListItem) mAthanList.get(position);
            holder.setListItem(item);
            holder.titleView.setText(holder.listItem.name);
            return root;
        }

        private class AthanListItemHolder implements View.OnClickListener, MediaPlayer.OnCompletionListener {
            ListItem listItem;
            RadioButton radioButton;
            TextView titleView;
            ImageButton playButton;
            ImageButton deleteButton;

            AthanListItemHolder(View root) {
                radioButton = root.findViewById(R.id.radio1);
                titleView = root.findViewById(R.id.text1);
                playButton = root.findViewById(R.id.play_button);
                deleteButton = root.findViewById(R.id.delete_button);
                playButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);
                root.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Row taps arrive with the root view's id, so selection happens only if the item
                // layout's root is list_item1; the play button previews without selecting.
                if (id == R.id.play_button || id == R.id.list_item1) {
                    if (id == R.id.list_item1) {
                        // Unchecking every known holder and then checking this one keeps exactly
                        // one radio button checked among created rows.
                        for (int i = 0; i < mListItemsHolders.size(); i++) {
                            AthanListItemHolder holder = (AthanListItemHolder) mListItemsHolders.get(i);
                            holder.radioButton.setChecked(false);
                        }
                        mCurrentSelected = this;
                        mCurrentUri = listItem.uri;
                        radioButton.setChecked(true);
                    }
                    // Both a row tap and the play button start a preview of this row's sound.
                    mAthanPlayer.setPlayButton(playButton);
                    mAthanPlayer.play(AthanPickerActivity.this, listItem.uri);
                } else if (id == R.id.delete_button) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AthanPickerActivity.this);
                    builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        try {
                            // The delete button shows only on stored files, whose file: URIs
                            // convert back into a File here.
                            File file = new File(new URI(listItem.uri.toString()));
                            if (file.exists()) {
                                if (file.delete()) {
                                    if (mAthanPlayer != null && mAthanPlayer.isPlaying()) {
                                        mAthanPlayer.stop();
                                    }
                                    // If the deleted file was the stored choice, the preference
                                    // falls back to the built-in sound for this type.
                                    if (listItem.uri.toString().equals(mPrefs.getString(mPrefsKey, null))) {
                                        mPrefs.edit()
                                                .putString(mPrefsKey,
                                                        getDefaultUri().toString())
                                                .apply();
                                    }
                                    // After reset, the rebuild's setListItem matches the built-in
                                    // row against the default URI and sets mCurrentSelected to it
                                    // again.
                                    if (mCurrentUri.equals(listItem.uri)) {
                                        mCurrentUri = getDefaultUri();
                                        mCurrentSelected = null;
                                    }
                                    updateListView();
                                }
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setMessage(getString(R.string.athan_confirm_delete_message,
                            (listItem).name));
                    builder.show();
                }
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Puts the play icon back when playback of this row ends.
                playButton.setImageResource(R.drawable.ic_play);
            }

            void setListItem(ListItem item) {
                this.listItem = item;
                // Selection is decided by comparing with the current URI, read from preferences in
                // init and updated on tap, so the check survives row recycling and list rebuilds. A match also becomes
                // mCurrentSelected, so saving works without a tap.
                boolean isSelected = mCurrentUri.equals(item.uri);
                if (isSelected) {
                    mCurrentSelected = this;
                }
                radioButton.setChecked(isSelected);
                // Built-in rows hide the delete button; recycled rows must reset it both ways, so
                // it is set every time.
                deleteButton.setVisibility(item.readOnly ? View.GONE : View.VISIBLE);
            }
        }
    }
}
