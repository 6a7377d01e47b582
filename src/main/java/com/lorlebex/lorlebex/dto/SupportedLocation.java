package com.lorlebex.lorlebex.dto;

import android.content.Context;
import android.location.Location;

import com.lorlebex.lorlebex.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city the server supports, read from one element of the supported locations array.
 */
public class SupportedLocation {
    private int mId;
    private String mCity;
    private String mCountry;
    private Location mLocation;

    /**
     * All five keys are required. A missing key or a wrong value type throws JSONException.
     * Latitude and longitude are numbers in degrees.
     */
    public SupportedLocation(Context context, JSONObject locationJSON) throws JSONException {
        mId = locationJSON.getInt(context.getString(R.string.PROPERTY_LOCATION_ID));
        mCity = locationJSON.getString(context.getString(R.string.PROPERTY_LOCATION_CITY));
        mCountry = locationJSON.getString(context.getString(R.string.PROPERTY_LOCATION_COUNTRY));

        // The provider name is only a label; the Location is used for distanceTo.
        mLocation = new Location(mCity);
        mLocation.setLatitude(locationJSON.getDouble(context.getString(R.string.PROPERTY_LOCATION_LATITUDE)));
        mLocation.setLongitude(locationJSON.getDouble(context.getString(R.string.PROPERTY_LOCATION_LONGITUDE)));
    }

    public int getId() {
        return mId;
    }

    public String getCity() {
        return mCity;
    }

    public String getCountry() {
        return mCountry;
    }

    public Location getLocation() {
        return mLocation;
    }
}
