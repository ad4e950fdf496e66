/*
 * Looks up the street address of a location on a background thread and hands it to a listener on
 * the main thread. The listener gets null when the geocoder finds nothing or fails with an I/O
 * error. Create a new task for each lookup and run it with execute, passing the location.
 */
package com.velmevel.carlauncher;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Reverse-geocodes a location into its address
 */
public class GeoCoderTask extends AsyncTask<Location, Void, Address> {

    public interface Listener {
        void onAddressUpdate(Address address);
    }

    private final Geocoder geocoder;
    private final Listener listener;

    public GeoCoderTask(Context context, Listener listener) {
        this.geocoder = new Geocoder(context);
        this.listener = listener;
    }

    @Override
    protected Address doInBackground(Location... locations) {
        try {
            // Only the first location is used, so execute needs at least one. Asking for a single
            // result keeps just the best match.
            List<Address> addresses = geocoder.getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            Log.w("CarLauncher", "Geocoding failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Address address) {
        listener.onAddressUpdate(address);
    }
}
