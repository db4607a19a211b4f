/*
 * Shows a download icon that, when tapped, fetches the set URL into a file on a background thread
 * while a horizontal progress bar takes the icon's place. The worker reports percentages and
 * completion through a private callback, and the button posts each report to the main looper
 * because the worker runs off the UI thread. The mIsFinished flag, cleared when a thread starts
 * and set again when it ends, keeps a second tap from starting a parallel download. setUrl,
 * setTitle and setDistFolder take effect only if called before a tap, since the URL, file name and
 * folder are read then.
 */
package com.selrelio.hijricalendar.customViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selrelio.hijricalendar.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadButton extends FrameLayout implements View.OnClickListener {
    private Context mContext;
    private String mUrl;
    private String mFileName;

    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private OnDownloadCompleteListener mOnDownloadCompleteListener;

    private String mDistFolder;
    /**
     * True while no download is running; written by the worker thread in onFinished and read on
     * the main thread in onClick.
     */
    private boolean mIsFinished = true;
    private Thread downloadThread;
    private DownloadRunnable runnable;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Empty defaults; a tap before setUrl gives an unparsable URL and no download starts.
        mUrl = "";
        mFileName = "";
        mDistFolder = "";
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        setupUi();
    }

    private void setupUi() {
        mImageView = new ImageView(mContext);
        // The same params object is given to the progress bar, so both children are centered in
        // the frame and stacked over each other.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mImageView.setLayoutParams(layoutParams);
        mImageView.setImageResource(R.drawable.ic_file_download_black_24dp);
        mImageView.setOnClickListener(this);
        addView(mImageView);

        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        // Max of 100 matches the percentage the worker reports.
        mProgressBar.setMax(100);
        mProgressBar.setLayoutParams(layoutParams);
        mProgressBar.setVisibility(View.INVISIBLE);
        addView(mProgressBar);
    }

    public String getUri() {
        return mUrl;
    }

    @Override
    public void onClick(View v) {
        // The swap to the progress bar happens before the running check, so a tap during a
        // download only re-shows the bar that is already visible.
        mProgressBar.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.INVISIBLE);
        if (!mIsFinished) {
            return;
        }

        try {
            // new URL throws MalformedURLException for an empty or unparsable string; the catch
            // below then prints it and no thread starts.
            runnable = new DownloadRunnable(new URL(mUrl), mFileName, mDistFolder, new Callback() {
                @Override
                public void updateProgress(int progress) {
                    // Progress arrives on the worker thread; posting moves setProgress to the main
                    // thread, where views may be touched.
                    new Handler(Looper.getMainLooper()).post(() -> mProgressBar.setProgress(progress));
                }

                @Override
                public void onFinished(boolean success) {
                    // Set on the worker thread, before the posted UI reset runs, so a tap can
                    // start the next download as soon as the worker is done.
                    mIsFinished = true;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // Back to 0 so the next download's bar does not start at the old
                        // percentage.
                        mProgressBar.setProgress(0);
                        mImageView.setVisibility(View.VISIBLE);
                        if (success && mOnDownloadCompleteListener != null) {
                            mOnDownloadCompleteListener.onComplete(mUrl);
                        }
                    });

                }
            });

            // Cleared only after the runnable was built, so a bad URL does not lock the button
            // against later taps.
            mIsFinished = false;
            downloadThread = new Thread(runnable);
            downloadThread.start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setDistFolder(String distFolder) {
        mDistFolder = distFolder;
    }

    public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener) {
        mOnDownloadCompleteListener = listener;
    }

    public void setTitle(String title) {
        mFileName = title;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    private interface Callback {
        void updateProgress(int progress);

        void onFinished(boolean success);
    }

    /**
     * Static, so it holds no reference to the button and talks back only through the Callback.
     */
    private static class DownloadRunnable implements Runnable {
        private final Callback listener;
        private final URL url;
        private final String mFileName;
        private final String mFolderPath;
        private boolean mTerminate;

        public DownloadRunnable(URL url, String fileName, String folderPath, Callback listener) {
            mTerminate = false;
            this.listener = listener;
            this.url = url;
            mFileName = fileName;
            mFolderPath = folderPath;
        }

        @Override
        public void run() {
            BufferedInputStream input = null;
            OutputStream output = null;
            try {
                URLConnection conection = url.openConnection();
                conection.connect();

                // -1 when the server sends no length; the loop then writes the whole file without
                // progress reports.
                int lenghtOfFile = conection.getContentLength();

                input = new BufferedInputStream(url.openStream(),
                        8192);
                // FileOutputStream truncates an existing file at this path, so a repeated download
                // replaces the old file.
                String finalPath = mFolderPath + File.separator + mFileName;
                output = new FileOutputStream(finalPath);

                byte data[] = new byte[1024];
                long total = 0;

                int count;
                while ((count = input.read(data)) != -1) {

                    total += count;

                    // An unknown (-1) or zero length skips progress updates and avoids dividing by zero.
                    if (total != 0 && lenghtOfFile > 0) {
                        // total is a long, so total * 100 cannot overflow for large files; 512000
                        // of 1024000 bytes gives 50.
                        int progress = (int) ((total * 100) / lenghtOfFile);

                        listener.updateProgress(progress);
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Reported only after the streams are flushed and closed, so the file is complete
                // when the listener runs.
                listener.onFinished(true);

            } catch (IOException e) {
                e.printStackTrace();
                // A download cut off midway leaves no partial file to be listed.
                if (output != null) new File(mFolderPath + File.separator + mFileName).delete();
                // The icon comes back, but the URL is reported only for a finished download.
                listener.onFinished(false);
            } finally {
                // Runs on both paths; errors from close are ignored since the outcome has already
                // been reported.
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
     * Called on the main thread, with the button's current URL, after a download ends without an
     * I/O error.
     */
    public interface OnDownloadCompleteListener {
        void onComplete(String url);
    }

}
