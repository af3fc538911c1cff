/*
 * Shows a Street View panorama at coordinates passed in the starting intent. onCreate adds a
 * panorama fragment as the whole content view and asks it for the panorama; when the panorama is
 * ready, the two string extras are parsed as doubles and become its position.
 */
package com.cydetia.system;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Street View at the "latitude" and "longitude" extras.
 */
public class StreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SupportStreetViewPanoramaFragment fragment = new SupportStreetViewPanoramaFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // The panorama is requested only after the fragment is committed, and the callback runs
        // later, once the panorama exists.
        fragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // The extras arrive as strings such as "-23.5614" and are parsed here, so the panorama's
        // latitude is exactly the number passed in.
        panorama.setPosition(new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")),
                Double.parseDouble(getIntent().getStringExtra("longitude"))));
    }
}
