/*
 * Models a streaming server object of the STREAMING_SERVER_ID class from Factory; buildId turns a
 * bare object id into a full one of that class. Unlike Camera, its constructor passes no region
 * id. Besides the base object fields it keeps two strings that are stored here without parsing.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "STREAMING_SERVER")
public class StreamingServer extends BaseObject {
	// The RTSP port and the cameras it streams, as the core sends them.
	private String port;
	private String cams;

	public StreamingServer() { }

	public StreamingServer(String id, String name) {
		super(Factory.getInstance().getObjectClass(ObjectClass.STREAMING_SERVER_ID), id, name);
	}

	public static String buildId(String objectId) {
		return BaseObject.buildId(
			Factory.getInstance().getObjectClass(ObjectClass.STREAMING_SERVER_ID),
			objectId);
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getCams() {
		return cams;
	}

	public void setCams(String cams) {
		this.cams = cams;
	}
}
