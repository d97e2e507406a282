package com.pelrafen.itvclient.model;

/**
 * A web and video server that the SETUP lists. The host is the id of the slave it runs on; its ip
 * becomes known when that slave connects.
 */
public class VideoServer {
	private String id;
	private String name;
	private String host;
	private int port;
	private volatile String ip;

	public VideoServer(String id, String name, String host, int port) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.port = port;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Null until the slave that hosts it has connected.
	 */
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		return "VideoServer {" +
				"id : " + id + ", " +
				"name : " + name + ", " +
				"host : " + host + ", " +
				"ip : " + ip + ", " +
				"port : " + port + '}';
	}
}
