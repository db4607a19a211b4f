/*
 * Shows a country's flag from a PNG kept in the app's private Flags folder, downloading it first
 * when no file for that code is there. setCountryCode tries the folder; on a miss it starts a
 * thread that saves the image under the code's name, then posts back to the main thread to load
 * it. The last requested code, held in mCountryCode, decides whether a finished download may still
 * be shown, so an older, slower request cannot replace a newer flag.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.selrelio.hijricalendar.misc.Settings;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * this will show the flag based on the country name that has been set
 * and it will download it if and only if no file has been found on the disk
 */
public class FlagImageView extends AppCompatImageView {
    /**
     * Path on the flag host (the "flag_url" setting, flagcdn.com by default). The request is host +
     * this path + lowercased code + ".png".
     */
    private final String apiLink = "/w80/";
    private Context mContext;
    /**
     * Most recent code passed to setCountryCode; read on the main thread when a download ends.
     */
    private String mCountryCode;

    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Scans the folder instead of opening one path so the name match ignores case: code "SA" finds
     * sa.png. Returns false when no file matches, leaving the current image in place.
     */
    private boolean applyImage(String countryCode) {
        File flagsFolder = getFlagsFolderFile();
        if (flagsFolder.exists()) {
            File[] files = flagsFolder.listFiles();

            if (files != null) {
                for (File f : files) {
                    if ((countryCode + ".png").equalsIgnoreCase(f.getName())) {
                        setImageURI(Uri.parse(f.getAbsolutePath()));
                        return true;
                    }
                }
            }
        }
        return false;

    }

    private File getFlagsFolderFile() {
        // Context.getDir creates the folder when it is missing, so the exists check in applyImage
        // normally passes even on first use.
        return mContext.getDir("Flags", Context.MODE_PRIVATE);
    }

    private void init(Context context) {
        mContext = context;
    }

    public void setCountryCode(final String countryCode) {

        // Null or empty codes are ignored, keeping both the image and the last code as they were.
        if (TextUtils.isEmpty(countryCode)) {
            return;
        }
        mCountryCode = countryCode;

        boolean isImageSet = applyImage(countryCode);

        if (!isImageSet) {
            try {
                // With the default host and code "DE" the request ends in /w80/de.png, while the
                // saved file keeps the code's original case.
                String urlStr = Settings.getPrefs(mContext).getString("flag_url", "https://flagcdn.com") + apiLink + mCountryCode.toLowerCase() + ".png";
                new Thread(new Downloader(new URL(urlStr), countryCode + ".png", getFlagsFolderFile().getAbsolutePath(), new OnFinishedListener() {
                    @Override
                    public void onFinished() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Stale-result check: after setCountryCode("SA") then
                                // setCountryCode("EG"), a late SA download is saved but not shown.
                                if (countryCode.equals(mCountryCode)) {
                                    applyImage(countryCode);
                                }
                            }
                        });
                    }
                })).start();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }
    }

    private interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Static, so the worker holds no reference to the view and reports back only through the
     * listener.
     */
    private static class Downloader implements Runnable {
        private final OnFinishedListener listener;
        private final URL url;
        private final String mFileName;
        private final String mFolderPath;

        Downloader(URL url, String fileName, String folderPath, OnFinishedListener listener) {
            this.listener = listener;
            this.url = url;
            this.mFileName = fileName;
            this.mFolderPath = folderPath;
        }

        @Override
        public void run() {
            BufferedInputStream input = null;
            OutputStream output = null;
            String finalPath = mFolderPath + File.separator + mFileName;
            try {
                URLConnection conection = url.openConnection();
                conection.connect();

                int lenghtOfFile = conection.getContentLength();

                input = new BufferedInputStream(url.openStream(),
                        8192);
                // Files.newOutputStream exists from API 26; older devices use FileOutputStream.
                // Both replace an existing file at the path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    output = Files.newOutputStream(Paths.get(finalPath));
                } else {
                    output = new FileOutputStream(finalPath);
                }

                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Called only after the file is flushed and closed, so applyImage reads a complete
                // file.
                listener.onFinished();

            } catch (IOException e) {
                e.printStackTrace();
                // On failure both streams are closed and a partly written file removed; the
                // listener is not called, so the view keeps its current image.
                closeQuietly(input);
                closeQuietly(output);
                if (output != null) {
                    new File(finalPath).delete();
                }
            }
        }

        /**
         * Closes c, ignoring null and any IOException.
         */
        private static void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }


}
