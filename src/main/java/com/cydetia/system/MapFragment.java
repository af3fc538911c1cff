/*
 * Shows tracked devices as markers on a Google map. The device list comes over REST and live JSON
 * updates come over a web socket. The user can pick one device to inspect in a bottom sheet, or
 * act on it through other screens and dialogs. Control runs onCreate → onCreateView (binds
 * buttons, asks for the map, shows a progress dialog) → onMapReady (applies saved settings,
 * installs map listeners) → createWebSocket, after which each socket message passes through
 * handleMessage on the main thread. The shared state is the maps devices, positions, markers and
 * markersTitle, all keyed by device id, plus device_id and track for the current selection; the
 * message handler, the listeners and the bottom sheet all read them. A lost connection shows a
 * retry dialog that rebuilds the socket, and a local broadcast receiver pushes a notification
 * token into the user's attributes on the server.
 */
package com.cydetia.system;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.ui.IconGenerator;
import com.cydetia.system.Model.ConfigModel;
import com.cydetia.system.Model.Device;
import com.cydetia.system.Model.Position;
import com.cydetia.system.Model.Update;
import com.cydetia.system.Model.User;
import com.cydetia.system.Repository.ConfigRepository;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Lifecycle order matters here. The broadcast receivers live between onStart and onStop, the
 * socket lives until onDestroy or logout, and most helpers return early until onMapReady has
 * assigned map.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Local broadcast action this fragment listens for from onStart; the token itself arrives in
     * the KEY_TOKEN extra.
     */
    public static final String EVENT_TOKEN = "eventToken";
    /**
     * Local broadcast action sent in onStart every time the fragment starts.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    public static final String KEY_TOKEN = "keyToken";


    private UiSettings mUiSettings;
    private EnviarComando enviarcomando;
    private ReportConfigure reportConfigure;
    private FragmentTransaction fragmentTransaction;

    /**
     * Passed to PermissionUtils when fine location access is missing in onMapReady.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Request code for the device list screen, checked in onActivityResult.
     */
    public static final int REQUEST_DEVICE = 1;
    /**
     * onActivityResult compares the result code with this value. The device list must therefore
     * finish with 1 (the same number as Activity.RESULT_FIRST_USER), not Activity.RESULT_OK, which
     * is -1.
     */
    public static final int RESULT_SUCCESS = 1;
    /**
     * Id of the selected device; 0 means nothing is selected. Every button that needs a device
     * checks for 0 first and shows a dialog instead.
     */
    public long device_id;

    /**
     * When true, each incoming position batch recenters the camera on the selected device. It is
     * set on selection and cleared by resetMap.
     */
    private Boolean track = false;
    /**
     * Whether a name label marker is drawn beside each device marker. It is set from the saved
     * ra_controle value in onMapReady and is true until then.
     */
    private boolean legendaIcones = true;
    private boolean notification = false;

    /**
     * Multiplier applied to every raw speed before it is shown or compared. 1.852 is the
     * knots-to-km/h ratio, so a raw 10 becomes 18.52, matching the km/h label.
     */
    private static double factor = 1.852;

    /**
     * Shown at the end of onCreateView. It is dismissed by the first handled position, by
     * moveCamera, or by any connection failure.
     */
    private ProgressDialog progress;

    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Created on the thread that builds the fragment, the main thread. Posting to it moves socket
     * callbacks onto the thread that owns the map and the views.
     */
    private Handler handler = new Handler();



    /**
     * Null until onMapReady; checkReady and the other null checks guard every use before then.
     */
    private GoogleMap map;
    private Position position;
    private WebSocket webSocket;
    /**
     * Set in createWebSocket's service callback, before the socket is opened.
     */
    private User user;
    private ConfigModel configuracoes;
    private ConfigModel smsAtivo;

    /**
     * Latest device record per device id, filled by the REST list and then overwritten by each
     * socket update.
     */
    private Map<Long, Device> devices = new HashMap<>();
    /**
     * Latest position per device id; only positions whose id is already in devices are stored
     * here.
     */
    private Map<Long, Position> positions = new HashMap<>();
    /**
     * Icon marker per device id, created on the device's first position and moved on later ones.
     */
    private Map<Long, Marker> markers = new HashMap<>();
    /**
     * Name label marker per device id, filled only while legendaIcones is true.
     */
    private Map<Long, Marker> markersTitle = new HashMap<>();
    /**
     * The same icon markers as markers, in creation order, used to compute bounds that fit them
     * all on screen.
     */
    List<Marker> markersList = new ArrayList<Marker>();
    /**
     * Margin in pixels passed to newLatLngBounds in resetMap and handleMessage.
     */
    private static int padding = 200; // offset from edges of the map in
                                      // pixels

    private String address = null;
    private String status = null;
    private String diff = null;
    /**
     * Drawable resource id of the current device icon. It is kept between calls, so when the
     * fragment is not attached the previous id is reused.
     */
    private int customIcon;

    private ToggleButton mapLayer, traffic, street, streetView, bloquerar, deviceInfoButton,
            sendCommand, refresh, btnpopupNotificacoes, bt_info;
    private ToggleButton direction;
    private ImageView statusImage;

    private LocalBroadcastManager broadcastManager;
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    View dialogView;

    /**
     * The view whose text fields updateBottomSheetContent fills.
     */
    private View bottomSheet;
    BottomSheetBehavior behavior;

    MapView mapView;

    public MapFragment() {
    }


    /**
     * Sets legendaIcones from the saved configuration: true only for the exact value "legenda_on",
     * false for any other value. Label markers that already exist are neither added nor removed
     * here.
     */
    private void UpdateLegenda() {
        if(configuracoes.getRa_controle().equals("legenda_on"))
            legendaIcones = true;
        else
            legendaIcones = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        // Kept for onStart and onStop, which register and unregister the token receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Read once per fragment instance. configuracoes is then changed in memory and written
        // back by the map type and notification handlers.
        configuracoes = new ConfigRepository(getContext()).GetConfig("configuracoes");
        smsAtivo = new ConfigRepository(getContext()).GetConfig("pedeSenha");
        // map is still null here, since it is only assigned in onMapReady, so this call returns at
        // its first check. The real first run is the one in onMapReady.
        updateNotificacoes();
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The items of R.menu.main are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        traffic = view.findViewById(R.id.layer_traffic);
        mapLayer = view.findViewById(R.id.map_layer);
        refresh = view.findViewById(R.id.reset_map);
        statusImage = view.findViewById(R.id.status_image);
        deviceInfoButton = view.findViewById(R.id.device_info);

        direction = view.findViewById(R.id.direction);
        bloquerar = view.findViewById(R.id.open_comand);
        street = view.findViewById(R.id.action_street_view);
        // Bound to the same view id as deviceInfoButton, so both fields refer to one button. The
        // background set on bt_info further down is the one that stays.
        bt_info = view.findViewById(R.id.device_info);
        btnpopupNotificacoes = view.findViewById(R.id.alert_popup);


        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        dialogView = inflater.inflate(R.layout.view_settings, null);


        //*************************************
        //Button icons
        //*************************************

        ImageSpan imageSpan = new ImageSpan(getContext(),R.drawable.traffic_lightd);
        // Each button image is an ImageSpan built on a drawable resource and used as the view
        // background. mapLayer is given two backgrounds in a row, and only the satellite one set
        // second remains.
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

        ImageSpan imageMapa = new ImageSpan(getContext(),R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(imageMapa.getDrawable());

        ImageSpan imageRefresh= new ImageSpan(getContext(),R.drawable.refresh);
        refresh.setBackgroundDrawable(imageRefresh.getDrawable());

        ImageSpan imageInfo = new ImageSpan(getContext(),R.drawable.ic_info);
        deviceInfoButton.setBackgroundDrawable(imageInfo.getDrawable());

        ImageSpan imageTracar = new ImageSpan(getContext(),R.drawable.ic_direction);
        direction.setBackgroundDrawable(imageTracar.getDrawable());

        ImageSpan imageBlock = new ImageSpan(getContext(),R.drawable.block);
        bloquerar.setBackgroundDrawable(imageBlock.getDrawable());

        ImageSpan imageStreetView = new ImageSpan(getContext(),R.drawable.street_view);
        street.setBackgroundDrawable(imageStreetView.getDrawable());

        ImageSpan imageInformacao = new ImageSpan(getContext(),R.drawable.info);
        bt_info.setBackgroundDrawable(imageInformacao.getDrawable());

        ImageSpan imageAlerta = new ImageSpan(getContext(),R.drawable.alerta);
        btnpopupNotificacoes.setBackgroundDrawable(imageAlerta.getDrawable());


        //************************************
        //Botões
        //************************************



        btnpopupNotificacoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the toggle state after the click, so the icon, the saved setting and the
                // toast follow the new checked state.
                updateNotificacoes();

            }
        });

        street.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection, a modal dialog asks the user to pick a device;
                // setCancelable(false) means only the OK button closes it.
                if (device_id == 0) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());
                    alerta.setMessage("Por favor, selecione um dispositivo").setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alerta.create();
                    alert.setTitle("Selecionar dispositivo");
                    alert.show();
                } else {
                    // Coordinates are passed as strings under "latitude" and "longitude". They
                    // come from the selected device's last stored position, not from its marker.
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                    startActivity(intent);
                }
            }
        });
        //open device information
        deviceInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device_id == 0) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());
                    alerta.setMessage("Por favor, selecione qualquer dispositivo").setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alerta.create();
                    alert.setTitle("Selecionar dispositivo");
                    alert.show();
                } else {
                    // The device id goes as a string extra named "deviceId".
                    Intent intent = new Intent(getContext(), DevicesInfoActivity.class);
                    intent.putExtra("deviceId", String.valueOf(device_id));
                    startActivity(intent);
                }

            }
        });

        bloquerar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device_id == 0) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());
                    alerta.setMessage("Por favor, selecione qualquer dispositivo").setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alerta.create();
                    alert.setTitle("Selecionar dispositivo");
                    alert.show();
                }else {
                    // The device id is passed to the command dialog as the string argument
                    // "deviceID".
                    Bundle args = new Bundle();
                    args.putString("deviceID", String.valueOf(device_id));
                    // show takes a platform FragmentTransaction begun on the activity's platform
                    // fragment manager, not on this fragment's AndroidX one.
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    enviarcomando = new EnviarComando();
                    enviarcomando.setArguments(args);
                    enviarcomando.show(fragmentTransaction, "enviarcomando_tag");
                }
            }
        });


        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same no-selection check as the other buttons, written as a one-shot dialog that
                // returns before the link is built.
                if (device_id == 0) {
                    new AlertDialog.Builder(getContext()).setTitle("Selecionar dispositivo")
                            .setMessage("Por favor, selecione um dispositivo").setNegativeButton("OK", null).show();
                    return;
                }
                // Builds a Google Maps directions link with api=1 and a destination of
                // "latitude,longitude" taken from the selected device's marker, e.g.
                // destination=-23.5,-46.6. It is handed to whatever app handles ACTION_VIEW for
                // it. A marker read mid-animation gives its in-between point.
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination",markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);
                Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                startActivity(intent);
            }
        });


        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection and fits all markers on screen; see resetMap.
                resetMap();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

        // Cancelable, so the user can close it with back before data arrives. It is shown at once
        // and closed by the first handled position or by a connection failure.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        // Shared by both connection-lost dialogs, which set its message and buttons again before
        // each create.
        builder = new AlertDialog.Builder(getContext());
        progress.show();

        bottomSheet = view.findViewById(R.id.bottom_sheet);

        // Peek height is 200 px, and the sheet is hideable and starts hidden. A marker click or a
        // device selection expands it; a map click or resetMap hides it.
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(200);

        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);


        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTraffic();
            }
        });






        // Map setup continues in onMapReady, called once the map requested through getMapAsync is
        // ready.
        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_devices:
                // The chosen device comes back through onActivityResult under REQUEST_DEVICE.
                startActivityForResult(new Intent(getContext(), DevicesActivity.class), REQUEST_DEVICE);
                return true;
            case R.id.action_configurar:
                intent = new Intent(getContext(), ConfiguracoesActivity.class);
                // Before the socket service is ready user is null, so the settings screen then
                // opens as not read-only.
                intent.putExtra("readOnly", user != null && user.getReadonly());
                startActivity(intent);
                return true;
            case R.id.action_planos:
                startActivity(new Intent(getContext(), ContratoActivity.class));
                return true;
            case R.id.action_logout:
                // Logout marks the session as not authenticated and removes the stored password.
                // It then stops the application's service, replaces this activity with the login
                // screen and cancels the socket so no further messages arrive.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                ((MainApplication) getActivity().getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(getContext(), LoginActivity.class));
                if (webSocket != null) {
                    webSocket.cancel();
                }
                return true;
            case R.id.action_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;

            case R.id.action_report:
                // Same no-selection guard as the buttons. With a device selected, it opens the
                // report dialog on the platform fragment manager, passing the id as the "deviceID"
                // string argument.
                if (device_id == 0) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());
                    alerta.setMessage("Por favor, selecione qualquer dispositivo").setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alerta.create();
                    alert.setTitle("Selecionar dispositivo");
                    alert.show();
                } else {
                    Bundle args = new Bundle();
                    args.putString("deviceID", String.valueOf(device_id));
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(args);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");

                }
                return true;

            case R.id.action_suporte_whatsapp:
                // Opens a chat link built from the contact number in R.string.about_contact_what,
                // with a prefilled message that is already URL-encoded.
                String numero = "https://api.whatsapp.com/send?phone=" + getString(R.string.about_contact_what)
                        + "&text=Solicito%20Suporte%20Aplicativo%20Acme-Tracker";
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse(numero));
                startActivity(intent2);
                return true;
            case R.id.web_view:
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;

            case R.id.action_web_view_site:
                startActivity(new Intent(getContext(), WebViewSiteActivity.class));
                return true;
            case R.id.whmcs:
                startActivity(new Intent(getContext(), WebViewApiWhmcs.class));
                return true;

        }
        // Items not listed above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }


    private void updateTraffic() {
        // checkReady shows a toast while map is null; onMapReady calls this only after map is set.
        if (!checkReady()) {
            return;
        }


        // Applies the toggle's checked state to the map's traffic layer and swaps the icon between
        // the lit and dimmed drawables.
        if(traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), "Tráfego ativado", Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(getContext(),R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        }
        else {
            map.setTrafficEnabled(false);
            Toast.makeText(getContext(), "Tráfego desativado", Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(getContext(),R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    /**
     * Returns false and shows R.string.map_not_ready while map is still null.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Applies the mapLayer toggle. Checked gives the hybrid map and stores "mapa_hybrid" in
     * ra_complemento; unchecked gives the normal map and stores "mapa_normal". Both branches write
     * the whole configuracoes object back through ConfigRepository, so CarregarConfiguracoes and
     * UpdateMapa restore the choice next time.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
            if (mapLayer.isChecked()) {


                ImageSpan imageSatelite = new ImageSpan(getContext(), R.drawable.satellite_e);
                mapLayer.setBackgroundDrawable(imageSatelite.getDrawable());
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                configuracoes.setRa_complemento("mapa_hybrid");

               new ConfigRepository(getContext()).Atualizar(configuracoes);

            } else {



                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                ImageSpan imageSatelite = new ImageSpan(getContext(), R.drawable.satellite_d);
                mapLayer.setBackgroundDrawable(imageSatelite.getDrawable());
                configuracoes.setRa_complemento("mapa_normal");

                new ConfigRepository(getContext()).Atualizar(configuracoes);

            }
    }


    // centers the camera on the device's last known position,
    // keeping the current zoom
    public void moveCamera(long deviceId) {
        // Only an entirely empty positions map takes the "Sem dados" branch. Otherwise the stored
        // position for deviceId is used, and the zoom is read from the current camera so tracking
        // keeps it. Both branches dismiss the progress dialog.
        if (!positions.isEmpty()) {
            // Also overwrites the position field with the position it centers on.
            position = positions.get(deviceId);
            float zoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoom)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            progress.dismiss();
        } else {
            Toast.makeText(getContext(), "Sem dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A selection from the device list takes effect only when a position for that id has
        // already arrived; otherwise nothing changes. On success it selects and tracks the device,
        // fills and expands the bottom sheet, and jumps to zoom 18, the same value as the max zoom
        // set in onMapReady.
        if (requestCode == REQUEST_DEVICE) {
            if (resultCode == RESULT_SUCCESS) {
                long deviceId = data.getLongExtra("deviceId", 0);
                Position position = positions.get(deviceId);
                if (position != null) {
                    device_id = deviceId;
                    track = true;
                    updateBottomSheetContent();
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(18)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


                }
            }
        }
    }

    /**
     * Manipulates the map once available: applies the saved settings,
     * sets up the map listeners and opens the web socket.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Assigned first because updateTraffic, UpdateMapa and updateNotificacoes all return early
        // while map is null.
        map = googleMap;
        // Sets the three toggles from saved values before they are applied, because updateTraffic
        // reads traffic.isChecked and updateNotificacoes reads the notification toggle. setChecked
        // does not fire the click listeners, so this step saves nothing by itself.
        CarregarConfiguracoes();
        updateTraffic();
        // Caps zoom at 18, the level used when a device is selected.
        map.setMaxZoomPreference(18f);

        mUiSettings = map.getUiSettings();

        mUiSettings.setZoomControlsEnabled(true);

        mUiSettings.setCompassEnabled(true);
        // The label choice must be known before createWebSocket, since handleMessage reads
        // legendaIcones when it creates markers.
        UpdateLegenda();
        UpdateMapa();
        updateNotificacoes();

        // The location layer and its button are enabled only when fine location is already
        // granted. Otherwise PermissionUtils asks for it with LOCATION_PERMISSION_REQUEST_CODE.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(true);

        }
        else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION,
                    false);
        }

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Both the icon and the label marker carry the device id as their tag (set in
                // handleMessage), so clicking either one selects the same device.
                device_id = (long) marker.getTag();
                track = true;
                updateBottomSheetContent();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)).zoom(18)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Returning true consumes the click, so the map's default marker behavior does not
                // run on top of the zoom-18 jump above.
                return true;
            }
        });

        //map click resets the view and hides the bottom sheet
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng arg0) {
                // resetMap already hides the sheet when markers exist. The extra hide covers an
                // empty map, where resetMap only shows a toast.
                resetMap();

                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });


        // Opened last, so the map, listeners and settings are in place before the first socket
        // message reaches handleMessage.
        createWebSocket();
    }

    // onclick of this button all the markers will be shown on the screen
    public void resetMap() {

        // With no markers nothing is reset and the selection stays; only a toast is shown.
        if(!markersList.isEmpty())
        {
            // device_id 0 and track false end tracking, so later socket updates stop moving the
            // camera.
            device_id = 0;
            track = false;

            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            // The bounds cover every marker. For example, markers at (-10, -40) and (-12, -38)
            // give a box from (-12, -40) to (-10, -38), shown with a padding-pixel margin on each
            // side.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            // The camera move waits for the map-loaded callback, because bounds with padding need
            // a laid-out map. This callback replaces any earlier one set here, in handleMessage or
            // in MoveCamera.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });

            Toast.makeText(getContext(), R.string.not_tracking, Toast.LENGTH_SHORT).show();
        }
        else{

            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }


    }

    private void updateBottomSheetContent() {

        // Runs only with a selection, and reads device_id's entries from both positions and
        // devices.
        if(device_id !=0) {
            // hh together with the a marker gives 12-hour times with AM/PM, e.g. 01:05:09 PM for
            // 13:05:09.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            double speed = positions.get(device_id).getSpeed() * factor;

            Date dataAtual = new Date();
            Date dataCadastro = positions.get(device_id).getFixTime();

            // Age of the last fix in milliseconds, split below into days, hours, minutes and
            // seconds.
            long diffInMillisec = dataAtual.getTime() - dataCadastro.getTime();

            // Each unit subtracts the larger units already counted. For example, 90,061,000 ms
            // gives days 1, hours 1, min 1 (61,000 / 60,000) and sec 90,061 % 60 = 1, so diff
            // reads "1days 1hr 1min 1sec ".
            long days = (int) (diffInMillisec / (1000 * 60 * 60 * 24));
            long hours = (int) ((diffInMillisec - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            long min = (int) (diffInMillisec - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
            long sec = (int) (diffInMillisec / 1000) % 60;

            String sdays = Long.toString(days);
            String shours = Long.toString(hours);
            String smin = Long.toString(min);
            String ssec = Long.toString(sec);

            // Leading zero units are dropped: 125,000 ms gives "2min 5sec ", while any age of a
            // day or more spells out all four units.
            if (days == 0 && hours != 0)
                diff = shours + "hr " + smin + "min " + ssec + "sec ";
            else if (days == 0 && hours == 0)
                diff = smin + "min " + ssec + "sec ";
            else
                diff = sdays + "days " + shours + "hr " + smin + "min " + ssec + "sec ";


            // Branches are tried in order. An online device under 3 km/h is "Parado" whatever its
            // age, and an online device whose fix is a minute or more old is also "Parado". An
            // online device at 3 km/h or more with a fix under a minute old shows "Movendo-se" and
            // its speed, e.g. 18.52 gives 18.5. Status "unknown" and every other status fall to
            // the last two branches.
            if (Objects.equals(devices.get(device_id).getStatus(), "online") && speed < 3.0) {
                status ="Parado "+ diff;
                statusImage.setImageResource(R.drawable.ic_static);

            } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && (days > 0 || hours > 0 || min >= 1)) {
                status = "Parado " + diff;

                statusImage.setImageResource(R.drawable.ic_static);

            } else if (Objects.equals(devices.get(device_id).getStatus(), "online") && min < 1) {

                // String.format uses the default locale, so the decimal separator may be a comma,
                // e.g. "18,5".
                status = "Movendo-se " + String.format("%.1f", speed) + " km/h";
                statusImage.setImageResource(R.drawable.online);
            } else if (Objects.equals(devices.get(device_id).getStatus(), "unknown")) {
                status = "Desconhecido " + diff;
                statusImage.setImageResource(R.drawable.ic_static);
            } else {
                status = "Offline " + diff;
                statusImage.setImageResource(R.drawable.offline);
            }

            // A null address shows the fixed placeholder text instead.
            if (positions.get(device_id).getAddress() == null) {

                address = "endereço não encontrado ";
            } else {
                address = positions.get(device_id).getAddress();
            }

            // The text views are looked up inside bottomSheet on every call.
            TextView deviceNome = bottomSheet.findViewById(R.id.device_name);
            deviceNome.setText(devices.get(device_id).getName());

            TextView deviceStatus = bottomSheet.findViewById(R.id.status);
            deviceStatus.setText(status);

            TextView deviceAddress = bottomSheet.findViewById(R.id.address);
            deviceAddress.setText(address);

            TextView deviceLastUpdate = bottomSheet.findViewById(R.id.last_update);
            deviceLastUpdate.setText("Última atualização : " + sdf.format(dataCadastro));

        }

    }




    /**
     * Parses one socket message with Jackson into an Update, in which either list may be absent,
     * and merges devices by id with later entries replacing earlier ones. Each position whose
     * device is known is stored, and its icon marker and optional label marker are created on
     * first sight or moved afterwards. Positions for ids not in devices are dropped, which is why
     * createWebSocket loads the device list before opening the socket. A parse failure throws
     * IOException, which the caller logs.
     */
    private void handleMessage(String text) throws IOException {
        Update update = objectMapper.readValue(text, Update.class);
        if (update != null) {
            if (update.devices != null) {
                for (Device device : update.devices) {
                    devices.put(device.getId(), device);


                }
            }
            if (update.positions != null) {
                for (Position position : update.positions) {

                    // Runs before the new position is stored, so while tracking, the camera
                    // centers on the selected device's previously stored position. A stored
                    // latitude of exactly 0.0 skips the move.
                    if (track && positions.get(device_id).getLatitude() != 0.0) {
                        moveCamera(device_id);




                    }
                    long deviceId = position.getDeviceId();
                    if (devices.containsKey(deviceId)) {
                        positions.put(deviceId, position);
                        // Refreshes the sheet for the selected device on every stored position,
                        // whichever device this position belongs to.
                        updateBottomSheetContent();
                        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                        Marker marker = markers.get(deviceId);
                        Marker markerTittle = null;
                        // The label marker is looked up only while labels are enabled. Otherwise
                        // markerTittle stays null, and every label step below is skipped by the
                        // same flag.
                        if (legendaIcones) {
                            markerTittle = markersTitle.get(deviceId);
                        }

                        // Same age breakdown and speed threshold as updateBottomSheetContent, used
                        // here to choose the marker image.
                        double speed = position.getSpeed() * factor;

                        Date dataAtual = new Date();
                        Date dataCadastro = position.getFixTime();


                        long diffInMillisec = dataAtual.getTime() - dataCadastro.getTime();

                        long days = (int) (diffInMillisec / (1000 * 60 * 60 * 24));
                        long hours = (int) ((diffInMillisec - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
                        long min = (int) (diffInMillisec - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
                        long sec = (int) (diffInMillisec / 1000) % 60;

                        String sdays = Long.toString(days);
                        String shours = Long.toString(hours);
                        String smin = Long.toString(min);
                        String ssec = Long.toString(sec);

                        if (days == 0 && hours != 0)
                            diff = shours + "hr " + smin + "min " + ssec + "sec ";
                        else if (days == 0 && hours == 0)
                            diff = smin + "min " + ssec + "sec ";
                        else
                            diff = sdays + "days " + shours + "hr " + smin + "min " + ssec + "sec ";






                        //Atualiza ícones
                        if (isAdded()) {
                            // The drawable name is "marker_" + category + a suffix. "_static" is
                            // for an online device that is stopped or has a stale fix, "_online"
                            // for a moving one with a fresh fix, and "_offline" for "unknown" or
                            // any other status. For example, category car, online and moving,
                            // resolves marker_car_online. getIdentifier returns 0 when no drawable
                            // has that name.
                            if (Objects.equals(devices.get(deviceId).getStatus(), "online") && speed < 3.0) {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                            } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && (days > 0 || hours > 0 || min >= 1)) {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                            } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && min < 1) {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_online", "drawable", getContext().getPackageName());
                            } else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                            } else {
                                customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                            }
                        }

                        // The resource must be a bitmap drawable, since it is cast to
                        // BitmapDrawable. It is scaled to 90 by 90 px without filtering.
                        BitmapDrawable bitmapdraw = (BitmapDrawable) getContext().getDrawable(customIcon);
                        Bitmap smallMarker = Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), 90, 90, false);


                        // The course becomes the marker rotation; because the marker is flat, the
                        // icon turns with the map and points along the course relative to north.
                        float rotation = (float) position.getCourse();
                        IconGenerator iconFactory = new IconGenerator(getContext());

                        // The label bubble is rotated by 90 degrees and its content by -90
                        // degrees. The label's anchor is read from the generator after these
                        // rotations are set.
                        iconFactory.setRotation(90);
                        iconFactory.setContentRotation(-90);



                            // On a device's first position, the label (if enabled) is added, then
                            // the icon marker, and both are recorded. The camera then refits to
                            // all markers once the map has loaded, so each new device brings every
                            // marker into view.
                            if (marker == null) {
                                if (legendaIcones) {
                                    markerTittle = map.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.fromBitmap(
                                                    iconFactory.makeIcon(devices.get(deviceId).getName())))
                                            .position(latLng)
                                            .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV()));

                                }
                                marker = map.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .flat(true)
                                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                        .rotation(rotation));

                                markers.put(deviceId, marker);
                                if (legendaIcones) {
                                    markersTitle.put(deviceId, markerTittle);
                                }
                                markersList.add(marker);


                                LatLngBounds.Builder builderAtt = new LatLngBounds.Builder();
                                for (Marker marker2 : markersList) {
                                    builderAtt.include(marker2.getPosition());
                                }

                                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builderAtt.build(), padding);
                                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        map.animateCamera(cu);
                                    }
                                });

                            } else {

                                // Runs only while the sheet is showing and this position belongs
                                // to the selected device. It hides the info button for read-only
                                // users, refreshes the sheet and recenters. Sheet states are ints,
                                // and those below STATE_HIDDEN are dragging, settling, expanded
                                // and collapsed.
                                if (behavior.getState() < BottomSheetBehavior.STATE_HIDDEN) {
                                    if (device_id == deviceId) {
                                        // user is set in createWebSocket's service callback, which
                                        // runs before the socket is opened.
                                        if (user.getReadonly()) {
                                            deviceInfoButton.setVisibility(View.INVISIBLE);
                                        } else {
                                            deviceInfoButton.setVisibility(View.VISIBLE);
                                        }

                                        updateBottomSheetContent();
                                        track = true;
                                        MoveCamera(latLng);

                                    }
                                }
                                // The icon marker glides to the new point over about one second,
                                // while the label jumps there at once.
                                animateMarker(map, marker, rotation, latLng, false);
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                                if (legendaIcones) {
                                    markerTittle.setPosition(latLng);
                                }
                                marker.setFlat(true);

                            }

                        // The tags hold the device id that onMarkerClick reads back; they are set
                        // on every update for both markers.
                        marker.setTag(devices.get(deviceId).getId());
                        if (legendaIcones) {
                            markerTittle.setTag(devices.get(deviceId).getId());
                        }

                        // Dismissed on each handled position; the first one closes the loading
                        // dialog.
                        progress.dismiss();

                    }
                }
            }
        }
    }

    /**
     * Moves marker from its current spot to toPosition along a straight line in latitude and
     * longitude over one second, posting a frame every 16 ms. The frames run on a Handler of the
     * calling thread, which must therefore have a Looper. The rotation is set to course on every
     * frame rather than blended. At the end the marker is made visible, or hidden when hideMarker
     * is true.
     */
    public static void animateMarker(final GoogleMap map, final Marker marker, final float course, final LatLng toPosition,
                                     final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        // The start point goes through a round trip to screen coordinates, so it is the marker
        // position snapped to a whole screen pixel.
        final android.graphics.Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is elapsed ms / 1000; the linear interpolator returns its input. For example,
                // 500 ms elapsed gives t 0.5 and a point halfway along.
                float t = interpolator.getInterpolation((float) elapsed / 1000);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                marker.setRotation(course);
                // Frames continue while t is below 1; the first frame with t at or above 1 ends
                // the loop.
                if (t < 1.0) {
                    // Post again 16ms later
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Blends from start to end angle in degrees along the shorter arc. For start 350 and end 10,
     * end - start = -340 and (-340 + 360) % 360 = 20. That is not over 180, so it turns +20
     * clockwise, and at fraction 0.5 the result is 350 + 10 = 360, returned as 0. Start 10 and end
     * 350 give 340, which is over 180, so it turns -20 anticlockwise instead. The final modulo
     * keeps the result between 0 and 360.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    /**
     * Interpolates between two coordinates for a fraction from 0 to 1.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        /**
         * Latitude is blended directly, while longitude takes the short way across the 180
         * meridian. For example, from 170 to -170 the raw delta -340 becomes +20, so fraction 0.5
         * gives 180 instead of 0.
         */
        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }
    /**
     * Animates marker with a ValueAnimator over 1000 ms. Position goes through LinearFixed and
     * rotation through computeRotation, both driven by the same fraction. A null marker does
     * nothing, and an error inside a frame is printed while the animation continues.
     */
    public static void animateMarker2(final LatLng destination, final Marker marker, float course) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(destination.latitude, destination.longitude);
            final float startRotation = marker.getRotation();
            final MapFragment.LatLngInterpolator latLngInterpolator = new MapFragment.LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, course));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Waits for the application's service, then sets user and moves the camera to the user's saved
     * latitude, longitude and zoom. It loads the device list over REST first and only then opens
     * the socket, so handleMessage finds the devices that positions refer to. Any failure, whether
     * of the service, a socket error or the socket closing, dismisses the loading dialog and shows
     * the retry dialog.
     */
    private void createWebSocket() {

        final MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {

                // Read here, before the socket opens, so handleMessage can rely on user being set.
                user = application.getCurrentUser();

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        user.getLatitude(), user.getLongitude()), (float) user.getZoom()));

                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {

                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        // Null entries in the list are skipped.
                        for (Device device : response.body()) {
                            if (device != null) {
                                devices.put(device.getId(), device);
                            }
                        }

                        // Retrofit requires its base URL to end in a slash, so appending
                        // "api/socket" gives the socket path on the same server.
                        Request request = new Request.Builder()
                                .url(retrofit.baseUrl().url().toString() + "api/socket")
                                .build();
                        // Kept in webSocket so logout and onDestroy can cancel it; each reconnect
                        // replaces it with a new socket.
                        webSocket = client.newWebSocket(request, new WebSocketListener() {



                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                                super.onFailure(webSocket, t, response);
                                // OkHttp runs these listener callbacks on a worker thread;
                                // retryDialog posts itself to the main looper.
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }

                                retryDialog();



                            }

                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, final String text) {
                                super.onMessage(webSocket, text);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // The payload is handed to the main thread through handler, since
                                // handleMessage touches the map and the views.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            // handleMessage calls Context.getDrawable(int), which
                                            // exists only from API 21 (LOLLIPOP), so on older
                                            // versions messages are ignored.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                handleMessage(text);
                                            }
                                        } catch (IOException e) {
                                            // A malformed message is logged and dropped; later
                                            // messages are still handled.
                                            Log.e("error", String.valueOf(e));
                                        }

                                    }
                                });


                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);

                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }

                                // A close from either side leads to the same retry dialog as a
                                // failure.
                                retryDialog();

                            }
                        });
                    }

                });


            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                retryDialog();
                // Returns false to the application's callback after showing the retry dialog.
                return false;
            }
        });
    }

    // reattempt to establish the connection if the connection
    // is lost
    private void reconnectWebSocket() {
        // Posted to handler so the rebuild and the loading dialog run on the main thread, even
        // when called from a dialog or a receiver.
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }



    /**
     * Receives the notification token on the local EVENT_TOKEN action and sends it to the server
     * inside the current user's attributes. The token is added to the comma-separated
     * "notificationTokens" attribute only if that exact string is not already one of its parts. So
     * "a,b" plus "c" gives "a,b,c", while "a,b" plus "b" stays "a,b". Without that attribute, the
     * value starts with the token alone.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(KEY_TOKEN);

            User user = ((MainApplication) getActivity().getApplication()).getCurrentUser();
            Map<String, Object> atributes = user.getAttributes();
            if(atributes.containsKey("notificationTokens")){
                if(!Arrays.asList(String.valueOf(atributes.get("notificationTokens")).split(",")).contains(token)){
                    atributes.put("notificationTokens", atributes.get("notificationTokens")+","+token);
                }
            }
            else{
                atributes.put("notificationTokens",token);
            }

            JSONObject obj = new JSONObject();
            // Values go through JSONObject.wrap, which turns maps, collections and arrays into
            // their JSON equivalents. A value whose put fails is printed and left out.
            for (Map.Entry<String, Object> e : atributes.entrySet()) {
                String name = e.getKey();
                if (name == null) {
                    throw new NullPointerException("key == null");
                }
                try {
                    obj.put(name, JSONObject.wrap(e.getValue()));
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                }
            }

            // The whole user record is rebuilt as JSON and sent as a PUT. JSONObject.put with a
            // null value removes the key, so "map" does not appear in the body.
            JSONObject u = new JSONObject();

            try {

                u.put("id", user.getId());
                u.put("name",user.getName());
                u.put("email",user.getEmail());
                u.put("attributes",obj);
                u.put("login",user.getLogin());
                u.put("phone",user.getPhone());
                u.put("readonly",user.getReadonly());
                u.put("administrator",user.getAdministrator());
                u.put("map",null);
                u.put("latitude",user.getLatitude());
                u.put("longitude",user.getLongitude());
                u.put("zoom",user.getZoom());
                u.put("twelveHourFormat",user.getTwelveHourFormat());
                u.put("coordinateFormat",user.getCoordinateFormat());
                u.put("disabled",user.isDisabled());
                u.put("expirationTime",user.getExpirationTime());
                u.put("deviceLimit",user.getDeviceLimit());
                u.put("userLimit",user.getUserLimit());
                u.put("deviceReadonly",user.isDeviceReadonly());
                u.put("token",user.getToken());
                u.put("limitCommands",user.isLimitCommands());
                u.put("poiLayer",user.getPoiLayer());
                u.put("password",user.getPassword());

            } catch (JSONException y) {
                y.printStackTrace();
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String serverUrl = preferences.getString("url", null);
            // The target is the server URL from preferences plus "/api/users/" and the user id. It
            // is authenticated with HTTP Basic using the stored email and password.
            String url = serverUrl+"/api/users/"+user.getId();

            OkHttpClient okHttpClient = new OkHttpClient();

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, u.toString());

            String auth = Credentials.basic(preferences.getString("email", null), preferences.getString("password", null));

            Request request = new Request.Builder().url(url).put(requestBody).header("Authorization", auth).build();
            // The response body is read and discarded. Only a network failure shows a toast,
            // posted to the main thread because OkHttp callbacks run on a worker thread.
            okHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        response.body().string();
                    } catch (IOException e) {
                        System.out.println("Exception caught"+e.getMessage());
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }

    };


    /**
     * Receives app-wide "InternetStatus" broadcasts carrying a "status" extra. "disconnected"
     * replaces any open dialog with the connection-lost dialog; every other status closes the
     * dialog, rebuilds the socket and shows a toast.
     */
    BroadcastReceiver internetStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String status = extras.getString("status");
            Log.e("status", status);

            if(status.equals("disconnected")){
                if (alert != null) {
                    alert.dismiss();

                }
                // Any earlier alert is dismissed first, so at most one connection dialog is on
                // screen.
                builder.setMessage("Conexão com a Internet perdida")
                        .setCancelable(false)
                        .setNegativeButton("Perto", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("Tente novamente", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reconnectWebSocket();
                    }
                });
                alert = builder.create();
                alert.setTitle("Conexão perdida");

                alert.show();
            }
            else{
                if (alert != null) {
                    alert.dismiss();

                }
                reconnectWebSocket();

                Toast.makeText(getContext(), "Internet conectada" ,Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(EVENT_TOKEN);
        // LocalBroadcastManager.sendBroadcast delivers later on the main thread, so receivers of
        // EVENT_LOGIN run only after broadcastReceiver is registered on the next line.
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, filter);
        // Registered with the activity as a regular receiver, not on the local manager.
        getActivity().registerReceiver(internetStatusReceiver, new IntentFilter("InternetStatus"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this list must stay in step with the registrations in onStart.
        broadcastManager.unregisterReceiver(broadcastReceiver);
        getActivity().unregisterReceiver(internetStatusReceiver);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (webSocket != null) {
            // Cancelling the socket stops its listener callbacks once the fragment is gone.
            webSocket.cancel();
        }
    }



    /**
     * Shows the connection-lost dialog from any thread by posting to the main looper, after
     * closing the previous alert and the loading dialog. "Tente novamente" closes the dialog,
     * rebuilds the socket and shows the loading dialog; "Perto" only closes it.
     */
    public void retryDialog() {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                builder.setMessage("Conexão com a Internet perdida")
                        .setCancelable(false)
                        .setNegativeButton("Perto", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("Tente novamente", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refers to the alert field, which at click time holds the dialog built
                        // below unless a newer one has replaced it.
                        alert.dismiss();
                        reconnectWebSocket();
                        progress.show();
                    }
                });
                alert = builder.create();
                alert.setTitle("Conexão perdida");
                alert.show();
            }
        });


    }

    /**
     * Maps the three saved strings onto toggle states. ra_informacao "notificacao_off" unchecks
     * notifications, ra_complemento "mapa_normal" unchecks the map layer, and ra_configuracao
     * "traffic_off" unchecks traffic. Any other value checks the toggle, so these strings must
     * match the ones written by updateMapType and updateNotificacoes.
     */
    private void CarregarConfiguracoes() {
        if (configuracoes.getRa_informacao().equals("notificacao_off")) {
            notification = false;
            btnpopupNotificacoes.setChecked(false);
        }
        else {
            notification = true;
            btnpopupNotificacoes.setChecked(true);
        }


        if(configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);
        }
        else{
            mapLayer.setChecked(true);
        }

        if(configuracoes.getRa_configuracao().equals("traffic_off")) {
            traffic.setChecked(false);
        }
        else{
            traffic.setChecked(true);
        }
    }


    /**
     * Applies the notification toggle. It swaps the icon, stores ra_informacao as "notificacao_on"
     * or "notificacao_off", saves the whole configuration and confirms the state with a toast. It
     * runs on each click and once from onMapReady, where it re-saves the loaded value.
     */
    private void updateNotificacoes() {


        // Returns while map is null; this also covers the call from onCreate, made before the
        // button is bound.
        if (map == null) {
            return;
        }


        if (btnpopupNotificacoes.isChecked()) {

            ImageSpan imagealertaOff = new ImageSpan(getContext(),R.drawable.alertaoff);
            btnpopupNotificacoes.setBackgroundDrawable(imagealertaOff.getDrawable());
            configuracoes.setRa_informacao("notificacao_on");
            notification = true;

            new ConfigRepository(getContext()).Atualizar(configuracoes);
            Toast.makeText(getContext(), getString(R.string.txt_notif_on), Toast.LENGTH_SHORT).show();
        } else {


            ImageSpan imageAlerta = new ImageSpan(getContext(), R.drawable.alerta);
            btnpopupNotificacoes.setBackgroundDrawable(imageAlerta.getDrawable());
            configuracoes.setRa_informacao("notificacao_off");
            notification = false;

            new ConfigRepository(getContext()).Atualizar(configuracoes);

            Toast.makeText(getContext(), getString(R.string.txt_notif_off), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Sets the map type from the saved value: hybrid only for "mapa_hybrid", normal for anything
     * else.
     */
    private void UpdateMapa()
    {
        if(map == null)
            return;
        map.setMapType(configuracoes.getRa_complemento().equals("mapa_hybrid") ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);


    }

    /**
     * Centers on latLng at the current zoom, deferred to the map-loaded callback like the other
     * camera moves here. Any exception while registering it is printed and ignored.
     */
    private void MoveCamera(LatLng latLng)
    {
        try {
            CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(center);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
