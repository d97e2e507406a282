/*
 * Turns entries of a MetadataStorage into the client model: object class reactions become Action
 * objects with a prepared React, and object class events are looked up by id. The storage is
 * loaded once in the constructor, and each lookup first resolves the object class by its id.
 */
package com.pelrafen;

import com.pelrafen.itvclient.common.React;
import com.pelrafen.itvclient.model.base.Action;
import com.pelrafen.metadata.model.Event;
import com.pelrafen.metadata.model.ObjectClass;
import com.pelrafen.metadata.utils.MetadataStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is wrapper for {@link MetadataStorage} 
 * 
 */

public class Wrapper {
	private MetadataStorage metadataStorage;

	public Wrapper(String root) {
		// Loading happens here, so lookups work as soon as the wrapper is built; AppCore passes
		// null as the root.
		metadataStorage = new MetadataStorage(root);
		metadataStorage.load();
	}

	public String getCodePage() {
		return metadataStorage.getCodePage();
	}

	/**
	 * Returns null when the object class or its action is unknown. The Action's React carries the class type and
	 * the reaction id.
	 */
	public Action getAction(String objectClassId, String actionId) {
		ObjectClass _oc = metadataStorage.getObjectClass(objectClassId);
		if (_oc == null) {
			return null;
		}
		com.pelrafen.metadata.model.Action _a = _oc.getReaction(actionId);
		if (_a == null) {
			return null;
		}
		return new Action(_a.getId(), _a.getDescription(), new React(_oc.getType(), "", _a.getId()));

	}

	/**
	 * Delegates by the model class's id, so both overloads give the same result for the same id.
	 */
	public Action getAction(com.pelrafen.itvclient.model.base.ObjectClass oc, String actionId) {
		return getAction(oc.getId(), actionId);
	}

	public List<Action> getActions(com.pelrafen.itvclient.model.base.ObjectClass oc) {
		return getActions(oc.getId());
	}

	public List<Action> getActions(String objectClassId) {

		// Always returns a list: an unknown class gives an empty one, otherwise one Action per
		// reaction in the order getReactions yields them.
		List<Action> list = new ArrayList<Action>();

		ObjectClass _oc = metadataStorage.getObjectClass(objectClassId);
		if (_oc == null)
			return list;

		for (com.pelrafen.metadata.model.Action _a : _oc.getReactions()) {
			list.add(new Action(_a.getId(), _a.getDescription(), new React(_oc.getType(), "", _a.getId())));
		}

		return list;

	}

	public Event getEvent(String objectClassId, String eventId) {
		// Null when the class is unknown, otherwise whatever that class returns for the event id.
		ObjectClass _oc = metadataStorage.getObjectClass(objectClassId);
		if (_oc == null)
			return null;

		return _oc.getEvent(eventId);

	}

}
