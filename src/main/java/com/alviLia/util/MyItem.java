/*
 * An immutable value holder for one map point. The clustering library reads it only through
 * getPosition, and the other getters supply the display fields. Date, time, speed, voltage, event,
 * fuel and mileage are kept as strings exactly as given; direction is a double.
 */
package com.alviLia.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One track history point on the map. index is its position in trackhistory's point arrays.
 */
public class MyItem implements ClusterItem {

    private final LatLng position;
    private final int index;
    private final double lat, lng, direction;
    private final String date, time, speed, voltage, event, fuel, mileage;

    /**
     * The constructor does not check that lat and lng agree with position; each is stored as
     * passed.
     */
    public MyItem(LatLng position, int index, double lat, double lng, String date, String time, String speed,
                  String voltage, String event, double direction, String fuel, String mileage) {
        this.position = position;
        this.index = index;
        this.lat = lat;
        this.lng = lng;
        this.date = date;
        this.time = time;
        this.speed = speed;
        this.voltage = voltage;
        this.event = event;
        this.direction = direction;
        this.fuel = fuel;
        this.mileage = mileage;
    }

    /**
     * Required by ClusterItem. The clusterer places this item and groups it with others by this
     * value alone.
     */
    @Override
    public LatLng getPosition() {
        return position;
    }

    public int getIndex() {
        return index;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getSpeed() {
        return speed;
    }

    public String getVoltage() {
        return voltage;
    }

    public String getEvent() {
        return event;
    }

    public double getDirection() {
        return direction;
    }

    public String getFuel() {
        return fuel;
    }

    public String getMileage() {
        return mileage;
    }
}
