/*
 * Shows a titled list of commands, and choosing one sends it for the device named by the
 * "deviceID" argument. That argument must be a decimal string. Sending waits for the session,
 * posts a map with deviceId and type, and shows a toast on success.
 */
package com.cydetia.system;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Blocks or unblocks the engine of the device in the "deviceID" argument.
 */
public class EnviarComando extends DialogFragment {
    /**
     * Indexed by the picked row, so its order must match R.array.comandos: row 0 sends engineStop
     * and row 1 sends engineResume.
     */
    private static final String[] TIPOS = {"engineStop", "engineResume"};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured while the fragment is attached, because the network callbacks run after the
        // dialog has closed.
        final Activity activity = getActivity();
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.comando_titulo)
                .setItems(R.array.comandos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Enviar(activity, deviceId, TIPOS[which]);
                    }
                })
                .create();
    }

    private static void Enviar(final Activity activity, final long deviceId, final String tipo) {
        ((MainApplication) activity.getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                Map<String, Object> comando = new HashMap<>();
                // The command map holds only these two keys: the device id as a long and the
                // command type string.
                comando.put("deviceId", deviceId);
                comando.put("type", tipo);
                service.sendCommand(comando).enqueue(new WebServiceCallback<Void>(activity) {
                    @Override
                    public void onSuccess(Response<Void> response) {
                        Toast.makeText(activity, R.string.comando_enviado, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // false lets MainApplication show its login-refused message.
                return false;
            }
        });
    }
}
