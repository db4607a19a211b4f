/*
 * Shows a full-screen picker for the sound played by one or more prayer alerts, and saves the
 * chosen sound's URI string under each preferences key passed in the "prefs_keys" argument. Rows
 * are built from AthanCache entries, which come from three sources: addAppAthan adds built-in raw
 * resources plus a silent row, loadAthanFiles adds audio files saved in the private Athan folder,
 * and queryRingtone adds system notification tones. The spinner points mCurrentList at mItems or
 * mTones, and initAthanViewList rebuilds the rows from it. Each row keeps its Uri as a view tag,
 * which onClick reads to preview or save a sound. Edit mode swaps the radio rows for check boxes
 * over the saved files only, so they can be deleted from disk and from every preference that
 * refers to them.
 */
package com.selrelio.hijricalendar.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.AthanPickerCheckItem2Binding;
import com.selrelio.hijricalendar.databinding.AthanPickerCheckItem3Binding;
import com.selrelio.hijricalendar.databinding.AthanPickerDialogLayoutBinding;
import com.selrelio.hijricalendar.misc.AppTheme;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.ColorUtil;
import com.selrelio.hijricalendar.utils.DialogUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AthanPickerDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, DialogInterface.OnShowListener {
    /**
     * Athan list: built-in entries first when they are included, then the files found in the Athan
     * folder.
     */
    private final List mItems = new ArrayList();
    /**
     * Notification tones from RingtoneManager; filled once in setupUi and shown when the spinner's
     * second option is picked.
     */
    private final List mTones = new ArrayList();
    private AthanPickerDialogLayoutBinding binding;
    private boolean isEditMode = false;
    private Drawable mBackIcon;
    private Context mContext;
    private Toolbar mToolbar;
    private FileFilter mFileFilter;
    private OnDismissListener mOnDismissListener;
    private final boolean[] mCheckedItem = {true, true, true, true, true};
    /**
     * The list initAthanViewList draws, either mItems or mTones; it falls back to mItems while
     * unset.
     */
    private List mCurrentList;
    private MediaPlayer mediaPlayer;
    /**
     * Sound whose radio button is checked, matched with equals against each row's Uri.
     */
    private Uri mCurrentUri;
    /**
     * Preference keys that receive the picked sound; when null, a pick only moves the radio
     * selection.
     */
    private String[] mKeys;
    private ActivityResultLauncher mGetContentLauncher, mContentPermissionRequest;
    private ImageButton currentPlayButton;

    /**
     * Every preference key that may refer to a saved file; deleteFromPrefs clears any of them that
     * still points at a deleted file.
     */
    private final String[] AllKeys = new String[]{
            "fajr_athan_file_path", "duhur_athan_file_path", "asr_athan_file_path",
            "maghrib_athan_file_path", "isha_athan_file_path", "prayer_reminder_ringtone_uri",
            "prayer_iqama_ringtone_uri", "qiyam_ringtone_uri"

    };

    /**
     * One picker row; id is the cursor position for notification tones and 0 for everything else,
     * and readOnly is set true for the built-in entries.
     */
    private static class AthanCache {
        Uri uri;
        String title;
        int id;
        boolean readOnly;

        public AthanCache(Uri uri, String title, int id, boolean readOnly) {
            this.uri = uri;
            this.title = title;
            this.id = id;
            this.readOnly = readOnly;
        }
    }

    /**
     * The silent row has an empty Uri, which addItem uses to hide its play button and onClick
     * stores as "silent".
     */
    private void addAppAthan() {
        Uri makkahUri = resIdToUri(R.raw.athan_makkah_1);
        Uri ramadanUri = resIdToUri(R.raw.iqama_ali_mulla);
        Uri takbeerUri = resIdToUri(R.raw.takbeer_1);
        String makkah = getString(R.string.makkah);
        String ramadan = getString(R.string.iqama_makkah_label);
        String takbeer = getString(R.string.takbeer);

        AthanCache athan = new AthanCache(makkahUri, makkah, 0, true);
        AthanCache iqama = new AthanCache(ramadanUri, ramadan, 0, true);
        AthanCache takbeerA = new AthanCache(takbeerUri, takbeer, 0, true);
        AthanCache none = new AthanCache(Uri.parse(""), getString(R.string.silent_label), 0, true);
        mItems.add(none);
        mItems.add(athan);
        mItems.add(iqama);
        mItems.add(takbeerA);
    }

    private void addAthanFromSDCard() {
        mGetContentLauncher.launch("audio/*");
    }

    /**
     * Builds a check-box row in edit mode or a radio row with a play button otherwise; every
     * clickable view carries the Uri as its tag, so onClick and deleteSelectedFile need no index
     * lookup.
     */
    private void addItem(String title, Uri uriPath) {
        if (isEditMode) {
            AthanPickerCheckItem3Binding binding = AthanPickerCheckItem3Binding.inflate(getLayoutInflater());
            binding.checkBox.setText(title);
            binding.checkBox.setTag(uriPath); //store path as tag
            binding.checkBox.setOnClickListener(this);
            this.binding.athanContainer.addView(binding.getRoot());
        } else {
            AthanPickerCheckItem2Binding binding = AthanPickerCheckItem2Binding.inflate(getLayoutInflater());
            binding.radio1.setText(title);
            binding.getRoot().setTag(uriPath); //store path as tag

            binding.playButton.setTag(uriPath);
            binding.radio1.setTag(uriPath);

            binding.radio1.setChecked(uriPath.equals(mCurrentUri)); //select the right radio button

            binding.playButton.setOnClickListener(this);
            binding.radio1.setOnClickListener(this);

            binding.playButton.setVisibility(TextUtils.isEmpty(uriPath.toString()) ? View.GONE : View.VISIBLE);

            this.binding.athanContainer.addView(binding.getRoot());
        }
    }

    private void changeMenuItemVisibility(int id, boolean visibility) {
        Menu menu = mToolbar.getMenu();
        if (menu != null) {
            MenuItem menuItem = menu.findItem(id);
            if (menuItem != null) {
                menuItem.setVisible(visibility);
            }
        }
    }

    /**
     * Compares each key's stored string with the file URI ignoring case, and sets matching keys to
     * null so no alert keeps pointing at a removed file.
     */
    private void deleteFromPrefs(Uri uri) {
        String path = uri.toString();
        SharedPreferences mPrefs = Settings.getPrefs(mContext);

        for (String AllKey : AllKeys) {
            String prefPath = mPrefs.getString(AllKey, null);
            if (prefPath != null) {
                if (prefPath.equalsIgnoreCase(path)) {
                    mPrefs.edit().putString(AllKey, null).apply();
                }
            }
        }
    }

    /**
     * Walks the container's children and skips the divider and empty-list views, because they have
     * no check_box; each checked row's tag is a file: URI from loadAthanFiles, and its path gives
     * the file to delete.
     */
    private void deleteSelectedFile() {
        int listCount = binding.athanContainer.getChildCount();
        for (int i = 0; i < listCount; i++) {
            View layout = binding.athanContainer.getChildAt(i);
            CheckBox checkBox = layout.findViewById(R.id.check_box);
            if (checkBox != null) {
                if (checkBox.isChecked()) {
                    Uri uri = (Uri) checkBox.getTag();
                    deleteFromPrefs(uri);
                    File file = new File(uri.getPath());
                    file.delete();
                }
            }
        }
    }

    /**
     * The rows sit in a plain container instead of a RadioGroup, so exclusive selection comes from
     * clearing every radio here before one is checked.
     */
    private void deselectAllRadioButtons() {
        int listCount = binding.athanContainer.getChildCount();
        for (int i = 0; i < listCount; i++) {
            View layout = binding.athanContainer.getChildAt(i);
            RadioButton radioButton = layout.findViewById(R.id.radio1);
            if (radioButton != null)
                radioButton.setChecked(false);
        }
    }

    /**
     * Stops any preview first, because the play buttons go away once the rows become check boxes.
     */
    private void enterEditMode() {
        isEditMode = true;
        stopMediaPlayer();
        changeMenuItemVisibility(R.id.delete_action, true);
        changeMenuItemVisibility(R.id.edit_action, false);

        mItems.clear();
        loadAthanFiles();
        //only the saved files, without the built-in ones
        mCurrentList = mItems;
        initAthanViewList();
        binding.athanDownloadListView.setVisibility(View.GONE);
        binding.soundTypeSpinner.setVisibility(View.GONE);
        binding.browseCard.setVisibility(View.GONE);
    }

    /**
     * Leaves mCurrentList on mItems and reloads it with the built-in entries again, so the athan
     * list is shown whatever the spinner held before edit mode.
     */
    private void exitEditMode() {
        isEditMode = false;
        changeMenuItemVisibility(R.id.delete_action, false);
        changeMenuItemVisibility(R.id.edit_action, true);
        binding.athanDownloadListView.setVisibility(View.VISIBLE);
        binding.soundTypeSpinner.setVisibility(View.VISIBLE);
        binding.browseCard.setVisibility(View.VISIBLE);

        mItems.clear();
        addAppAthan();
        loadAthanFiles();
        initAthanViewList();
    }

    /**
     * Context.getDir creates the app-private "Athan" directory when it does not exist, so this
     * path is valid for loading and saving.
     */
    private String getAthanFolder() {
        return mContext.getDir("Athan", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Clears the container and redraws every row from mCurrentList; it must run again after any
     * change to mItems or mCurrentList.
     */
    private void initAthanViewList() {
        binding.athanContainer.removeAllViews();

        if (mCurrentList == null) {
            mCurrentList = mItems;
        }

        if (mCurrentList.isEmpty()) {
            TextView info = new TextView(mContext);
            info.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            info.setText(R.string.no_file_label);
            info.setGravity(Gravity.CENTER);
            // 32 dp converted to pixels; for example, at density 2.0 the padding is 64 px.
            int padding = (int) (32 * getResources().getDisplayMetrics().density);
            info.setPadding(padding, padding, padding, padding);
            binding.athanContainer.addView(info);
        } else {
            for (int i = 0; i < mCurrentList.size(); i++) {
                AthanCache cache = (AthanCache) mCurrentList.get(i);
                addItem(cache.title, cache.uri);
                if (i != mCurrentList.size() - 1) {
                    View view = new View(mContext);
                    // A divider 0.5 dp tall and as wide as its parent (-1), placed between rows
                    // but not after the last; at density 2.0 it is 1 px.
                    view.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (0.5 * getResources().getDisplayMetrics().density)));
                    binding.athanContainer.addView(view);
                }
            }
        }
    }

    /**
     * Both launchers are registered in onCreate, because Activity Result API registration has to
     * happen before the fragment is started.
     */
    private void initGetContentLauncher() {
        mGetContentLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), result -> {
            // Handle the returned Uri
            if (result != null)
                saveFileToAthanDir(result);
        });
        // The read permission is asked for each time the dialog shows (see onShow), and the picker
        // does not depend on whether it is granted.
        mContentPermissionRequest = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), result -> {
                    //the result is not used
                });
    }

    /**
     * The second label is taken from index 1 of the prayer_ringtone_entry array; in
     * onItemSelected, option 0 shows mItems and option 1 shows mTones.
     */
    private void initSpinner() {
        String[] spinnerOptions = new String[]{
                getString(R.string.athan),
                getResources().getStringArray(R.array.prayer_ringtone_entry)[1],
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, spinnerOptions);
        binding.spinner.setAdapter(adapter);
        binding.spinner.setOnItemSelectedListener(this);
    }

    private void initToolbar() {
        mToolbar = binding.toolbar;
        mToolbar.setNavigationIcon(mBackIcon);
        mToolbar.setNavigationContentDescription(R.string.navigate_up_label);
        mToolbar.setBackgroundColor(AppTheme.colorPrimary);
        mToolbar.setNavigationOnClickListener(v -> dismiss());
        mToolbar.inflateMenu(R.menu.edit_menu);
        mToolbar.setOnMenuItemClickListener(item -> {
            final int id = item.getItemId();
            if (id == R.id.edit_action) {
                enterEditMode();
            } else if (id == R.id.delete_action) {
                deleteSelectedFile();
                reloadAthanFileList(false);
            }
            return true;
        });

        // This listener replaces the one set above, so in edit mode the back arrow leaves edit
        // mode and outside it closes the dialog.
        mToolbar.setNavigationOnClickListener(v -> {
            if (isEditMode) {
                exitEditMode();
            } else {
                dismiss();
            }
        });

        mToolbar.setTitle("");
    }

    /**
     * Adds one read-only-false entry for each entry the filter accepts, in listFiles order, titled
     * by the name without its extension; for example "makkah2.mp3" becomes "makkah2".
     */
    private void loadAthanFiles() {
        File startDir = new File(getAthanFolder());
        if (startDir.exists()) {
            File[] files = startDir.listFiles(mFileFilter);
            if (files != null) {
                for (File file : files) {
                    Uri uri = Uri.parse(file.toURI().toString());
                    String fileName = file.getName();
                    try {
                        // A name with no dot makes lastIndexOf return -1, and substring then
                        // throws, so the full name stays as the title.
                        fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                    } catch (Exception e) {
                        //just in case is not contained '.'
                    }
                    AthanCache cache = new AthanCache(uri, fileName, 0, false);
                    mItems.add(cache);
                }
            }
        }
    }

    /**
     * Tapping the button of the sound already playing stops it and returns, while tapping another
     * button stops the current sound, resets that button's icon and starts the new one;
     * currentPlayButton tracks which button shows the stop icon.
     */
    private void play(final ImageButton v, final Uri uri) {
        v.setImageResource(R.drawable.ic_stop);
        stopMediaPlayer();
        if (currentPlayButton != null) {
            if (uri.equals(currentPlayButton.getTag())) {
                v.setImageResource(R.drawable.ic_play);
                currentPlayButton = null;
                return;
            } else
                currentPlayButton.setImageResource(R.drawable.ic_play);
        }
        currentPlayButton = v;

        try {
            mediaPlayer = MediaPlayer.create(mContext, uri);
            // MediaPlayer.create returns null when the source cannot be prepared, so the icon is
            // reset and nothing plays.
            if (mediaPlayer == null) {
                v.setImageResource(R.drawable.ic_play);
                currentPlayButton = null;
                return;
            }
            mediaPlayer.setAudioAttributes(Settings.getAthanAudioAttributes(mContext));
            // On completion the icon returns to play, so the next tap on this button starts
            // playback again instead of being read as a stop.
            mediaPlayer.setOnCompletionListener(mp -> {
                v.setImageResource(R.drawable.ic_play);
                currentPlayButton = null;
            });
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void queryRingtone(int type) {
        RingtoneManager ringtoneManager = new RingtoneManager(mContext);
        ringtoneManager.setType(type);
        Cursor cursor = ringtoneManager.getCursor();
        // The cursor starts before the first row, and moveToNext moves it forward until it returns
        // false after the last row.
        while (!cursor.isAfterLast() && cursor.moveToNext()) {
            String uriString = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            int id = cursor.getPosition();
            Uri uri = ringtoneManager.getRingtoneUri(id);
            AthanCache cache = new AthanCache(uri, title, id, false);
            mTones.add(cache);
        }
        cursor.close();
    }

    /**
     * Callers pass false while in edit mode, so the built-in entries, which cannot be deleted,
     * stay out of the check-box list.
     */
    private void reloadAthanFileList(boolean addAppAthan) {
        mItems.clear();
        if (addAppAthan) {
            addAppAthan();
        }
        loadAthanFiles();
        this.initAthanViewList();
    }

    /**
     * Builds an android.resource URI from the package name and the numeric resource id, which
     * MediaPlayer.create can open.
     */
    private Uri resIdToUri(int resId) {
        return Uri.parse("android.resource://" + mContext.getPackageName() + "/" + resId);
    }

    /**
     * Asks for a name and copies the picked audio into the Athan folder, always with a .mp3 name
     * whatever the source type. An existing file with that name is overwritten; a copy that fails
     * midway leaves no file and shows the error. An empty name saves nothing. The host must be an
     * AppCompatActivity because of the cast below.
     */
    private void saveFileToAthanDir(final Uri fromFile) {
        FileNameInputDialog fileNameInputDialog = new FileNameInputDialog();
        fileNameInputDialog.setOnDoneListener(fileNameWithoutExt -> {
            if (!TextUtils.isEmpty(fileNameWithoutExt)) {
                File dir = new File(getAthanFolder());
                if (!dir.exists())
                    if (!dir.mkdir()) return;

                // The target path is built from getAthanFolder again, so it lands in the same
                // directory that loadAthanFiles scans.
                File file = new File(getAthanFolder() + File.separator + fileNameWithoutExt + ".mp3");
                try {
                    copy(file, fromFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A source that cannot be opened leaves an existing file as it was.
                    if (!(e instanceof FileNotFoundException)) file.delete();
                    Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                // Runs after both success and failure, and always includes the built-in entries
                // because the browse card that starts this flow is hidden in edit mode.
                reloadAthanFileList(true);
            }
        });
        fileNameInputDialog.show(((AppCompatActivity) mContext).getSupportFragmentManager(),
                "InputDialog");
    }

    /**
     * The order matters: mFileFilter must be set before loadAthanFiles, and the built-in entries
     * are added first so they lead the list. queryRingtone runs before initSpinner, whose
     * selection callback reads mTones and mToolbar.
     */
    private void setupUi() {
        // The light-gray background applies only when night mode is explicitly off.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int gray_100 = ContextCompat.getColor(mContext, R.color.gray_100);
            binding.getRoot().setBackgroundColor(gray_100);
        }
        addAppAthan();
        // Directories also pass this filter, so a subfolder of the Athan folder would appear as a
        // row.
        mFileFilter = pathname -> pathname.isDirectory() || pathname.getName().endsWith(".mp3") ||
                pathname.getName().endsWith(".mp4") || pathname.getName().endsWith(".aac") ||
                pathname.getName().endsWith(".mid") || pathname.getName().endsWith(".wav");
        loadAthanFiles();
        binding.athanDownloadListView.setOnAthanDownloadCompleteListener(() -> {
            // A download can finish after the fragment is detached, and reloading then would need
            // a context that no longer exists.
            if (getContext() == null) return;
            reloadAthanFileList(true);
        });
        binding.browseCard.setOnClickListener(this);
        initAthanViewList();
        initToolbar();
        queryRingtone(RingtoneManager.TYPE_NOTIFICATION);
        initSpinner();
    }

    /**
     * When no player exists, the call on null throws and the exception is swallowed, so this can
     * be called at any time.
     */
    private void stopMediaPlayer() {
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * When the resolver returns no stream, this returns without creating dst. The streams are
     * closed in nested finally blocks so each one is closed even if writing fails.
     */
    public void copy(File dst, Uri srcFile) throws IOException {
        InputStream in = mContext.getContentResolver().openInputStream(srcFile);
        if (in == null) return;
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // InputStream.read returns -1 at end of stream; testing for > 0 also stops the
                // loop on a zero-length read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.play_button) {
            Uri uri = (Uri) v.getTag();
            play((ImageButton) v, uri);
        } else if (id == R.id.radio1) {
            deselectAllRadioButtons();
            ((RadioButton) v).setChecked(true);
            // The Uri is kept so that rows rebuilt later, for example after a spinner switch, show
            // this choice as checked.
            mCurrentUri = (Uri) v.getTag();
            //an empty uri is stored as "silent"
            String uri = TextUtils.isEmpty(mCurrentUri.toString()) ? "silent" : mCurrentUri.toString();
            if (mKeys != null)
                for (String key : mKeys) {
                    Settings.getPrefs(mContext).edit().putString(key, uri).apply();
                }
        } else if (id == R.id.browse_card) {
            addAthanFromSDCard();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        initGetContentLauncher();
        DialogUtils.applyFullScreenStyle(mContext, this);
        mBackIcon = ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_back_black_24dp);
        Bundle bundle = getArguments();
        if (bundle != null) {
            //the prefs keys to store the selected sound in
            mKeys = bundle.getStringArray("prefs_keys");
            // The current choice is read only when exactly one key is given; with several keys, or
            // with no stored value, the built-in Makkah athan is preselected.
            if (mKeys != null && mKeys.length == 1) {
                String uri = Settings.getPrefs(mContext).getString(mKeys[0],
                        resIdToUri(R.raw.athan_makkah_1).toString());
                if (uri != null) {
                    // the silent row's Uri is empty
                    mCurrentUri = Uri.parse("silent".equals(uri) ? "" : uri);
                } else {
                    mCurrentUri = resIdToUri(R.raw.athan_makkah_1);
                }
            } else {
                mCurrentUri = resIdToUri(R.raw.athan_makkah_1);
            }

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setStatusBarColor(ColorUtil.toDarkerColor(AppTheme.getColorPrimary()));
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = AthanPickerDialogLayoutBinding.inflate(inflater);
        setupUi();
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is stopped if playing, and released either way.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The id of an ArrayAdapter item equals its position, so 0 means the athan list and 1
        // means notification tones; download, browse and edit are hidden for tones because they
        // only apply to files.
        mCurrentList = id == 0 ? mItems : mTones;
        initAthanViewList();
        binding.athanDownloadListView.setVisibility(id == 1 ? View.GONE : View.VISIBLE);
        binding.browseCard.setVisibility(id == 1 ? View.GONE : View.VISIBLE);
        MenuItem addMenuItem = mToolbar.getMenu().findItem(R.id.edit_action);
        if (addMenuItem != null)
            addMenuItem.setVisible(id == 0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
        mContentPermissionRequest.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.mOnDismissListener = listener;
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
