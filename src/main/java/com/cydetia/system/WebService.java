/*
 * Declares the HTTP calls the app makes to the tracking server, for Retrofit to implement. There
 * is a form-encoded login that returns the user, lists of devices and latest positions, a command
 * sent as a JSON body, and a summary report for one device over a from–to range. Each method
 * returns a Call that the caller must run.
 */
package com.cydetia.system;

import com.cydetia.system.Model.Device;
import com.cydetia.system.Model.Position;
import com.cydetia.system.Model.User;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The tracking server's REST calls, relative to the server URL.
 */
public interface WebService {

    @FormUrlEncoded
    @POST("api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @GET("api/devices")
    Call<List<Device>> getDevices();

    @GET("api/positions")
    Call<List<Position>> getPositions();

    /**
     * The map is serialised as the JSON body, and the tests read its deviceId and type keys.
     */
    @POST("api/commands/send")
    Call<Void> sendCommand(@Body Map<String, Object> command);

    @GET("api/reports/summary")
    Call<List<Map<String, Object>>> getSummary(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);
}
