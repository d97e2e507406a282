/*
 * Models a class of objects that owns a set of named states and picks which state a message should
 * move an object into. addState links each state back to this class and keys it by its id, so a
 * later state with the same id replaces the earlier one. getNextState tests every state's
 * condition against the message and keeps the one with the highest importance. Only the
 * two-argument constructor creates the state map; after the no-argument constructor, states stays
 * null.
 */
package com.pelrafen.itvclient.model.base;

import com.pelrafen.itvclient.common.Msg;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

@XmlRootElement
public class ObjectClass {
	
    public static String SLAVE = "SLAVE";
	
	// Class IDs
	public static String CAMERA_ID = "CAM";
	public static String RAY_ID = "GRAY";
	public static String RELE_ID = "GRELE";
	public static String STREAMING_SERVER_ID = "STREAMING_SERVER";
    public static String MACRO = "MACRO";
    public static String CUSTOM_OBJECT = "CUSTOM";
    
    public static String ORION_PRO_RELAY_S2000_SP1_ID = "ORION_PRO_RELAY_S2000_SP1";
    public static String ORION_PRO_PULT = "ORION_PRO_PULT";
    public static String ORION_PRO_PART = "ORION_PRO_PART";
    public static String ORION_PRO_S2000_KDL = "ORION_PRO_S2000_KDL";
    public static String ORION_PRO_READER_S2000_KDL = "ORION_PRO_READER_S2000_KDL";
    public static String ORION_PRO_ZONE_S2000_KDL = "ORION_PRO_ZONE_S2000_KDL";
    public static String ORION_PRO_UO_4S = "ORION_PRO_UO_4S";
    public static String ORION_PRO_RELAY_UO_4S = "ORION_PRO_RELAY_UO_4S";
    public static String ORION_PRO_ZONE_UO_4S = "ORION_PRO_ZONE_UO_4S";
    public static String ORION_PRO_SIGNAL_20 = "ORION_PRO_SIGNAL_20";
    public static String ORION_PRO_RELAY_SIGNAL_20 = "ORION_PRO_RELAY_SIGNAL_20";
    public static String ORION_PRO_ZONE_SIGNAL_20 = "ORION_PRO_ZONE_SIGNAL_20";
    
    public static String RIGHTS_ID = "RIGHTS";
    public static String USER_ID = "USERS";

	
	private String id;
	
	@JsonIgnore
	protected Map<String,State> states;
	
	protected State defaultState;


	public ObjectClass() {
	}
	
	/**
	 * Creates an empty HashMap, so states can be added right away.
	 */
	public ObjectClass(String id, State defaultState) {
		this.id = id;
		this.defaultState = defaultState;
		states = new HashMap<String, State>();
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}	
	
	public State getDefaultState() {
		return defaultState;
	}
	
	@XmlTransient
	public Map<String,State> getStates() {
		return states;
	}
	
	/**
	 * Returns null for an id that was never added.
	 */
	public State getState(String stateId) {
		return states.get(stateId);
	}
	
	
	/**
	 * The state's id must already be set, since it becomes the map key.
	 */
	public void addState(State state) {
		state.setObjectClass(this);
		states.put(state.getId(), state);
	}

	// Picks the most important state whose condition matches the message
	public State getNextState(Msg msg) {
		// Stays null when no condition matches the message, and that null is returned.
		State next = null;
		for (State state : states.values()) {
			if (state.getCondition().isTrue(msg)) {
				if (next == null) {
					next = state;
				} else {
					// A strict comparison, so on equal importance (3 and 3) the state reached
					// first in HashMap order is kept.
					if (next.getImportance() < state.getImportance()) {
						next = state;
					}
				}
			}
		}
		return next;
	}
	
	
}
