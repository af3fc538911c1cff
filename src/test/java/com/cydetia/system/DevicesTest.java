/*
 * Covers the device list screen and the per-device buttons on the map's sheet. Each test starts
 * the map with four markers and selects a device, either by tapping its marker or by picking it
 * from the list. It then builds the activity the map started from that intent and checks what it
 * shows. With no device selected, each button answers with a dialog asking for one.
 */
package com.cydetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DevicesTest extends TrackingTestBase {
    /**
     * Set by the test's own panorama callback and read only after polling has seen it set.
     */
    private StreetViewPanorama panorama;

    @Test
    public void theListFiltersAndAPickCentresTheMap() throws Exception {
        startMap(4);
        shadowOf(activity).clickMenuItem(R.id.action_devices);
        // The request intent is kept so the list's result can be handed back to the map with it.
        Intent request = nextStarted();
        Activity devices = Robolectric.buildActivity(DevicesActivity.class, request).setup().get();
        ListView list = devices.findViewById(R.id.list);
        // The list loads from the server asynchronously, so the wait is for its two devices.
        waitFor(() -> list.getCount() == 2);
        assertTrue(texts(list).contains("Moto 02\nOffline "));

        ((EditText) devices.findViewById(R.id.search)).setText("MOTO");
        assertEquals(1, list.getCount());
        ((EditText) devices.findViewById(R.id.search)).setText("");
        assertEquals(2, list.getCount());

        // Row 1 is the second device. Its result intent is then delivered to the map by hand
        // together with the original request.
        list.performItemClick(null, 1, 1);
        shadowOf(activity).receiveResult(request, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals("Moto 02", text(R.id.device_name));
        // Choosing a device centres the camera on its position at zoom 18.
        assertEquals(-23.5614, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(18, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void deviceInfoShowsTheSelectedDevice() throws Exception {
        startMap(4);
        map.performMarkerClick(marker(1));
        activity.findViewById(R.id.device_info).performClick();
        // The info screen learns the selected device only from the intent the map started.
        Activity info = Robolectric.buildActivity(DevicesInfoActivity.class, nextStarted()).setup().get();
        waitFor(() -> texts(info.getWindow().getDecorView()).contains("Nome: Carro 01\nIdentificador: 100001\nStatus: online"));
    }

    @Test
    public void streetViewOpensAtTheSelectedDevice() throws Exception {
        startMap(4);
        map.performMarkerClick(marker(2));
        activity.findViewById(R.id.action_street_view).performClick();
        StreetViewActivity street = Robolectric.buildActivity(StreetViewActivity.class, nextStarted()).setup().get();
        ((SupportStreetViewPanoramaFragment) street.getSupportFragmentManager().getFragments().get(0))
                .getStreetViewPanoramaAsync(ready -> panorama = ready);
        waitFor(() -> panorama != null && panorama.getPosition() != null);
        assertEquals(-23.5614, panorama.getPosition().latitude, 1e-9);
        assertEquals(-46.6559, panorama.getPosition().longitude, 1e-9);
    }

    @Test
    public void deviceButtonsAskForADeviceWhenNoneIsSelected() throws Exception {
        startMap(4);
        // Each button is pressed with no marker selected. The dialog record is reset first so that
        // the text checked belongs to this press.
        for (int button : new int[]{R.id.action_street_view, R.id.device_info, R.id.open_comand}) {
            ShadowDialog.reset();
            activity.findViewById(button).performClick();
            assertTrue(dialogText().contains("Selecionar dispositivo"));
        }
        ShadowDialog.reset();
        // The report menu item also needs a device, so it gets the same dialog.
        shadowOf(activity).clickMenuItem(R.id.action_report);
        assertTrue(dialogText().contains("Selecionar dispositivo"));
    }
}
