/*
 * Jackson maps a server position into this read-only object and skips unknown properties. A field
 * missing from the response keeps its Java default.
 */
package com.cydetia.system.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A device's reported place. Speed is in knots.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {
    /**
     * Matches Device.getId; the device list joins positions to devices by this value.
     */
    private long deviceId;
    private double latitude;
    private double longitude;
    private double speed;
    private double course;
    private Date fixTime;
    private String address;

    public long getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public String getAddress() {
        return address;
    }
}
