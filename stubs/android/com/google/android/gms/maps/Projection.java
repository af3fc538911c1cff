// Stand-in for Google Maps (its renderer lives in Google Play services, absent here): keeps what the app sets.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

// Web Mercator around the camera's target, which sits in the middle of the map's view.
public class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double x(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    public Point toScreenLocation(LatLng latLng) {
        double scale = Math.pow(2, camera.zoom);
        return new Point((int) Math.round((x(latLng.longitude) - x(camera.target.longitude)) * scale + width / 2.0),
                (int) Math.round((y(latLng.latitude) - y(camera.target.latitude)) * scale + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, camera.zoom);
        double x = (point.x - width / 2.0) / scale + x(camera.target.longitude);
        double y = (point.y - height / 2.0) / scale + y(camera.target.latitude);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256)))), x / 256 * 360 - 180);
    }
}
