/*
 * Carries one push notification to ApnsMessangerBase.put. ApnsMessangerThreadPool.send reads only
 * the alert, used as the body, eventId and objectId, sent as custom fields, and usernames, matched
 * against each subscription's username ignoring case; description, state, object name and date are
 * not read there.
 */
package com.pelrafen.framework.apns;

import java.util.Date;
import java.util.Set;

/**
 * A push notification about a core event. With no usernames it goes to every subscribed device.
 */
public class ApnsMessage {

	private String eventDescription;
	private String eventId;
	private String alert;
	private String state;
	private String objectName;
	private String objectId;
	private Date date;
	/**
	 * Null reaches every subscribed device; an empty set matches no username, so no device gets
	 * the message.
	 */
	private Set<String> usernames;

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Set<String> getUsernames() {
		return usernames;
	}

	public void setUsernames(Set<String> usernames) {
		this.usernames = usernames;
	}
}
