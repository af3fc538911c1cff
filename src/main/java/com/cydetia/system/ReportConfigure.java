/*
 * Lists the periods of R.array.periodos. A pick builds a start and end time from the device's
 * local clock and formats both as UTC ISO-8601 strings. It then asks the server for a summary of
 * the "deviceID" device over that span. The first summary entry is shown in a dialog, with
 * distance divided by 1000 and both speeds multiplied by FACTOR.
 */
package com.cydetia.system;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Asks for a period, then shows the server's summary of the device in the "deviceID" argument.
 */
public class ReportConfigure extends DialogFragment {
    /**
     * The knots-to-km/h factor, the same one the device list applies to position speeds.
     */
    private static final double FACTOR = 1.852;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // The argument is a decimal string; Long.parseLong throws on null or non-numeric text.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.relatorio_titulo)
                .setItems(R.array.periodos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Gerar(activity, deviceId, which);
                    }
                })
                .create();
    }

    // Periods as R.array.periodos lists them: today, yesterday, the last 7 days (today included).
    private static void Gerar(final Activity activity, final long deviceId, int periodo) {
        // inicio starts as today's local midnight and fim as now. That span is kept for index 0
        // and for any index other than 1 or 2.
        Calendar inicio = Calendar.getInstance();
        inicio.set(Calendar.HOUR_OF_DAY, 0);
        inicio.set(Calendar.MINUTE, 0);
        inicio.set(Calendar.SECOND, 0);
        inicio.set(Calendar.MILLISECOND, 0);
        Calendar fim = Calendar.getInstance();
        if (periodo == 1) {
            // For yesterday, fim moves back to today's midnight and inicio to one day before it.
            fim.setTime(inicio.getTime());
            inicio.add(Calendar.DAY_OF_MONTH, -1);
        } else if (periodo == 2) {
            inicio.add(Calendar.DAY_OF_MONTH, -6);
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Times are converted to UTC before formatting, to match the literal 'Z'. For example,
        // local midnight at UTC−3 is sent as 03:00:00Z.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String from = iso.format(inicio.getTime());
        final String to = iso.format(fim.getTime());

        ((MainApplication) activity.getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getSummary(deviceId, from, to).enqueue(new WebServiceCallback<List<Map<String, Object>>>(activity) {
                    @Override
                    public void onSuccess(Response<List<Map<String, Object>>> response) {
                        // Only the first entry is read, and distance, maxSpeed and averageSpeed
                        // must hold numbers.
                        Map<String, Object> resumo = response.body().get(0);
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.menu_relatorio)
                                .setMessage(activity.getString(R.string.relatorio_resumo,
                                        ((Number) resumo.get("distance")).doubleValue() / 1000,
                                        ((Number) resumo.get("maxSpeed")).doubleValue() * FACTOR,
                                        ((Number) resumo.get("averageSpeed")).doubleValue() * FACTOR))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }
}
