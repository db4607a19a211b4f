/*
 * Keeps an ordered in-memory list of saved places and persists it as a JSON file named
 * locationData.json in the app's private "data" directory. load replaces the list with the file's
 * LocationData array, and extractFromJSONObject turns each element into a PlaceHolder; saveAll
 * writes the whole list back under the same keys and overwrites the file. add, set, remove and
 * swap change only memory, and only the add overload that takes a Context also saves; otherwise
 * nothing reaches the file until saveAll is called. PlaceHolder carries one place's coordinates,
 * time zone and prayer-calculation settings, and can also be copied to and from a Bundle or built
 * from stored preferences.
 */
package com.selrelio.hijricalendar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;

import com.selrelio.hijricalendar.helpers.TimezoneDbApi;
import com.selrelio.hijricalendar.misc.Preferences;
import com.selrelio.hijricalendar.misc.Settings;
import com.selrelio.hijricalendar.prayerstimes.PrayerTimeHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceData {

    /**
     * A raw-typed list that holds only PlaceHolder entries, so every read casts back to
     * PlaceHolder. Its order is the order saved to disk and the index used by get, set, remove and
     * swap.
     */
    private final List mPlaceHolderList = new ArrayList<PlaceHolder>();

    public PlaceData() {
    }

    /**
     * Reads back one object written by saveAll. The name, time zone, country, country_code,
     * language and the three doubles are required, so a missing key throws JSONException and load
     * stops. The three int settings are optional and default to 3, 0 and 0 when absent.
     */
    private PlaceHolder extractFromJSONObject(JSONObject locationObject) throws JSONException {

        String locationName = locationObject.getString("locationName");
        String timeZoneId = locationObject.getString("timeZoneId");
        String country = locationObject.getString("country");
        String countryCode = locationObject.getString("country_code");
        String language = locationObject.getString("language");
        double lat = locationObject.getDouble("latitude");
        double lng = locationObject.getDouble("longitude");
        double offset = locationObject.getDouble("timeZoneOffset");
        int method = locationObject.optInt("calc_method", 3);
        int asrJuristic = locationObject.optInt("asr_juristic", 0);
        int adjustingForHigherLat = locationObject.optInt("adjusting_method", 0);

        PlaceHolder placeHolder = new PlaceHolder(locationName, timeZoneId, lat, lng, offset);
        placeHolder.setCalcMethod(method);
        placeHolder.setAsrJuristic(asrJuristic);
        placeHolder.setAdjustingMethod(adjustingForHigherLat);
        placeHolder.setCountry(country);
        placeHolder.setCountryCode(countryCode);
        placeHolder.setLanguage(language);

        return placeHolder;
    }

    /**
     * Returns the file's text with its line breaks dropped, because readLine strips them and
     * nothing is added between lines. JSON is not affected, since a line break there is only
     * whitespace. A missing file yields an empty string rather than an exception.
     */
    private String fileDataToString(File file) throws IOException {
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                StringBuilder builder = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }

                return builder.toString();
            } finally {
                reader.close();
            }
        }

        return "";
    }

    /**
     * Builds a place from a geocoded address and a time-zone lookup, appends it and immediately
     * rewrites the whole file.
     */
    public void add(Context context, Address address, TimezoneDbApi.TimezoneDbInfo tzResult) {
        add(new PlaceHolder(address, tzResult));
        saveAll(context);
    }

    /**
     * Changes memory only; call saveAll to persist the change.
     */
    public void add(PlaceHolder placeInfo) {
        mPlaceHolderList.add(placeInfo);
    }

    public PlaceHolder get(int i) {
        // Valid indexes run from 0 to size()-1. Any other index, including any index on an empty
        // list, returns a new fallback place that is not added to the list.
        if (i >= 0 && i < size()) {
            return (PlaceHolder) mPlaceHolderList.get(i);
        } else {
            // Out of range: fall back to Mecca in the device time zone
            TimeZone defaultTimeZone = TimeZone.getDefault();
            // The offset is the raw offset in hours with daylight saving ignored: a raw offset of
            // 10,800,000 ms becomes 10800000 / 1000 / 3600 = 3.0.
            return new PlaceHolder("Mecca",
                    defaultTimeZone.getID(),
                    21.3891, 39.8579, defaultTimeZone.getRawOffset() / 1000.0 / 3600.0);
        }
    }

    /**
     * Reads and parses the saved file, returning null when the file is missing, unreadable or not
     * a JSON object. The empty string from a missing file fails to parse and lands in the same
     * catch.
     */
    public JSONObject getRootJSONObject(Context context) {
        // This is the same directory and file name that saveAll writes to, so both must change
        // together.
        File dirPath = context.getDir("data", Context.MODE_PRIVATE).getAbsoluteFile();
        File file = new File(dirPath, "locationData.json");

        JSONObject rootObj = null;

        try {
            String data = fileDataToString(file);
            rootObj = new JSONObject(data);
        } catch (Exception ignored) {
        }

        return rootObj;
    }

    /**
     * Replaces the in-memory list with the saved places. If there is no readable root object, the
     * list is left as it was.
     */
    public void load(Context context) {
        JSONArray locationArray = null;
        try {
            JSONObject rootObj = getRootJSONObject(context);
            if (rootObj != null) {
                // A root without LocationData throws here, before clear, so the current list
                // survives.
                locationArray = rootObj.getJSONArray("LocationData");
                // The list is cleared only after the array is found. If a later element is
                // malformed, the exception ends the loop and the list keeps only the entries read
                // before it.
                mPlaceHolderList.clear();

                for (int index = 0; index < locationArray.length(); index++) {

                    JSONObject loc = locationArray.getJSONObject(index);
                    mPlaceHolderList.add(extractFromJSONObject(loc));
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged, so load never throws to its caller.
            e.printStackTrace();
        }
    }

    /**
     * Removes by position and shifts later entries down by one. An index outside 0..size()-1
     * throws IndexOutOfBoundsException.
     */
    public void remove(int i) {
        mPlaceHolderList.remove(i);
    }

    /**
     * Serialises the entries in list order and overwrites the file, so removals and reorders made
     * in memory are kept only through this call.
     */
    public void saveAll(Context context) {
        String savePath = context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();

        JSONArray locations = new JSONArray();
        for (int i = 0; i < mPlaceHolderList.size(); i++) {
            PlaceHolder place = (PlaceHolder) mPlaceHolderList.get(i);

            JSONObject locationObject = new JSONObject();
            try {
                // These keys must match extractFromJSONObject. A null name, country, language or
                // country_code is stored as an empty string so that load can read it.
                locationObject.put("locationName", orEmpty(place.locationName));
                locationObject.put("timeZoneId", place.timeZoneId);
                locationObject.put("latitude", place.latitude);
                locationObject.put("longitude", place.longitude);
                locationObject.put("timeZoneOffset", place.timeZoneOffset);
                locationObject.put("calc_method", place.calcMethod);
                locationObject.put("asr_juristic", place.asrJuristic);
                locationObject.put("adjusting_method", place.adjustingMethod);
                locationObject.put("country", orEmpty(place.getCountry()));
                locationObject.put("language", orEmpty(place.getLanguage()));
                locationObject.put("country_code", orEmpty(place.getCountryCode()));

                locations.put(locationObject);
            } catch (JSONException e) {
                // An entry whose values cannot be put, such as a NaN or infinite coordinate, is
                // logged and left out of the array, so it is dropped from the saved file.
                e.printStackTrace();
            }
        }

        JSONObject rootObject = new JSONObject();
        try {
            rootObject.put("LocationData", locations);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BufferedWriter writer;
        try {
            File file = new File(savePath, "locationData.json");
            // FileWriter truncates any existing file, so the text written here becomes its
            // complete new contents.
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(rootObject.toString());
            writer.close();
        } catch (IOException e) {
            // Write failures are only logged, and the in-memory list is unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Putting a null instead would leave the key out of the object altogether.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Replaces the entry at i in memory only. i must lie within 0..size()-1, or the list throws
     * IndexOutOfBoundsException.
     */
    public void set(int i, PlaceHolder placeInfo) {
        mPlaceHolderList.set(i, placeInfo);
    }

    public int size() {
        return mPlaceHolderList.size();
    }

    /**
     * Exchanges two positions: swap(0, 2) on [A, B, C] gives [C, B, A]. Both indexes must be in
     * range.
     */
    public void swap(int i, int i2) {
        Collections.swap(mPlaceHolderList, i, i2);
    }

    /**
     * Holds one saved place: its name, coordinates, time zone, three prayer-calculation settings
     * and locale details. The Bundle keys used by toBundle and PlaceHolder(Bundle) match the JSON
     * keys that PlaceData uses.
     */
    public static class PlaceHolder {

        private String locationName;
        private String timeZoneId;
        private double latitude;
        private double longitude;
        private double timeZoneOffset;
        /**
         * These field defaults (4, 0, 3) apply to the no-argument and five-argument constructors.
         * The JSON path supplies its own defaults of 3, 0, 0 and the Bundle path 4, 0, 0.
         */
        private int calcMethod = 4;
        private int asrJuristic = 0;
        private int adjustingMethod = 3;
        private String country;
        private String language;
        private String countryCode;

        /**
         * Creates an empty place at 0,0 with zero offset and the device's current time-zone ID.
         * Country, language and country code stay null.
         */
        public PlaceHolder() {
            this.locationName = "";
            this.timeZoneId = TimeZone.getDefault().getID();
            this.latitude = 0;
            this.longitude = 0;
            this.timeZoneOffset = 0;
        }

        /**
         * Calculation method and Asr juristic are chosen from the time-zone lookup's country code,
         * while the stored country code is taken from the address.
         */
        public PlaceHolder(Address address, TimezoneDbApi.TimezoneDbInfo timezoneDbInfo) {

            this.locationName = address.getLocality();
            // When the address has no locality, the administrative area is used as the name.
            if (TextUtils.isEmpty(locationName)) {
                this.locationName = address.getAdminArea();
            }
            this.timeZoneId = timezoneDbInfo.zoneName;
            this.latitude = address.getLatitude();
            this.longitude = address.getLongitude();
            this.timeZoneOffset = timezoneDbInfo.gmtOffset;
            this.calcMethod = PrayerTimeHelper.getCalcMethodByCountryCode(timezoneDbInfo.countryCode);
            this.asrJuristic = PrayerTimeHelper.getJuristicByCountryCode(timezoneDbInfo.countryCode);
            this.country = address.getCountryName();
            this.language = address.getLocale().getLanguage();
            this.countryCode = address.getCountryCode();
            if ("IL".equalsIgnoreCase(countryCode)) { //don't save country code
                this.countryCode = "";
            }
        }

        /**
         * Reads back the values written by toBundle. A missing key falls back to a default.
         * Country and language default to the device locale, and country_code defaults to the
         * locale's three-letter ISO code, so a device locale of en_US gives "USA".
         */
        public PlaceHolder(Bundle bundle) {
            this.locationName = bundle.getString("locationName", "");
            this.timeZoneId = bundle.getString("timeZoneId", TimeZone.getDefault().getID());
            this.latitude = bundle.getDouble("latitude", 0);
            this.longitude = bundle.getDouble("longitude", 0);
            this.timeZoneOffset = bundle.getDouble("timeZoneOffset", 0);
            this.calcMethod = bundle.getInt("calc_method", 4);
            this.asrJuristic = bundle.getInt("asr_juristic", 0);
            this.adjustingMethod = bundle.getInt("adjusting_method", 0);
            this.country = bundle.getString("country", Locale.getDefault().getCountry());
            this.language = bundle.getString("language", Locale.getDefault().getLanguage());
            this.countryCode = bundle.getString("country_code", Locale.getDefault().getISO3Country());
        }

        /**
         * Only these five fields are set. Country, language and country code stay null, so saveAll
         * stores them as empty strings until they are filled in.
         */
        public PlaceHolder(String locationName, String timeZoneId, double latitude, double longitude, double timeZoneOffset) {
            this.locationName = locationName;
            this.timeZoneId = timeZoneId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timeZoneOffset = timeZoneOffset;
        }

        /**
         * Builds a place from the app's stored settings instead of the saved list. Numeric values
         * are read through Preferences.strToDouble and strToInt with the fallbacks shown. Latitude
         * and longitude fall back to the same coordinates that get returns for an out-of-range
         * index. Language is not read, so it stays null.
         */
        public static PlaceHolder getDefaultPlace(Context context) {
            TimeZone defaultTz = TimeZone.getDefault();
            PlaceHolder place = new PlaceHolder();

            SharedPreferences getPrefs = Settings.getPrefs(context);

            place.setLocationName(getPrefs.getString("city_name", ""));
            place.setTimeZoneId(getPrefs.getString("location_time_zone_id", defaultTz.getID()));
            place.setLatitude(Preferences.strToDouble(getPrefs, "latitude", 21.3891));
            place.setLongitude(Preferences.strToDouble(getPrefs, "longitude", 39.8579));
            place.setTimeZoneOffset(Preferences.strToDouble(getPrefs, "timezone_offset", defaultTz.getRawOffset() / 1000.0 / 3600.0));

            place.setCalcMethod(Preferences.strToInt(getPrefs, "prayer_calc_method", 4));
            place.setAsrJuristic(Preferences.strToInt(getPrefs, "asr_juristic", 0));
            place.setAdjustingMethod(Preferences.strToInt(getPrefs, "prayer_adjusting_for_higher_latitudes_method", 3));

            place.setCountry(getPrefs.getString("country_name", ""));
            place.setCountryCode(getPrefs.getString("country_code", ""));

            return place;
        }

        public int getAdjustingMethod() {
            return adjustingMethod;
        }

        public void setAdjustingMethod(int adjustingMethod) {
            this.adjustingMethod = adjustingMethod;
        }

        public int getAsrJuristic() {
            return asrJuristic;
        }

        public void setAsrJuristic(int asrJuristic) {
            this.asrJuristic = asrJuristic;
        }

        public int getCalcMethod() {
            return calcMethod;
        }

        public void setCalcMethod(int calcMethod) {
            this.calcMethod = calcMethod;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getLocationName() {
            return locationName;
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getTimeZoneId() {
            return timeZoneId;
        }

        public void setTimeZoneId(String timeZoneId) {
            this.timeZoneId = timeZoneId;
        }

        public double getTimeZoneOffset() {
            return timeZoneOffset;
        }

        public void setTimeZoneOffset(double timeZoneOffset) {
            this.timeZoneOffset = timeZoneOffset;
        }

        /**
         * Copies every field into a Bundle under the keys that PlaceHolder(Bundle) reads. A null
         * string is stored as a null value, and reading it back yields that constructor's default.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("locationName", locationName);
            bundle.putString("timeZoneId", timeZoneId);
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
            bundle.putDouble("timeZoneOffset", timeZoneOffset);
            bundle.putInt("calc_method", calcMethod);
            bundle.putInt("asr_juristic", asrJuristic);
            bundle.putInt("adjusting_method", adjustingMethod);
            bundle.putString("country", country);
            bundle.putString("language", language);
            bundle.putString("country_code", countryCode);
            return bundle;
        }

        @Override
        public String toString() {
            // Debug text only; it leaves out the country code.
            return "LocationInfo{" +
                    "locationName='" + locationName + '\'' +
                    ", timeZoneId='" + timeZoneId + '\'' +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", timeZoneOffset=" + timeZoneOffset +
                    ", calcMethod=" + calcMethod +
                    ", asrJuristic=" + asrJuristic +
                    ", adjustingMethod=" + adjustingMethod +
                    ", country=" + country +
                    ", language=" + language +
                    '}';
        }
    }

}
