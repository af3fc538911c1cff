/*
 * Waits for the session, then fetches every device. The one whose id equals the "deviceId" extra
 * is written into a padded text view, using the dispositivo_info format with name, unique id,
 * status, category, phone and model.
 */
package com.cydetia.system;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cydetia.system.Model.Device;

import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Shows the details of the device whose id comes in the "deviceId" extra.
 */
public class DevicesInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView info = new TextView(this);
        info.setPadding(32, 32, 32, 32);
        setContentView(info);
        // The extra is a decimal string, not a long; Long.parseLong throws on null or non-numeric
        // text.
        final long deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(DevicesInfoActivity.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // Scans the whole list, since the call returns every device rather than
                        // one.
                        for (Device device : response.body()) {
                            // If no device matches, the view stays empty.
                            if (device.getId() == deviceId) {
                                info.setText(getString(R.string.dispositivo_info, device.getName(), device.getUniqueId(),
                                        device.getStatus(), device.getCategory(), device.getPhone(), device.getModel()));
                            }
                        }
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
