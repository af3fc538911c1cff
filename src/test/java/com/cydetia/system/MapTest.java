package com.cydetia.system;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class MapTest extends TrackingTestBase {

    @Test
    public void reportsMakeAndMoveMarkersWithCaptions() throws Exception {
        startMap();
        report("100001", -23.6, -46.7, 20);
        waitFor(() -> {
            Marker marker = fragmentMarker(1);
            return marker.getPosition().latitude == -23.6;
        });
        assertEquals(4, map.getMarkers().size());
    }

    private Marker fragmentMarker(long deviceId) {
        for (Marker marker : map.getMarkers()) {
            if (Long.valueOf(deviceId).equals(marker.getTag())) {
                return marker;
            }
        }
        return null;
    }
}
