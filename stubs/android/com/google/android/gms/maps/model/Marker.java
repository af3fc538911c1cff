// Stand-in for Google Maps (its renderer lives in Google Play services, absent here): keeps what the app sets.
package com.google.android.gms.maps.model;

/**
 * Setters only store values; nothing is drawn, unlike Google Maps, where each change shows on the
 * map.
 */
public class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean flat;
    private boolean visible = true;
    private Object tag;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        rotation = options.rotation;
        flat = options.flat;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
