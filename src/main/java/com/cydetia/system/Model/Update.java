package com.cydetia.system.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One WebSocket message from the server: devices and/or positions that changed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {
    public List<Device> devices;
    public List<Position> positions;
}
