// Stand-in for Google Maps (its renderer lives in Google Play services, absent here): keeps what the app sets.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight());
        camera = new CameraPosition(next.target, Math.max(2, Math.min(maxZoom, next.zoom)));
    }

    public void animateCamera(CameraUpdate update) {
        // Moves the camera at once, where Google Maps animates it over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    // The map counts as drawn once the main thread is free again.
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here, where Google Maps draws the location dot and throws SecurityException without
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // What a user does on a drawn map: the markers to see, a tap on one or beside them.
    public List<Marker> getMarkers() {
        return markers;
    }

    public void performMarkerClick(Marker marker) {
        // Throws NullPointerException when no listener is set, as does performMapClick, and drops
        // the returned boolean that in Google Maps decides whether the default marker behaviour
        // runs.
        markerClickListener.onMarkerClick(marker);
    }

    public void performMapClick(LatLng latLng) {
        mapClickListener.onMapClick(latLng);
    }
}
