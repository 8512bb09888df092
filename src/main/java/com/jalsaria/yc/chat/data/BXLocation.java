/*
 * A location as decoded by field name. ChatMessage turns the two doubles into text when it builds
 * a message.
 */
package com.jalsaria.yc.chat.data;

/**
 * A place sent in a location message.
 */
public class BXLocation {

    private double latitude;
    private double longitude;
    private String address;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }
}
