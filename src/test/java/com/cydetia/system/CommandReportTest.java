/*
 * Checks the device-command and summary-report flows from the map screen against the local server.
 * Each test selects a device, opens a list dialog and picks its first row. It then polls the
 * server's record or the dialog until the expected outcome appears, because requests and replies
 * run off the main thread.
 */
package com.cydetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommandReportTest extends TrackingTestBase {

    /**
     * Clicks a row of the newest dialog's list, passing the same number as both position and row
     * id.
     */
    private static void pick(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
    }

    @Test
    public void blockSendsEngineStopForTheSelectedDevice() throws Exception {
        startMap(4);
        map.performMarkerClick(marker(2));
        activity.findViewById(R.id.open_comand).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Row 0 is the blocking command, which the server then records with type engineStop.
        pick(0);
        // The command reaches the server asynchronously, so its record is polled rather than read
        // once.
        waitFor(() -> server.commands().size() == 1);
        JsonNode command = server.commands().get(0);
        assertEquals(2, command.get("deviceId").asLong());
        assertEquals("engineStop", command.get("type").asText());
        waitFor(() -> activity.getString(R.string.comando_enviado).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void todaysReportSumsTheDaysPositions() throws Exception {
        startMap(4);
        report("100002", -23.60, -46.70, 10);
        report("100002", -23.61, -46.70, 20);
        // Waiting until the marker reflects the second report ensures both positions are stored
        // before the report asks for them.
        waitFor(() -> Math.abs(marker(2).getPosition().latitude + 23.61) < 0.005);
        map.performMarkerClick(marker(2));
        shadowOf(activity).clickMenuItem(R.id.action_report);
        waitFor(() -> dialogText().contains("Hoje"));
        // The first period offered is the one the wait above saw as Hoje, and it covers both
        // reports just sent.
        pick(0);
        // 0.01 degree of latitude is 1.11 km; 20 and 15 knots are 37.0 and 27.8 km/h.
        waitFor(() -> dialogText().contains("Distância: 1.11 km\nVelocidade máxima: 37.0 km/h\nVelocidade média: 27.8 km/h"));
    }

    @Test
    public void aRefusedReportShowsTheServersAnswer() throws Exception {
        startMap(4);
        // The report dialog is built by hand for deviceID 99, with no marker selected. The server
        // answers its summary request with 400, and that code appears in the toast.
        Bundle args = new Bundle();
        args.putString("deviceID", "99");
        ReportConfigure report = new ReportConfigure();
        report.setArguments(args);
        report.show(activity.getFragmentManager(), "report");
        waitFor(() -> dialogText().contains("Hoje"));
        pick(0);
        waitFor(() -> "O servidor recusou o pedido (400)".equals(ShadowToast.getTextOfLatestToast()));
    }
}
