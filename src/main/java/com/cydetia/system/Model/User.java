/*
 * Read-only holder that Jackson fills from the session call's response, skipping unknown
 * properties. MainApplication keeps it as the current user, and of its fields reads only disabled
 * and expirationTime before accepting the login.
 */
package com.cydetia.system.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user as the server's session call returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private long id;
    private String name;
    private String email;
    private String login;
    private String phone;
    private boolean readonly;
    private boolean administrator;
    private double latitude;
    private double longitude;
    private int zoom;
    private boolean twelveHourFormat;
    private String coordinateFormat;
    /**
     * When true, MainApplication sends the user to Aviso_Activity instead of handing out the
     * session.
     */
    private boolean disabled;
    /**
     * Null when the server sends none; MainApplication treats null as never expiring.
     */
    private Date expirationTime;
    private int deviceLimit;
    private int userLimit;
    private boolean deviceReadonly;
    private String token;
    private boolean limitCommands;
    private String poiLayer;
    private String password;
    /**
     * Starts as an empty map, so getAttributes returns a map even when the response omits
     * attributes.
     */
    private Map<String, Object> attributes = new HashMap<>();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    public boolean getReadonly() {
        return readonly;
    }

    public boolean getAdministrator() {
        return administrator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public String getToken() {
        return token;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
