/*
 * Plain bean for one registry record, built and read by JAXB through its no-argument default
 * constructor, getters and setters. Every field is a free-text string that stays null until its
 * setter is called.
 */
package com.pelrafen.extdb.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A record of the registry kept beside the configuration.
 */
@XmlRootElement
public class Registry {

    private String id;
    private String driverName;
    private String model;
    private String color;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
