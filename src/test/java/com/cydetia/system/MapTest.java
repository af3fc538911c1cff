/*
 * Tests the live map. Positions reported to the local server move device markers; taps fill the
 * bottom sheet and move the camera; the traffic, layer and alert toggles apply and persist through
 * ConfigRepository; directions open a maps URL. Lost connectivity or a closed server raises
 * dialogs, and the install's push token is added once to the user's attributes. Every test starts
 * from four markers, which marker(id) tells apart by device-id tag.
 */
package com.cydetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydetia.system.Model.ConfigModel;
import com.cydetia.system.Repository.ConfigRepository;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class MapTest extends TrackingTestBase {

    @Test
    public void reportsMakeAMarkerWithCaptionAndMoveIt() throws Exception {
        startMap(4);
        Marker marker = marker(1);
        report("100001", -23.6, -46.7, 20);
        waitFor(() -> near(marker, -23.6, -46.7));
        // The count stays at four because the report moved the existing marker and its caption
        // instead of adding new ones.
        assertEquals(4, map.getMarkers().size());
    }

    // The marker glides there and may overshoot by a frame.
    private static boolean near(Marker marker, double latitude, double longitude) {
        // The tolerance is 0.005 degrees on both axes, about half a kilometre of latitude.
        return Math.abs(marker.getPosition().latitude - latitude) < 0.005 && Math.abs(marker.getPosition().longitude - longitude) < 0.005;
    }

    @Test
    public void tappingMarkersFillsTheSheetAndTappingTheMapFitsAll() throws Exception {
        startMap(4);
        report("100001", -23.6, -46.7, 20);
        waitFor(() -> near(marker(1), -23.6, -46.7));
        map.performMarkerClick(marker(1));
        assertEquals("Carro 01", text(R.id.device_name));
        // A reported speed of 20 shows as 37.0 km/h, which is 20 knots multiplied by 1.852.
        assertTrue(text(R.id.status).startsWith("Movendo-se 37.0 km/h"));
        // No address is found for this position, so the sheet shows the fallback text.
        assertEquals("endereço não encontrado ", text(R.id.address));
        // Tapping a marker also centres the camera on it.
        assertEquals(marker(1).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-9);

        // A speed of 0 turns the status to Parado once the update reaches the app.
        report("100001", -23.6, -46.7, 0);
        waitFor(() -> text(R.id.status).startsWith("Parado "));

        map.performMarkerClick(marker(2));
        assertTrue(text(R.id.status).startsWith("Offline "));

        // Tapping empty map fits the camera around all devices and shows not_tracking. The centre
        // becomes the midpoint: latitude (-23.6 + -23.5614) / 2 = -23.5807 and longitude (-46.7 +
        // -46.6559) / 2 = -46.67795.
        map.performMapClick(new LatLng(0, 0));
        waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - (-23.6 - 23.5614) / 2) < 0.005);
        assertEquals((-46.7 - 46.6559) / 2, map.getCameraPosition().target.longitude, 0.005);
        assertEquals(activity.getString(R.string.not_tracking), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedTogglesAreKeptAndTogglesApplyAndSave() throws Exception {
        // The notification choice is stored as off before the map starts, to show that startup
        // keeps the saved value rather than overwriting it.
        ConfigRepository repository = new ConfigRepository(RuntimeEnvironment.getApplication());
        ConfigModel saved = repository.GetConfig("configuracoes");
        saved.setRa_informacao("notificacao_off");
        repository.Atualizar(saved);
        startMap(4);
        assertEquals("notificacao_off", repository.GetConfig("configuracoes").getRa_informacao());
        // Traffic starts off, and one click on its layer button turns it on.
        assertFalse(map.isTrafficEnabled());
        activity.findViewById(R.id.layer_traffic).performClick();
        assertTrue(map.isTrafficEnabled());

        // The layer button switches to hybrid and saves mapa_hybrid in ra_complemento of the
        // configuracoes row.
        activity.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals("mapa_hybrid", repository.GetConfig("configuracoes").getRa_complemento());

        // The alert button flips notificacao_off to notificacao_on in ra_informacao and confirms
        // with a toast.
        activity.findViewById(R.id.alert_popup).performClick();
        assertEquals("notificacao_on", repository.GetConfig("configuracoes").getRa_informacao());
        assertEquals(activity.getString(R.string.txt_notif_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void directionsOpenAMapsUrlForTheSelectedDevice() throws Exception {
        startMap(4);
        // Without a selection, directions ask for a device in a dialog instead of starting
        // anything.
        activity.findViewById(R.id.direction).performClick();
        assertTrue(dialogText().contains("selecione um dispositivo"));
        map.performMarkerClick(marker(1));
        // Discards whatever start is queued before the press, so the next intent read is the
        // directions one.
        nextStarted();
        activity.findViewById(R.id.direction).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The destination parameter is the selected device's latitude and longitude, separated by
        // a comma.
        assertEquals("-23.5505,-46.6333", intent.getData().getQueryParameter("destination"));
    }

    @Test
    public void connectivityLossShowsADialogAndItsReturnReconnects() throws Exception {
        startMap(4);
        // A connectivity broadcast flagged as having no connectivity brings up the lost-connection
        // dialog.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        waitFor(() -> dialogText().contains("Conexão perdida"));

        // A broadcast carrying a connected Wi-Fi network counts as back online. After the
        // confirming toast, a new report must still move the marker, which proves updates flow
        // again.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        waitFor(() -> "Internet conectada".equals(ShadowToast.getTextOfLatestToast()));
        report("100002", -23.7, -46.8, 0);
        waitFor(() -> near(marker(2), -23.7, -46.8));
    }

    @Test
    public void aClosedSocketShowsTheRetryDialog() throws Exception {
        startMap(4);
        ShadowDialog.reset();
        // Stopping the server closes the app's live connection, which must raise the retry dialog.
        server.stop();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogText().contains("Tente novamente"));
    }

    @Test
    public void theServerGetsThisInstallsPushTokenOnce() throws Exception {
        ((ObjectNode) server.user(1).get("attributes")).put("notificationTokens", "outro");
        startMap(4);
        String token = FirebaseInstanceId.getInstance(activity).getToken();
        waitFor(() -> ("outro," + token).equals(server.user(1).get("attributes").path("notificationTokens").asText()));
        Intent again = new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, token);
        // Sending the same token again is handled synchronously and leaves one copy of it in the
        // local user's tokens.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(again);
        assertEquals("outro," + token, ((MainApplication) activity.getApplication()).getCurrentUser().getAttributes().get("notificationTokens"));

        server.stop();
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(again);
        // With the server stopped, the same token event ends in a Failed toast.
        waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
