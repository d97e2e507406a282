/*
 * Bean for one push subscription row, read through SubscriptionMapper. ApnsMessangerThreadPool
 * caches these by deviceId, matches username against a message's recipients, and on renewal drops
 * the other devices of the same non-empty username; each push raises msgIndex by one, writes it
 * back and sends it as the badge.
 */
package com.pelrafen.itvclient.model;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A device's subscription to push notifications. msgIndex counts the notifications sent to it.
 */
@XmlRootElement
public class Subscription {
	private String deviceId;
	private String userparam;
	private String servername;
	private Date fromDate;
	private int msgIndex;
	private String username;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUserparam() {
		return userparam;
	}

	public void setUserparam(String userparam) {
		this.userparam = userparam;
	}

	public String getServername() {
		return servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public int getMsgIndex() {
		return msgIndex;
	}

	public void setMsgIndex(int msgIndex) {
		this.msgIndex = msgIndex;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
