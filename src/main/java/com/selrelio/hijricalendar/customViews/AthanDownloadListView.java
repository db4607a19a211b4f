/*
 * A FrameLayout that lists downloadable athan audio entries from a cached JSON catalogue and
 * leaves out entries whose audio already sits in the app's private "Athan" folder. On construction
 * it scans that folder into mItems, then loadAthanData either builds one DownloadButton row per
 * catalogue entry or, when the cache file is missing or over an hour old, starts a background
 * download. That download's completion posts to the main thread, stores the time and calls
 * loadAthanData again. When a row's download finishes, that row is hidden and an outer listener is
 * told. A spinner filters the rows by text in their titles.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.databinding.AthanDownloadItem2Binding;
import com.selrelio.hijricalendar.databinding.AthanDownloadListLayoutBinding;
import com.selrelio.hijricalendar.misc.Constants;
import com.selrelio.hijricalendar.misc.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AthanDownloadListView extends FrameLayout implements DownloadButton.OnDownloadCompleteListener, AdapterView.OnItemSelectedListener {

    /**
     * Holds AthanCache entries for files already on disk. isExist matches catalogue titles against
     * their titles, ignoring case.
     */
    private final List mItems = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    private OnAthanDownloadCompleteListener mOnAthanDownloadCompleteListener;
    private AthanDownloadListLayoutBinding binding;
    public AthanDownloadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * The URL is a base taken from preferences, or a built-in default, followed by a string
     * resource value. The catalogue is saved as AthanData.json in the cache directory. If the
     * download throws, onFinished never runs, so the timestamp stays old and no rows are added.
     */
    private void downloadAthanData() {
        String fileId = mContext.getString(R.string.myId_1);
        try {
            String cacheDir = mContext.getCacheDir().getAbsolutePath();
            URL url = new URL(Settings.getPrefs(mContext).getString("athan_download_base_url",
                    "https://drive.google.com/uc?export=download&id=") + fileId);
            Thread thread = new Thread(new DownloadAthanData(url, "AthanData.json", cacheDir, new OnFinishedListener() {
                @Override
                public void onFinished() {
                    // onFinished runs on the worker thread, so preferences and views are touched
                    // only inside a post to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        // The timestamp is stored before reloading so the age check in
                        // loadAthanData passes. Without it the reload would start another
                        // download.
                        Settings.getPrefs(mContext).edit().putLong("athan_data_last_update", System.currentTimeMillis()).apply();
                        loadAthanData();
                    });

                }
            }));
            thread.start();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void init(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = AthanDownloadListLayoutBinding.inflate(mInflater);
        addView(binding.getRoot());

        // Files must be scanned before the catalogue is loaded, because loadAthanData uses isExist
        // to skip entries that are already downloaded.
        loadAthanFiles();
        loadAthanData();

        // Positions 0, 1 and 2 map to all, athan and takbeer in onItemSelected, which reads the
        // id; for ArrayAdapter the id equals the position.
        String[] s = new String[]{mContext.getString(R.string.all), mContext.getString(R.string.athan), mContext.getString(R.string.takbeer)};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, s);
        binding.spinner.setAdapter(adapter);

        binding.spinner.setOnItemSelectedListener(this);

    }

    private boolean isAthanDataOutOfDate() {
        long lastUpdate = Settings.getPrefs(mContext).getLong("athan_data_last_update", 0);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour. A missing timestamp defaults to 0, so a view
        // that never recorded a download always counts as out of date.
        return (lastUpdate + 60 * 60 * 1000) < System.currentTimeMillis();
    }

    private boolean isExist(String title) {
        for (AthanCache a : (List<AthanCache>)mItems){
            if (a.title.equalsIgnoreCase(title)){
                return true;
            }
        }
        return false;
    }

    private void loadAthanData() {

        try {
            String path = mContext.getCacheDir().getAbsolutePath() + File.separator + "AthanData.json";
            File file = new File(path);


            // A missing file or an old one triggers a download and returns at once; rows are built
            // only on the later call from the download callback.
            if (!file.exists() || isAthanDataOutOfDate()) {
                downloadAthanData();
                return;
            }


            List list = parsingJson(readAthanData(file));
            // The progress layout is hidden only if the catalogue has at least one entry. An empty
            // or unparseable file leaves it showing.
            if (list.size() > 0){
                binding.progressLayout.setVisibility(GONE);
            }

            String folderPath = mContext.getDir("Athan", Context.MODE_PRIVATE).getAbsolutePath();
            boolean isArabic = Constants.isArabicLanguage(this);
            // Each entry is titled in Arabic or English to match the UI language, and it is
            // skipped when a file on disk has that same base name.
            for (DownloadedItemInfo info : (List<DownloadedItemInfo>) list) {

                String title;
                if (isArabic) {
                    title = info.arName;
                } else {
                    title = info.enName;
                }

                if (isExist(title)){
                    continue;
                }

                AthanDownloadItem2Binding itemBinding = AthanDownloadItem2Binding.inflate(mInflater);
                itemBinding.title1.setText(title);
                // The button gets the title plus ".mp3", the catalogue link and the private Athan
                // folder as its destination. The view listens for its completion.
                itemBinding.downloadButton.setTitle(title + ".mp3");
                itemBinding.downloadButton.setUrl(info.url);
                itemBinding.downloadButton.setDistFolder(folderPath);
                itemBinding.downloadButton.setOnDownloadCompleteListener(this);


                binding.downloadContainer.addView(itemBinding.getRoot());
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the top level of the Athan folder is scanned. Directories pass the filter too, and they
     * are added under their own names.
     */
    private void loadAthanFiles() {
        // Clear the list before adding items
        mItems.clear();

        // FileFilter to filter only relevant files
        FileFilter fileFilter = f -> f.isDirectory()
                || f.getName().endsWith(".mp3")
                || f.getName().endsWith(".mp4")
                || f.getName().endsWith(".aac")
                || f.getName().endsWith(".mid")
                || f.getName().endsWith(".wav");

        // Get the Athan directory
        File athanDir = new File(mContext.getDir("Athan", Context.MODE_PRIVATE).getAbsolutePath());

        // Add files from the Athan directory
        if (athanDir.exists()) {
            File[] files = athanDir.listFiles(fileFilter);
            if (files != null) {
                for (File f : files) {
                    Uri uri = Uri.parse(f.toURI().toString());
                    String name = f.getName();
                    try {
                        // Strips the last extension, so "adhan.mp3" becomes "adhan". A name with
                        // no dot makes lastIndexOf return -1 and substring throw. That is caught,
                        // and the full name is kept.
                        name = name.substring(0, name.lastIndexOf('.'));
                    } catch (Exception ignored) {
                    }
                    AthanCache athanCache = new AthanCache(uri, name, 0, false);
                    mItems.add(athanCache);
                }
            }
        }
    }

    /**
     * Expects an object whose "Athan" array holds objects with arName, enName, fileName and link.
     * A JSONException ends parsing and returns the entries read so far. The empty string from
     * readAthanData gives an empty list.
     */
    private List parsingJson(String s) {
        List list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(s);
            JSONArray jArray = root.getJSONArray("Athan");

            for (int i = 0; i < jArray.length(); i++) {
                DownloadedItemInfo info = new DownloadedItemInfo();
                JSONObject jObject = jArray.getJSONObject(i);
                info.arName = jObject.getString("arName");
                info.enName = jObject.getString("enName");
                info.fileName = jObject.getString("fileName");
                info.url = jObject.getString("link");
                list.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Lines are joined with no separator, which still yields valid JSON because newlines there are
     * only whitespace. Read errors are swallowed and return the text read so far.
     */
    private String readAthanData(File file) throws FileNotFoundException {
        if (file.exists()){
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder text = new StringBuilder();

            try {
                String line;
                while ((line = reader.readLine()) != null){
                    text.append(line);
                }
            }catch (Exception ignored){
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }

            return text.toString();
        }else {
            return "";
        }
    }

    /**
     * In "takbeer" mode a row shows if its title contains "takbeer" or the Arabic literal. In
     * "athan" mode a row is hidden if its title contains takbeer, iqamah, iqama or either Arabic
     * literal. Any other value shows every row. All the contains checks are case-sensitive.
     */
    public void filterByTitle(String title) {
        int childCount = binding.downloadContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = binding.downloadContainer.getChildAt(i);
            TextView title_tw = (TextView) child.findViewById(R.id.title1);
            boolean visible;
            if ("takbeer".equalsIgnoreCase(title)) {
                visible = (title_tw.getText().toString().contains(title))
                        || (title_tw.getText().toString().contains("تكبير"));
            } else if ("athan".equalsIgnoreCase(title)) {
                visible = !(title_tw.getText().toString().contains("takbeer") ||
                        title_tw.getText().toString().contains("iqamah") ||
                        title_tw.getText().toString().contains("iqama") ||
                        title_tw.getText().toString().contains("تكبير") ||
                        title_tw.getText().toString().contains("إقامة"));
            } else {
                visible = true;
            }

            child.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    @Override
    public void onComplete(String uri) {
        int childCount = binding.downloadContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = binding.downloadContainer.getChildAt(i);
            DownloadButton button = (DownloadButton) child.findViewById(R.id.download_button);
            if (button.getUri().equalsIgnoreCase(uri))
                child.setVisibility(GONE);
        }
        if (mOnAthanDownloadCompleteListener != null)
            mOnAthanDownloadCompleteListener.onAthanDownloaded();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String title;
        // The spinner id matches the position order set in init; any id other than 1 or 2 shows
        // all rows.
        if (id == 1) {
            title = "athan";
        } else if (id == 2) {
            title = "takbeer";
        } else {
            title = "all";
        }
        filterByTitle(title);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void setOnAthanDownloadCompleteListener(OnAthanDownloadCompleteListener onAthanDownloadCompleteListener) {
        mOnAthanDownloadCompleteListener = onAthanDownloadCompleteListener;
    }

    private interface OnFinishedListener {

        void onFinished();
    }

    /**
     * One file found in the Athan folder. Its title is the file name without extension, and
     * loadAthanFiles always sets id to 0 and readOnly to false.
     */
    private static class AthanCache {
        int id;
        Uri uri;
        String title;
        boolean readOnly;

        public AthanCache(Uri uri, String title, int id, boolean readOnly) {
            this.uri = uri;
            this.title = title;
            this.id = id;
            this.readOnly = readOnly;
        }
    }

    /**
     * Copies the response body of url to folder/fileName in 1024-byte chunks. listener.onFinished
     * is called only after the whole body is written and both streams are closed. Any IOException
     * skips it. The finally block closes the streams again, which is harmless for streams already
     * closed.
     */
    private static class DownloadAthanData implements Runnable {
        private final URL url;
        private final String mFileName;
        private final String mFolderPath;
        private final OnFinishedListener listener;

        DownloadAthanData(URL url, String fileName, String folderPath, OnFinishedListener listener) {
            this.listener = listener;
            this.url = url;
            mFileName = fileName;
            mFolderPath = folderPath;
        }

        @Override
        public void run() {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URLConnection conexion = url.openConnection();
                conexion.connect();

                conexion.getContentLength();

                // The body is read through a new openStream call, not through the connection
                // opened just above.
                input = new BufferedInputStream(url.openStream(), 8192);

                String outputName;
                outputName = mFolderPath + File.separator + mFileName;
                output = new FileOutputStream(outputName);

                byte[] data = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();

                //close streams....
                output.close();
                input.close();

                listener.onFinished();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                try {
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Filled from one catalogue object; the JSON key "link" goes into url.
     */
    private static class DownloadedItemInfo {
        String arName;
        String enName;
        String fileName;
        private String url;
    }

    /**
     * Called on the main thread from onComplete after a finished download has hidden its row.
     */
    public interface OnAthanDownloadCompleteListener {
        void onAthanDownloaded();
    }


}
