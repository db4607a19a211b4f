/*
 * Looks up time-zone details for a latitude and longitude from a web time-zone service and
 * delivers them as a TimezoneDbInfo. Each request builds a URL from a base address that a
 * preference can override, a key read from resources and the current coordinates. It downloads the
 * JSON on a new thread and parses it. When the device is offline or the response status is not OK,
 * it reports a fallback built from the saved zone preference or the device zone. The VIP request
 * falls back to the standard request on failure. Download results reach the listener on the
 * download thread, while the offline fallback is reported on the caller's thread.
 */
package com.selrelio.hijricalendar.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selrelio.hijricalendar.R;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimezoneDbApi {
    private final Context mContext;
    private String userName;
    /**
     * Default coordinates, used until setCoordinates is called.
     */
    private double mLat = 21.3891;
    private double mLng = 39.8579;
    private OnResultListener mOnResultListener;

    public interface OnResultListener {
        void onOffsetResult(@NonNull TimezoneDbInfo info);
    }

    public TimezoneDbApi(Context context) {
        mContext = context;
        userName = mContext.getString(R.string.timezoneDbId);
    }

    private URL buildJsonUrl() throws MalformedURLException {
        // The base address can be replaced through the "timezonedb_api_url" preference.
        // Coordinates are appended in Java's default double format.
        return new URL(Settings.getPrefs(mContext).getString("timezonedb_api_url", "https://api.timezonedb.com") + "/v2.1/get-time-zone" +
                "?key=" + userName + "&format=json&by=position&lat=" + mLat + "&lng=" + mLng);
    }

    private URL buildVIPJsonUrl() throws MalformedURLException {
        return new URL(Settings.getPrefs(mContext).getString("timezonedb_vip_url", "https://vip.timezonedb.com") + "/v2.1/get-time-zone" +
                "?key=" + userName + "&format=json&by=position&lat=" + mLat + "&lng=" + mLng);
    }

    /**
     * Fallback info. It uses the "location_time_zone_id" preference when set, otherwise the device zone.
     * Offsets are in hours; for example, 10 800 000 ms / 1000 / 3600 gives 3.0. dst here means the
     * zone observes daylight time at all. status stays null.
     */
    private TimezoneDbInfo getDefTimezoneDbInfo() {
        SharedPreferences prefs = Settings.getPrefs(mContext);
        TimeZone timeZone = TimeZone.getDefault();
        String timezoneId = prefs.getString("location_time_zone_id", null);
        // TimeZone.getTimeZone returns GMT for an id it does not recognize, so an unknown saved id
        // gives offset 0 rather than an error.
        if (!TextUtils.isEmpty(timezoneId)) {
            timeZone = TimeZone.getTimeZone(timezoneId);
        }
        TimezoneDbInfo info = new TimezoneDbInfo();
        info.zoneName = timeZone.getID();
        info.gmtOffset = timeZone.getOffset(System.currentTimeMillis()) / 1000d / 3600d;
        info.rawOffset = timeZone.getRawOffset() / 1000d / 3600d;
        info.dst = timeZone.useDaylightTime() ? 1 : 0;
        return info;
    }

    /**
     * These three getters turn a missing or mistyped key into null or -1, so one absent field does
     * not stop the rest from being read.
     */
    private String getJsonString(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    private long getJsonLong(JSONObject obj, String key) {
        try {
            return obj.getLong(key);
        } catch (Exception e) {
            return -1L;
        }
    }

    private int getJsonInt(JSONObject obj, String key) {
        try {
            return obj.getInt(key);
        } catch (Exception e) {
            return -1;
        }
    }

    private TimezoneDbInfo paresJsonData(String jsonData, boolean isVIP) {
        // An empty body, which the downloader returns on any I/O error, gives the fallback info
        // directly.
        if (TextUtils.isEmpty(jsonData)) {
            return getDefTimezoneDbInfo();
        }
        TimezoneDbInfo info = new TimezoneDbInfo();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            info.status = getJsonString(jsonObject, "status");
            info.message = getJsonString(jsonObject, "message");
            info.countryCode = getJsonString(jsonObject, "countryCode");
            info.countryName = getJsonString(jsonObject, "countryName");

            // Region and city are read only for the VIP endpoint. Otherwise they stay null.
            if (isVIP) {
                info.regionName = getJsonString(jsonObject, "regionName");
                info.cityName = getJsonString(jsonObject, "cityName");
            }

            info.zoneName = getJsonString(jsonObject, "zoneName");
            info.abbreviation = getJsonString(jsonObject, "abbreviation");
            // The service gives the offset in seconds. For example, 19800 / 3600 gives 5.5 hours.
            // A missing field gives -1 / 3600.
            info.gmtOffset = getJsonInt(jsonObject, "gmtOffset") / 3600d;
            info.dst = getJsonInt(jsonObject, "dst");
            info.zoneStart = getJsonLong(jsonObject, "zoneStart");
            info.zoneEnd = getJsonLong(jsonObject, "zoneEnd");
            info.nextAbbreviation = getJsonString(jsonObject, "nextAbbreviation");
            info.timestamp = getJsonLong(jsonObject, "timestamp");
            info.formatted = getJsonString(jsonObject, "formatted");
            // Failed responses carry no zone name.
            if (info.zoneName != null) {
                // rawOffset comes from the device's own zone data for the returned name, not from
                // the response.
                info.rawOffset = TimeZone.getTimeZone(info.zoneName).getRawOffset() / 1000d / 3600d;
            }

        } catch (JSONException e) {
            // A malformed body keeps the fields parsed so far, and status may stay null, which the
            // callers then treat as a failure.
            e.printStackTrace();
        }
        return info;
    }

    public void requestTimeZoneInfo() {
        // Offline, the fallback is reported synchronously and no thread is started.
        if (!Utils.isNetworkConnected(mContext)) {
            if (mOnResultListener != null) {
                TimezoneDbInfo info = getDefTimezoneDbInfo();
                mOnResultListener.onOffsetResult(info);
            }
            return;
        }
        try {
            TimezoneDbDownloader downloader = new TimezoneDbDownloader(buildJsonUrl());
            downloader.setDownloadListener(jsonData -> {
                TimezoneDbInfo info = paresJsonData(jsonData, false);
                // Any status other than OK, compared ignoring case, replaces the parsed data with
                // the fallback. This includes null from an empty or unparsable body.
                if (!"OK".equalsIgnoreCase(info.status)) {
                    if (mOnResultListener != null) {
                        info = getDefTimezoneDbInfo();
                        mOnResultListener.onOffsetResult(info);
                    }
                    return;
                }

                if (mOnResultListener != null) {
                    mOnResultListener.onOffsetResult(info);
                }
            });
            // Each call starts its own thread, so overlapping calls can report in any order.
            new Thread(downloader).start();
        } catch (Exception e) {
        }
    }

    public void requestTimezoneInfoVIP() {
        if (!Utils.isNetworkConnected(mContext)) {
            if (mOnResultListener != null) {
                TimezoneDbInfo info = getDefTimezoneDbInfo();
                mOnResultListener.onOffsetResult(info);
            }
            return;
        }
        try {
            TimezoneDbDownloader downloader = new TimezoneDbDownloader(buildVIPJsonUrl());
            downloader.setDownloadListener(jsonData -> {
                TimezoneDbInfo info = paresJsonData(jsonData, true);
                if (!"OK".equalsIgnoreCase(info.status)) {
                    // A failed VIP lookup retries the standard endpoint, which then applies its
                    // own offline and status fallbacks.
                    requestTimeZoneInfo();
                    return;
                }

                if (mOnResultListener != null) {
                    mOnResultListener.onOffsetResult(info);
                }
            });
            new Thread(downloader).start();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes effect on the next request, since the URL is built when a request starts.
     */
    public void setCoordinates(double latitude, double longitude) {
        mLat = latitude;
        mLng = longitude;
    }

    public void setOnResultListener(@NonNull OnResultListener listener) {
        mOnResultListener = listener;
    }

    private static class TimezoneDbDownloader implements Runnable {

        private DownloadListener mDownloadListener;

        private URL mUrl;

        public interface DownloadListener {
            void onFinished(String jsonData);
        }

        public TimezoneDbDownloader(URL url) {
            mUrl = url;
        }

        private String downloadFile(URL url) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // The same value is used for the connect and read timeouts, in milliseconds.
                conn.setConnectTimeout(0x1d4c0);
                conn.setReadTimeout(0x1d4c0);
                // getInputStream throws an IOException for HTTP error codes, so those responses
                // also end as an empty string.
                InputStream input = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(
                        input);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, which keeps a JSON body valid.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Disconnect runs on both the success and the error path.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return "";
        }

        @Override
        public void run() {
            String string = downloadFile(mUrl);
            if (mDownloadListener != null) {
                mDownloadListener.onFinished(string);
            }
        }

        public void setDownloadListener(DownloadListener listener) {
            mDownloadListener = listener;
        }
    }

    /**
     * Plain holder for one lookup. Offsets are in hours. In a parsed response, omitted int and
     * long fields are -1, and fields the fallback does not set keep Java defaults.
     */
    public static class TimezoneDbInfo {
        public String status;
        public String message;
        public String countryCode;
        public String countryName;
        public String regionName;
        public String cityName;
        public String zoneName;
        public String abbreviation;
        public double gmtOffset;
        public int dst;
        public long zoneStart;
        public long zoneEnd;
        public String nextAbbreviation;
        public long timestamp;
        public String formatted;
        public double rawOffset;

        @Override
        public String toString() {
            return "TimezoneDbInfo{" +
                    "status='" + status + '\'' +
                    ", message='" + message + '\'' +
                    ", countryCode='" + countryCode + '\'' +
                    ", countryName='" + countryName + '\'' +
                    ", regionName='" + regionName + '\'' +
                    ", cityName='" + cityName + '\'' +
                    ", zoneName='" + zoneName + '\'' +
                    ", abbreviation='" + abbreviation + '\'' +
                    ", gmtOffset=" + gmtOffset +
                    ", dst=" + dst +
                    ", zoneStart=" + zoneStart +
                    ", zoneEnd=" + zoneEnd +
                    ", nextAbbreviation='" + nextAbbreviation + '\'' +
                    ", timestamp=" + timestamp +
                    ", formatted='" + formatted + '\'' +
                    ", rawOffset=" + rawOffset +
                    '}';
        }
    }


}
