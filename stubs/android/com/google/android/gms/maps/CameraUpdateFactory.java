// Stand-in for Google Maps (its renderer lives in Google Play services, absent here): keeps what the app sets.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return newLatLngZoom(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                return new CameraPosition(latLng, Float.isNaN(zoom) ? camera.zoom : zoom);
            }
        };
    }

    // The zoom at which the bounds fill the map less the padding, 256 pixels being the world at zoom 0.
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                double spanX = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
                double spanY = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
                // Before layout the view is 0 by 0, so each side counts as 1 pixel, the zoom comes
                // out negative and moveCamera raises it to 2; Google Maps throws
                // IllegalStateException instead.
                double scale = Math.min(Math.max(width - 2 * padding, 1) / spanX, Math.max(height - 2 * padding, 1) / spanY);
                LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(center, (float) (Math.log(scale) / Math.log(2)));
            }
        };
    }
}
