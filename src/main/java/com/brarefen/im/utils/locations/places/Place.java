/*
 * Holds a location's coordinates, name and address; the protected constructor limits creation to
 * this package and subclasses, and the coordinate getters read from the LatLng, which must
 * therefore be non-null.
 */
package com.brarefen.im.utils.locations.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private LatLng mLocation;
    private String mName;
    private String mAddress;

    protected Place(LatLng location, String name, String address) {
        mLocation = location;
        mName = name;
        mAddress = address;
    }

    public double getLatitude() {
        return mLocation.latitude;
    }

    public double getLongitude() {
        return mLocation.longitude;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

}
