package com.pelrafen.metadata.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The metadata of one object class as the .ddi files describe it. Events, reacts, states and
 * icons are kept by id in the order they were read; a repeated id replaces the earlier one.
 */
public class ObjectClass {

	private String type;

	private String name;

	private String groupName;

	private Map<String, Event> events = new LinkedHashMap<String, Event>();

	private Map<String, Action> reactions = new LinkedHashMap<String, Action>();

	private Map<String, State> states = new LinkedHashMap<String, State>();

	private Map<String, Icon> icons = new LinkedHashMap<String, Icon>();

	private List<Transition> transitions = new ArrayList<Transition>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void add(Event event) {
		events.put(event.getId(), event);
	}

	public void add(Action action) {
		reactions.put(action.getId(), action);
	}

	public void add(State state) {
		states.put(state.getId(), state);
	}

	public void add(Icon icon) {
		icons.put(icon.getId(), icon);
	}

	public void add(Transition transition) {
		transitions.add(transition);
	}

	/**
	 * Returns null when the class has no react with this id.
	 */
	public Action getReaction(String id) {
		return reactions.get(id);
	}

	public Collection<Action> getReactions() {
		return reactions.values();
	}

	/**
	 * Returns null when the class has no event with this id.
	 */
	public Event getEvent(String id) {
		return events.get(id);
	}

	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.toString();
	}
}
