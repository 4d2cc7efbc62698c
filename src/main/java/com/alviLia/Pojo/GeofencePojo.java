/*
 * Plain holder for one geofence with no logic; every setter stores its value as given.
 */
package com.alviLia.Pojo;

/**
 * One geofence of the account: its centre (inner), a point on its edge (outer), its radius and notes.
 */
public class GeofencePojo {

    /**
     * A primitive int, so an unset id reads 0.
     */
    private int id;
    /**
     * The coordinates and radius are boxed Doubles, so they stay null until set and unboxing an
     * unset one throws NullPointerException.
     */
    private Double latInner;
    private Double lngInner;
    private Double latOuter;
    private Double lngOuter;
    /**
     * No unit is fixed here; the holder stores whatever number it is given.
     */
    private Double radius;
    private String notes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Double getLatInner() {
        return latInner;
    }

    public void setLatInner(Double latInner) {
        this.latInner = latInner;
    }

    public Double getLngInner() {
        return lngInner;
    }

    public void setLngInner(Double lngInner) {
        this.lngInner = lngInner;
    }

    public Double getLatOuter() {
        return latOuter;
    }

    public void setLatOuter(Double latOuter) {
        this.latOuter = latOuter;
    }

    public Double getLngOuter() {
        return lngOuter;
    }

    public void setLngOuter(Double lngOuter) {
        this.lngOuter = lngOuter;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
