/*
 * Keeps one logged-in Retrofit service for the whole app. getServiceAsync hands it out at once
 * when it exists. Otherwise it queues the caller, and only the first queued caller starts a login.
 * When that login answers, every queued callback gets either onServiceReady or onFailure and the
 * queue is emptied. removeService forgets the session.
 */
package com.cydetia.system;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cydetia.system.Model.User;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Logs in to the server saved in the preferences ("url", "email", "password") and hands the
 * session's client to everyone who waits for it. Answers the map's EVENT_LOGIN with this install's
 * push token.
 */
public class MainApplication extends Application {

    /**
     * Implemented by callers of getServiceAsync; each callback gets exactly one of the two calls.
     */
    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        // Returns true when the failure was handled; otherwise a message is shown.
        boolean onFailure();
    }

    /**
     * client, retrofit and service are set together only after an accepted login. A non-null
     * service is what marks the session as ready.
     */
    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * Callers waiting for a login; a non-empty list means a login is already running.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getServiceAsync(new GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        Intent token = new Intent(MapFragment.EVENT_TOKEN);
                        token.putExtra(MapFragment.KEY_TOKEN, FirebaseInstanceId.getInstance(MainApplication.this).getToken());
                        LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(token);
                    }

                    @Override
                    public boolean onFailure() {
                        // true, so a failed login here shows no message.
                        return true;
                    }
                });
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    public User getCurrentUser() {
        return user;
    }

    /**
     * Pending callbacks are kept, so a login already running still answers them.
     */
    public void removeService() {
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }

    public void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        callbacks.add(callback);
        if (callbacks.size() > 1) {
            return; // a login is already on its way
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Cookies from every response are kept in memory and sent with each later request of this
        // client, which carries the session that addSession sets.
        final OkHttpClient newClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            private final List<Cookie> cookies = new ArrayList<>();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                cookies.addAll(list);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return cookies;
            }
        }).build();
        final Retrofit newRetrofit;
        try {
            // Retrofit's baseUrl throws IllegalArgumentException for an invalid URL, which fails
            // every waiter. The "/" is appended because Retrofit requires base URLs to end with
            // one.
            newRetrofit = new Retrofit.Builder()
                    .client(newClient)
                    .baseUrl(preferences.getString("url", "") + "/")
                    .addConverterFactory(JacksonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        // Posts Retrofit callbacks to the main thread, so the login response, the
                        // callbacks list and the calls below all run there.
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .build();
        } catch (IllegalArgumentException e) {
            failAll();
            return;
        }
        final WebService newService = newRetrofit.create(WebService.class);
        newService.addSession(preferences.getString("email", null), preferences.getString("password", null)).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (!response.isSuccessful()) {
                    failAll();
                    return;
                }
                user = response.body();
                Date expiration = user.getExpirationTime();
                // A null expiration never expires. A disabled or expired user drops the waiting
                // callbacks without calling them and replaces the task with Aviso_Activity. The
                // service stays null, so the next request logs in again.
                if (user.isDisabled() || (expiration != null && expiration.before(new Date()))) {
                    callbacks.clear();
                    startActivity(new Intent(MainApplication.this, Aviso_Activity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    return;
                }
                client = newClient;
                retrofit = newRetrofit;
                service = newService;
                // Copied and cleared before notifying, so a callback that calls getServiceAsync is
                // served directly instead of changing the list being walked.
                List<GetServiceCallback> ready = new ArrayList<>(callbacks);
                callbacks.clear();
                for (GetServiceCallback waiting : ready) {
                    waiting.onServiceReady(client, retrofit, service);
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                failAll();
            }
        });
    }

    private void failAll() {
        // Copied and cleared first, so a callback that asks again from onFailure starts a fresh
        // login. Each callback that returns false shows its own toast.
        List<GetServiceCallback> failed = new ArrayList<>(callbacks);
        callbacks.clear();
        for (GetServiceCallback waiting : failed) {
            if (!waiting.onFailure()) {
                Toast.makeText(this, R.string.login_recusado, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
