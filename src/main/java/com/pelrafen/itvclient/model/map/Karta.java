/*
 * Holds one map's id, name and layers, and hands out only the layers the current user may view.
 * The map id is pushed into layers both by addLayer and by setId, so each layer holds the map's
 * current id whichever call comes first.
 */
package com.pelrafen.itvclient.model.map;

import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.Rights;
import com.pelrafen.itvclient.model.User;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.shiro.SecurityUtils;
import org.codehaus.jackson.map.ObjectMapper;

@XmlRootElement
public class Karta
{
    private String id;
    private String name;
    private List<Layer> layers;

    public Karta()
    {
        layers = new ArrayList<Layer>();
    }

    @XmlElementWrapper(name = "layers")
    @XmlElement(name = "layer")
    public List<Layer> getLayers()
    {
        // With no users configured there is no rights check, and a copy of every layer is
        // returned.
        if (AppCore.getInstance().getConfiguration().getUsers().isEmpty())
        {
            return new ArrayList<Layer>(layers);
        }
        // A login not found in the configuration leaves rights null, so no layer passes below and
        // the list is empty.
        String login = (String) SecurityUtils.getSubject().getPrincipal();
        User user = AppCore.getInstance().getConfiguration().getUser(login);
        Rights rights = user != null ? user.getRights() : null;
        ArrayList<Layer> result = new ArrayList<Layer>();
        for (Layer layer : layers)
        {
            if (rights != null && rights.hasPermissions("MAPLAYER", layer.getId(), Rights.VIEW))
            {
                result.add(layer);
            }
        }

        return result;
    }

    public void addLayer(Layer layer)
    {
        layers.add(layer);
        layer.setMapId(id);
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
        for (Layer l : layers)
        {
            l.setMapId(id);
        }

    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // Serializes through the getters, so the JSON holds only the layers the current user can
        // see; on failure it falls back to Object.toString.
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            return mapper.writeValueAsString(this);
        } catch (Exception e)
        {
            e.printStackTrace();
            return super.toString();
        }
    }
}
