/*
 * Carries an Events row between the database and clients: which object, by type and id, did which
 * action, when the pass started and stopped, each with the end of its window, and the fuzzy and
 * failed flags. The three-argument constructor stamps the start with the current time, and the
 * copy constructor takes over every field of another model.
 */
package com.pelrafen.counter.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the Events table: a pass through an area, when it started and stopped (each known
 * within a window that ends at the *End date), and whether the pass was fuzzy or failed.
 */
@XmlRootElement
public class EventModel {

	private int id;
	private String objType;
	private String objId;
	private String action;
	private Date dateStart;
	private Date dateStartEnd;
	private Date dateStop;
	private Date dateStopEnd;
	private boolean fuzzy;
	private boolean failed;

	public EventModel() {
	}

	/** A pass that starts now. */
	public EventModel(String objType, String objId, String action) {
		this.objType = objType;
		this.objId = objId;
		this.action = action;
		// Only the start is set; both stops and both window ends stay null and the flags false
		// until setters fill them.
		this.dateStart = new Date();
	}

	public EventModel(EventModel e) {
		// The Date fields are copied as references, so changing one Date object in place shows in
		// both models.
		this.id = e.id;
		this.objType = e.objType;
		this.objId = e.objId;
		this.action = e.action;
		this.dateStart = e.dateStart;
		this.dateStartEnd = e.dateStartEnd;
		this.dateStop = e.dateStop;
		this.dateStopEnd = e.dateStopEnd;
		this.fuzzy = e.fuzzy;
		this.failed = e.failed;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Date getDateStart() {
		return dateStart;
	}

	public void setDateStart(Date dateStart) {
		this.dateStart = dateStart;
	}

	public Date getDateStartEnd() {
		return dateStartEnd;
	}

	public void setDateStartEnd(Date dateStartEnd) {
		this.dateStartEnd = dateStartEnd;
	}

	public Date getDateStop() {
		return dateStop;
	}

	public void setDateStop(Date dateStop) {
		this.dateStop = dateStop;
	}

	public Date getDateStopEnd() {
		return dateStopEnd;
	}

	public void setDateStopEnd(Date dateStopEnd) {
		this.dateStopEnd = dateStopEnd;
	}

	public boolean isFuzzy() {
		return fuzzy;
	}

	public void setFuzzy(boolean fuzzy) {
		this.fuzzy = fuzzy;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	@Override
	public String toString() {
		// The window ends dateStartEnd and dateStopEnd are left out of this text.
		return "EventModel {" + " id : " + id + ", " + " objType : " + objType + ", " + " objId : " + objId + ", "
				+ " action : " + action + ", " + " dateStart : " + dateStart + ", " + " dateStop : " + dateStop + ", "
				+ " fuzzy : " + fuzzy + ", " + " failed : " + failed + '}';
	}
}
