/*
 * Fetches the device list, then all positions, and shows each device that has a position. Speed,
 * fix time, address and a status icon are copied from that position. The two requests run one
 * after the other because the join needs both lists. The search box filters the adapter once it
 * exists. Tapping a row ends the activity with MapFragment.RESULT_SUCCESS and puts the device id
 * in the "deviceId" extra.
 */
package com.cydetia.system;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.cydetia.system.Model.Device;
import com.cydetia.system.Model.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists the user's devices with their latest positions; a pick returns its "deviceId" to the map.
 */
public class DevicesActivity extends AppCompatActivity {
    private ListView listView;
    private EditText search;
    /**
     * Null until the positions arrive, so the text watcher checks for it.
     */
    private DeviceListViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        listView = findViewById(R.id.list);
        search = findViewById(R.id.search);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the item from the adapter, so the result matches the row that was tapped.
                Device device = (Device) adapter.getItem(position);
                setResult(MapFragment.RESULT_SUCCESS, new Intent().putExtra("deviceId", device.getId()));
                finish();
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before the list loads is not lost, because it is applied again when
                // the adapter is created.
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(DevicesActivity.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> devices) {
                        // Positions are requested only after the device call succeeds, using the
                        // same service.
                        CarregarPosicoes(service, devices.body());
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

    private void CarregarPosicoes(WebService service, final List<Device> devices) {
        service.getPositions().enqueue(new WebServiceCallback<List<Position>>(this) {
            @Override
            public void onSuccess(Response<List<Position>> response) {
                // Keyed by device id. If the server sends more than one position for a device, the
                // last one in the list wins.
                Map<Long, Position> positions = new HashMap<>();
                for (Position position : response.body()) {
                    positions.put(position.getDeviceId(), position);
                }
                // The list shows what a device last reported, so a device without a position is left out.
                List<Device> list = new ArrayList<>();
                for (Device device : devices) {
                    Position position = positions.get(device.getId());
                    if (position != null) {
                        device.setSpeed(position.getSpeed());
                        device.setFixTime(position.getFixTime());
                        device.setAddress(position.getAddress());
                        // Any status other than "online", including null, gives the offline icon.
                        // Otherwise the speed in knots times 1.852 gives km/h, and under 3 km/h
                        // counts as stopped. For example, 1.5 knots is 2.78 km/h and gets the
                        // static icon, while 2 knots is 3.70 km/h and gets the online icon.
                        if (!Objects.equals(device.getStatus(), "online")) {
                            device.setImageId(R.drawable.offline);
                        } else if (position.getSpeed() * 1.852 < 3) {
                            device.setImageId(R.drawable.ic_static);
                        } else {
                            device.setImageId(R.drawable.online);
                        }
                        list.add(device);
                    }
                }
                adapter = new DeviceListViewAdapter(DevicesActivity.this, list);
                listView.setAdapter(adapter);
                // Applies whatever is already in the search box to the new adapter.
                adapter.filter(search.getText().toString());
            }
        });
    }
}
