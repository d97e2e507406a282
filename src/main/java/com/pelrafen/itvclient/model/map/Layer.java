/*
 * Describes one layer of a map: its size, background image bytes, zoom limits and the points
 * placed on it. The layer keeps each point's map and layer ids in step with its own. addPoint
 * stamps them on a new point, and setId and setMapId re-stamp every point already held. A point
 * added before the layer has ids therefore gets nulls, which are corrected once the ids are set.
 * getZoom checks a requested zoom against the configured range and falls back to the default.
 * toString renders the layer as JSON without the background bytes.
 */
package com.pelrafen.itvclient.model.map;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

@XmlRootElement
public class Layer {

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    public static final long BACKGROUND_MAX_SIZE = 4 * 1024 * 1024;

    private String id;

    private String mapId;

    private String name;

    private Integer width;

    private Integer height;

    private byte[] background;

    private Double zoomMin;

    private Double zoomMax;

    private Double zoomDef;

    private Double zoomStep;

    private List<Point> points;


    /**
     * The list is created here so addPoint and the id setters work on a new layer.
     */
    public Layer() {
        points = new ArrayList<Point>();
    }

    @XmlElementWrapper(name = "points")
    @XmlElement(name = "point")
    public List<Point> getPoints() {
        return points;
    }

    public void addPoint(Point point) {
        points.add(point);
        point.setMapId(mapId);
        point.setLayerId(id);
    }


    // Falls back to the default zoom when the requested one is missing or out of range
    public Double getZoom(Double zoom) {
        // With zoomMin 0.5 and zoomMax 4, a request of 5 returns zoomDef and 2 is kept. If either
        // bound is null, zoomDef is always returned. zoomDef itself is not range-checked and may
        // be null.
        if ((zoom == null) || (zoomMin == null) || (zoomMax == null) || (zoom < zoomMin) || (zoom > zoomMax)) {
            zoom = zoomDef;
        }
        return zoom;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        // Keeps every existing point pointing at this layer's new id.
        for (Point p : points) {
            p.setLayerId(id);
        }
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
        for (Point p : points) {
            p.setMapId(mapId);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Hidden from both XML and JSON, so the image bytes are never embedded in the serialized layer
     * or in toString.
     */
    @XmlTransient
    @JsonIgnore
    public byte[] getBackground() {
        return background;
    }

    public void setBackground(byte[] background) {
        this.background = background;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Double getZoomMin() {
        return zoomMin;
    }

    public void setZoomMin(Double zoomMin) {
        this.zoomMin = zoomMin;
    }

    public Double getZoomMax() {
        return zoomMax;
    }

    public void setZoomMax(Double zoomMax) {
        this.zoomMax = zoomMax;
    }

    public Double getZoomDef() {
        return zoomDef;
    }

    public void setZoomDef(Double zoomDef) {
        this.zoomDef = zoomDef;
    }

    public Double getZoomStep() {
        return zoomStep;
    }

    public void setZoomStep(Double zoomStep) {
        this.zoomStep = zoomStep;
    }

    @Override
    public String toString() {
        // A new mapper is built on every call.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when serialization throws; it then gives Object's default class@hash text.
        return super.toString();
    }
}
