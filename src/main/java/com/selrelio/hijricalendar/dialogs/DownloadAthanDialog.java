/*
 * Lists athan recordings that can be downloaded into the app-private Athan folder. onCreate starts
 * a Downloader for a catalogue URL made from a stored base address plus a resource id, and
 * onFinished parses the returned text as JSON and adds one inflated row per entry to a scrolling
 * column. Each row's icon starts its own Downloader that saves "name.mp3" into the folder. The
 * icon shows replay when a file with that base name was already present at creation. On dismiss,
 * the listener learns whether any row download succeeded.
 */
package com.selrelio.hijricalendar.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DownloadAthanDialog extends DialogFragment implements Downloader.OnDownloadFinishedListener, Downloader.OnProgressUpdateListener {
    /**
     * Set by a row's successful download and reported through OnDismissListener when the dialog
     * closes.
     */
    private boolean mChanged = false;

    private Context mContext;
    private String mAthanFolderPath;
    /**
     * Snapshot of the Athan folder taken once in onCreate. Rows compare against it, so files
     * downloaded in this session do not change other rows' icons.
     */
    private File[] mFiles;
    private LayoutInflater mInflater;
    private LinearLayout mItemsLayout;
    private boolean mIsArabic = false;
    private OnDismissListener mOnDismissListener;
    private ProgressBar mProgressBar;
    /**
     * Catalogue entries of type DownloadedItemInfo, replaced each time the catalogue download
     * finishes.
     */
    private List mList;
    private ScrollView mScrollView;
    /**
     * Resource string appended to the base URL to form the catalogue address.
     */
    private String idPart;

    private void initFileList() {
        mFiles = (new File(mAthanFolderPath)).listFiles();
    }

    /**
     * Resolves both paths canonically and accepts the name only if it lands strictly inside the
     * folder. For example, "../x.mp3" resolves to the parent directory and returns false. An
     * IOException during resolution also returns false.
     */
    private boolean isInsideAthanFolder(String fileName) {
        try {
            File base = new File(mAthanFolderPath).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void loadData(Downloader downloader) {
        // Row titles and saved file names use the Arabic name when the language resource is "ar",
        // and the English name otherwise.
        mIsArabic = mContext.getResources().getString(R.string.language).equals("ar");
        try {
            // The base address comes from the athan_download_base_url preference, falling back to
            // the built-in default, and idPart is appended with no separator.
            downloader.execute(new URL(Settings.getPrefs(mContext).getString("athan_download_base_url",
                    "https://drive.google.com/uc?export=download&id=") + idPart));
        } catch (Exception ex) {
        }
    }

    /**
     * Expects an object with an "Athan" array whose entries have arName, enName, fileName and
     * link. A JSONException stops the loop, so the entries parsed before it are returned, possibly
     * none.
     */
    private List parsingJson(String json) {
        List<DownloadedItemInfo> list = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("Athan");
            for (int i = 0; i < arr.length(); ++i) {
                DownloadedItemInfo itemInfo = new DownloadedItemInfo();
                JSONObject jsonObject = arr.getJSONObject(i);
                itemInfo.arName = jsonObject.getString("arName");
                itemInfo.enName = jsonObject.getString("enName");
                itemInfo.fileName = jsonObject.getString("fileName");
                itemInfo.url = jsonObject.getString("link");
                list.add(itemInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        if (mContext != null) {
            idPart = mContext.getString(R.string.myId_1);
            // getDir creates the private Athan directory if needed, so the path exists for
            // listFiles and for row downloads.
            mAthanFolderPath = mContext.getDir("Athan", Context.MODE_PRIVATE).getAbsolutePath();
        }
        mInflater = LayoutInflater.from(mContext);
        Downloader downloader = new Downloader(mContext);
        downloader.setOnDownloadFinishedListener(this);
        downloader.setOnProgressUpdateListener(this);
        // The folder is listed before the catalogue download starts, so rows built in onFinished
        // can see which files already exist.
        initFileList();
        loadData(downloader);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The scroll view and a centred spinner share a RelativeLayout; the spinner stays over the
        // list until onFinished hides it.
        RelativeLayout layout = new RelativeLayout(mContext);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mScrollView = new ScrollView(mContext);
        mScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mItemsLayout = new LinearLayout(mContext);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        mItemsLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mScrollView.addView(mItemsLayout);
        RelativeLayout.LayoutParams progressLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLP.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setLayoutParams(progressLP);
        layout.addView(mScrollView);
        layout.addView(mProgressBar);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(layout);
        builder.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = builder.create();
        // The window feature is requested after create() but before the dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null)
            mOnDismissListener.onDismiss(mChanged);
    }

    /**
     * Runs when the catalogue download completes. Earlier rows are cleared first so a repeated
     * result does not duplicate them.
     */
    @Override
    public void onFinished(String result) {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
        if (mItemsLayout != null && mItemsLayout.getChildCount() > 0)
            mItemsLayout.removeAllViews();
        mList = parsingJson(result);
        AthanAdapter athanAdapter = new AthanAdapter();
        // The adapter serves only as a row factory; passing null as the convertView inflates a new
        // view and holder for each entry.
        for (int i = 0; i < athanAdapter.getCount(); i++) {
            View view = athanAdapter.getView(i, null, mItemsLayout);
            mItemsLayout.addView(view);
        }
    }

    /**
     * Catalogue progress is not shown; the spinner simply runs until onFinished.
     */
    @Override
    public void onProgressUpdate(int progress) {

    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public interface OnDismissListener {
        void onDismiss(boolean isChanged);
    }

    /**
     * Only getCount and getView are used; getItem and getItemId return placeholders.
     */
    private class AthanAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            AthanItemHolder athanItemHolder;
            View v;
            if (view == null) {
                v = mInflater.inflate(R.layout.athan_download_item, viewGroup, false);
                athanItemHolder = new AthanItemHolder(v);
                v.setTag(athanItemHolder);
            } else {
                v = view;
                athanItemHolder = (AthanItemHolder) v.getTag();
            }
            DownloadedItemInfo itemInfo = (DownloadedItemInfo) mList.get(position);
            athanItemHolder.setFileInfo(itemInfo);
            athanItemHolder.title.setText(mIsArabic ? itemInfo.arName : itemInfo.enName);
            return v;
        }
    }

    /**
     * Binds one row and owns that row's Downloader, so each row's progress and completion update
     * only its own views.
     */
    private class AthanItemHolder implements View.OnClickListener, Downloader.OnProgressUpdateListener, Downloader.OnDownloadFinishedListener {
        TextView title;
        TextView subTitle;
        ImageView img;
        ProgressBar progressBar;
        Downloader mDownloader;

        DownloadedItemInfo itemInfo;

        AthanItemHolder(View view) {
            title = view.findViewById(R.id.title1);
            subTitle = view.findViewById(R.id.subtitle1);
            img = view.findViewById(R.id.img1);
            progressBar = view.findViewById(R.id.progress_bar1);
            img.setOnClickListener(this);
        }

        /**
         * Strips the text after the last dot from each existing file name and compares the rest
         * with both the Arabic and English names. For example, "name.mp3" matches "name". A match
         * shows the replay icon; no match, or no listing at all, leaves or shows the download
         * icon.
         */
        private void setFileInfo(DownloadedItemInfo itemInfo) {
            this.itemInfo = itemInfo;
            if (mFiles == null)
                return;
            for (File f : mFiles) {
                String name = f.getName();
                if (name.contains("."))
                    name = name.substring(0, name.lastIndexOf('.'));
                if (name.equals(itemInfo.arName) || name.equals(itemInfo.enName)) {
                    img.setImageResource(R.drawable.ic_replay_black_24dp);
                    return;
                }
            }
            img.setImageResource(R.drawable.ic_file_download_black_24dp);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.img1) {
                // The saved name adds ".mp3" to the title in the current language; the catalogue's
                // fileName field is not used here.
                String fileName = mIsArabic ? itemInfo.arName + ".mp3" : itemInfo.enName + ".mp3";
                if (!isInsideAthanFolder(fileName))
                    return;
                // download the file using Downloader
                img.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The Downloader is created once per row and reused; onFinished clears it after a
                // failure so the next tap builds a new one.
                if (mDownloader == null) {
                    mDownloader = new Downloader(mContext);
                    mDownloader.setOnProgressUpdateListener(this);
                    mDownloader.setOnDownloadFinishedListener(this);
                }
                mDownloader.setFileName(fileName);
                mDownloader.setFolderPath(mAthanFolderPath);
                try {
                    mDownloader.execute(new URL(itemInfo.url));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFinished(String result) {
            // A failed download saved nothing: the row offers the download again, with a new
            // Downloader since a task runs only once.
            if (result == null) {
                progressBar.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                mDownloader = null;
                return;
            }
            // On success, both the icon and the progress bar stay hidden, so this row cannot start
            // the download again while the dialog is open.
            mChanged = true;
            progressBar.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            String fileName = mIsArabic ? itemInfo.arName : itemInfo.enName;
            String msg = mContext.getString(R.string.download_complete_msg, fileName);
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProgressUpdate(int progress) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * One catalogue entry; url holds the entry's "link" value.
     */
    private class DownloadedItemInfo {
        private String url;
        String arName;
        String enName;
        String fileName;
    }
}
