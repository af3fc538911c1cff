// Stand-in for Google Maps (its renderer lives in Google Play services, absent here): keeps what the app sets.
package com.google.android.gms.maps;

/**
 * Not a View here, unlike Google Maps' MapView.
 */
public class MapView {
}
