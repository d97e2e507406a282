/*
 * Places one object on one layer of one map: mapId and layerId say where, id names the object, and
 * x, y and angle give its placement. The three numbers are Double rather than double, so each
 * stays null until set instead of reading 0.0.
 */
package com.pelrafen.itvclient.model.map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An object placed on a map layer; id is the object's id, e.g. "CAM:1".
 */
@XmlRootElement
public class Point {
    private String mapId;
    private String layerId;
    private String id;
    private Double angle;
    private Double x;
    private Double y;

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getAngle() {
        return angle;
    }

    public void setAngle(Double angle) {
        this.angle = angle;
    }

    public Double getX() {
        return x;
    }

    public void setX(Double x) {
        this.x = x;
    }

    public Double getY() {
        return y;
    }

    public void setY(Double y) {
        this.y = y;
    }
}
