// Stand-in for Google Maps (its renderer lives in Google Play services, absent here): keeps what the app sets.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    private LatLng position;

    public void setPosition(LatLng position) {
        // Kept exactly as given, where Google Maps moves to the nearest panorama.
        this.position = position;
    }

    // The place the panorama shows.
    public LatLng getPosition() {
        return position;
    }
}
