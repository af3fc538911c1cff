// Stand-in for Google Maps (its renderer lives in Google Play services, absent here): keeps what the app sets.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition camera, int width, int height);
}
