/*
 * Downloads one URL on a background thread, either as text or into a file, and passes the outcome
 * to optional listeners on the UI thread. Calling setFileName or setFolderPath before execute
 * switches to file mode; otherwise the body is read as text. In file mode the bytes go to a file
 * in the app cache directory, which is then copied to the target folder and deleted, with
 * percentages published while reading.
 */
package com.selrelio.hijricalendar.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs the download off the UI thread; params are the URLs (only the first is used), progress is
 * reported as a percentage string, and the result is either the body text or the saved file's
 * path (null when saving failed).
 */
public class Downloader extends AsyncTask<URL, String, String>
{
    private OnProgressUpdateListener mOnProgressUpdateListener;
    private OnDownloadFinishedListener mOnDownloadFinishedListener;
    /**
     * Starts as the app-private "Athan" directory; setFolderPath replaces it.
     */
    private String mFolderPath;
    private final String mCachePath;
    private String mFileName = "myFile";
    private boolean mSaveToFile = false;
    
    
    public Downloader(Context context)
    {
        super();
        
        mFolderPath = context.getDir("Athan", Context.MODE_PRIVATE).getAbsolutePath();
        mCachePath = context.getCacheDir().getAbsolutePath();
    }
    
    /**
     * Copies src to dst in 1024-byte blocks, overwriting dst; the nested finally blocks close dst
     * and then src even when a read or write fails.
     */
    public static void copy(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }
    
    /**
     * Lines are appended without their terminators, so a body of "a\nb" comes back as "ab"; any
     * IOException, including a 120-second connect or read timeout, yields an empty string rather
     * than null.
     */
    private String downloadFile(URL url)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000 * 120);
            conn.setReadTimeout(1000 * 120);
            
            InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
            BufferedReader in = new BufferedReader(inputStreamReader);
            
            String input;
            StringBuilder content = new StringBuilder();
            while((input = in.readLine()) != null)
                content.append(input);
            
            return content.toString();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }
        return "";
    }
    
    private String downloadFileToSdCard(URL url)
    {
        InputStream input = null;
        OutputStream output = null;
        try
        {
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            
            int fileLength = connection.getContentLength();
            
            // download the file
            input = new BufferedInputStream(url.openStream(), 8192);
            
            // Output stream
            final String newFilePath = mFolderPath + File.separator + mFileName;
            final String cacheFilePath = mCachePath + File.separator + mFileName;
            output = new FileOutputStream(cacheFilePath);
            
            byte data[] = new byte[1024];
            
            long total = 0;
            
            int count;
            while((count = input.read(data)) != -1)
            {
                total += count;
                // publishing the progress....
                if(total != 0 && fileLength > 0)
                {
                    // Only runs when a positive length was reported: with 2048 bytes expected and
                    // 1024 read, total * 100 / fileLength gives 50; total is a long, so the
                    // product does not overflow int on large files.
                    int progress = (int) (total * 100 / fileLength);
                    publishProgress("" + progress);
                }
                
                output.write(data, 0, count);
            }
            // Flushing and closing here finishes the cache file before it is copied; the finally
            // block closes again for the case where an exception skipped this.
            output.flush();
            // closing streams
            output.close();
            input.close();
            
            final File newFile = new File(newFilePath);
            final File cacheFile = new File(cacheFilePath);
            // Copy then delete moves the file; if copy throws, the cache file is left in place and
            // the method returns null.
            copy(cacheFile, newFile);
            cacheFile.delete();
            return newFilePath;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(output);
            closeQuietly(input);
        }
        return null;
    }
    
    /**
     * Ignores null and logs a failing close instead of throwing, so the finally block in
     * downloadFileToSdCard cannot replace the method's outcome.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if(closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Only the first URL is used, so execute needs at least one.
     */
    protected String doInBackground(URL... urls)
    {
        if(mSaveToFile)
            return downloadFileToSdCard(urls[0]);
        else
            return downloadFile(urls[0]);
    }
    
    /**
     * Runs on the UI thread; with no listener set the result is discarded.
     */
    protected void onPostExecute(String result)
    {
        if(mOnDownloadFinishedListener != null)
            mOnDownloadFinishedListener.onFinished(result);
    }
    
    /**
     * Turns the percentage string published during the file download back into an int for the
     * listener.
     */
    protected void onProgressUpdate(String... progress)
    {
        super.onProgressUpdate(progress);
        if(mOnProgressUpdateListener != null)
            mOnProgressUpdateListener.onProgressUpdate(Integer.parseInt(progress[0]));
    }
    
    /**
     * Call before execute: doInBackground reads the name and mode flag on the worker thread.
     */
    public void setFileName(String fileName)
    {
        this.mFileName = fileName;
        mSaveToFile = true;
    }
    
    public void setFolderPath(String folderPath)
    {
        this.mFolderPath = folderPath;
        mSaveToFile = true;
    }
    
    public void setOnDownloadFinishedListener(OnDownloadFinishedListener listener)
    {
        this.mOnDownloadFinishedListener = listener;
    }
    
    public void setOnProgressUpdateListener(OnProgressUpdateListener listener)
    {
        this.mOnProgressUpdateListener = listener;
    }
    
    public interface OnDownloadFinishedListener
    {
        void onFinished(String result);
    }
    
    public interface OnProgressUpdateListener
    {
        void onProgressUpdate(int progress);
    }
}
