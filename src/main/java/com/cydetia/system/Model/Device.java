package com.cydetia.system.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A tracked device. speed, fixTime, address and imageId are not sent with the device: the device
 * list fills them from the device's latest position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {
    private long id;
    private String name;
    private String uniqueId;
    private String status;
    private String category;
    private String phone;
    private String model;
    private double speed;
    private Date fixTime;
    private String address;
    private int imageId;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getStatus() {
        return status;
    }

    // Marker drawables are named by category; a device without one uses "default".
    public String getCategory() {
        return category == null ? "default" : category;
    }

    public String getPhone() {
        return phone;
    }

    public String getModel() {
        return model;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
