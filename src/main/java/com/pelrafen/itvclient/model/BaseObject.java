/*
 * Holds one displayed object: its identity, built from an object class id and an external id, plus
 * region, display, zone and monitor labels, a geographic position, a setup message and the current
 * state. The constructors that take an ObjectClass derive the id through buildId and seed the
 * state from that class's default state. JAXB maps the object and the subclasses listed on the
 * class, and Jackson serializes it through its getters, dropping null and empty values, which is
 * also how toString renders it.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.common.Msg;
import com.pelrafen.itvclient.model.base.ObjectClass;
import com.pelrafen.itvclient.model.base.Region;
import com.pelrafen.itvclient.model.base.State;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Класс, описывающий отображаемый на мониторе объект конкретного типа 
 * (например, камера, цепочка, макрос и пр.)
 */
@XmlRootElement
@XmlSeeAlso({Camera.class, Ray.class, Rele.class, State.class, Region.class, OrionProS2KSP1Relay.class, 
	OrionProS2kKDLZone.class, OrionProPult.class, OrionProPart.class, OrionProS2kKDL.class, OrionProS2kKDLReader.class,
	OrionProUo4s.class, OrionProUo4sRelay.class, OrionProUo4sZone.class, Macro.class, OrionProSignal20.class,
	OrionProSignal20Relay.class, OrionProSignal20Zone.class, ObjectComputer.class, ObjectCustom.class, StreamingServer.class})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class BaseObject {
    
	@SuppressWarnings("unused")
	private String type;
	private String id;
	private String extId;
	private String name;
	private String regionId;
	private String regionName;
                private String regionDescription;
                private String displayId;
                private String displayName;
                private String zoneId;
                private String zoneName;
                private String monitorId;
                private String monitorName;
                // Boxed Doubles let an unknown position stay null, so Jackson's NON_EMPTY setting
                // leaves it out of the JSON instead of writing zero.
                private Double latitide;
                private Double longitude;
                private Double geo_h;
                private Double geo_angle;
	private Msg setup;
        private ObjectClass objectClass;
        
        // Volatile makes a State stored by setState on one thread visible to readers on other
        // threads without locking; it does not make a read-then-replace sequence atomic.
        private volatile State state; //Строго объект класса State!
    
	// Leaves objectClass, id and state null, so getType throws a NullPointerException until
	// objectClass is set by another route; regionName starts empty, which NON_EMPTY omits from
	// JSON.
	public BaseObject(){
		this.type = "";
		this.regionName = "";
	}                
	
        // objectClass must be non-null because its default state is read first; for class id "CAM"
        // and extId "5" the id becomes "CAM:5".
        public BaseObject(ObjectClass objectClass, String extId, String name, String regionId){
		this.objectClass = objectClass;                
                this.state = objectClass.getDefaultState();
                
		this.extId = extId;
		this.id = buildId(this.objectClass, this.extId);
		this.name = name;     
		this.regionId = regionId;
	}

        // Same derivation as the four-argument constructor, but regionId stays null and so is left
        // out of serialized output.
        public BaseObject(ObjectClass objectClass, String extId, String name){
		this.objectClass = objectClass;                
                this.state = objectClass.getDefaultState();
                
		this.extId = extId;
		this.id = buildId(this.objectClass, this.extId);
		this.name = name;     		
	}        
        
        // Plain concatenation: a null part appears as the text "null", for example buildId(null,
        // "7") gives "null:7".
        public static String buildId(String ocId, String extId){
            return  ocId + ":" + extId;
        }
        
        public static String buildId(ObjectClass oc, String extId){
            return buildId(oc.getId(), extId);
	}
	
	// The reported type always comes from objectClass rather than the type field, so it follows
	// the object's class.
	public String getType(){
		return objectClass.getId();
	}
	
        //Тип определяется классом объекта и не изменяется через сеттер.
	public void setType(String type){
	}
        
	public String getId(){
		return id;
	}

	public String getName(){
		return name;
	}        
        
        // Kept out of XML output; the setup message is only reachable through this accessor pair.
        @XmlTransient
	public Msg getSetup(){
		return setup;
	}

	public void setSetup(Msg setup){
		this.setup = setup;
	}
        
        @XmlTransient
        public ObjectClass getObjectClass(){
            return objectClass;
        }

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}
        
        public String getExtId() {
		return extId;
	}

	// Changing extId does not rebuild id, so after this call id may no longer equal
	// buildId(objectClass, extId) unless setId is also called.
	public void setExtId(String extId) {
		this.extId = extId;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Overrides the derived id directly, with no check that it keeps the class:extId form.
	public void setId(String id) {
		this.id = id;
	}

	public String getRegionId(){
		return regionId;
	}

	public void setRegionId(String regionId){
		this.regionId = regionId;
	}

	public String getRegionName(){
		return regionName;
	}
	
	public void setRegionName(String regionName){
		this.regionName = regionName;
	}

    public void setRegionDescription(String regionDescription) {
        this.regionDescription = regionDescription;
    }

    public String getRegionDescription() {
        return regionDescription;
    }

    public String getMonitorId() {
        return monitorId;
    }
    
    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public String getMonitorName() {
        return monitorName;
    }  

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setGeo_angle(Double geo_angle) {
        this.geo_angle = geo_angle;
    }

    public Double getGeo_angle() {
        return geo_angle;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitide() {
        return latitide;
    }

    public void setLatitide(Double latitide) {
        this.latitide = latitide;
    }

    public void setGeo_h(Double geo_h) {
        this.geo_h = geo_h;
    }

    public Double getGeo_h() {
        return geo_h;
    }
    
    // A new ObjectMapper is built on each call, so frequent logging pays that setup cost every
    // time; if serialization fails, the stack trace is printed and Object's default class-and-hash
    // text is returned instead.
    @Override
    public String toString(){        
        ObjectMapper mapper = new ObjectMapper();
        
        try {
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return super.toString();
    }    
}
