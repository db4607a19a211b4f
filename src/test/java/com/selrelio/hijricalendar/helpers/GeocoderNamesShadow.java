package com.selrelio.hijricalendar.helpers;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocoder for the place searches. Robolectric's ShadowGeocoder answers reverse lookups, but leaves
 * the blocking name lookup of API 33+ unanswered (it times out after 15 s). This one answers it
 * from a list of known places (set by each test): those whose first address line contains the
 * name.
 */
@Implements(Geocoder.class)
public class GeocoderNamesShadow {
    private static final List<Address> PLACES = new ArrayList<>();

    public static void knownPlaces(Address... places) {
        PLACES.clear();
        PLACES.addAll(List.of(places));
    }

    public static Address place(String city, String countryCode, double lat, double lng) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setCountryCode(countryCode);
        address.setCountryName(new Locale("", countryCode).getDisplayCountry(Locale.US));
        address.setAddressLine(0, city + ", " + address.getCountryName());
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address address : PLACES)
            if (found.size() < maxResults && address.getAddressLine(0).toLowerCase().contains(name.toLowerCase()))
                found.add(address);
        return found;
    }
}
