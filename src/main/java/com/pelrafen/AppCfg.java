/*
 * Holds the startup settings of the application: type, id, absolute id, core address and port, the
 * APNS switches and the BayeuxServer. One constructor reads them from servlet init parameters and
 * the servlet context attribute, and the other takes them as arguments. Both end in check(), which
 * fills defaults for missing values and uppercases the absolute id, so the string getters never
 * return null. AppCore reads it in its constructor and again when it handles events.
 */
package com.pelrafen;

import com.pelrafen.itvclient.common.SocketTransport;

import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.cometd.bayeux.server.BayeuxServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppCfg {

	private Logger log = LoggerFactory.getLogger(AppCfg.class);
	private String type;
	private String id;
	/**
	 * When non-empty after check(), AppCore uses it as its id as given instead of building one
	 * from the host name.
	 */
	private String absoluteId;
	private boolean itvClientEnabled;
	private String ip;
	/**
	 * The servlet constructor stores the configured port already reduced by
	 * SocketTransport.SOCKET_PORT_SHIFT, while the argument constructor stores the port as passed
	 * in.
	 */
	private int port;
	private boolean apnsEnabled;
	private boolean apnsDevelopment;

	private BayeuxServer bayeux;

	//======================================================================
	public AppCfg(String id, ServletConfig scfg, ServletContext sctx) {
		this.id = id;
		this.type = scfg.getInitParameter("com.pelrafen.core.type");
		this.ip = scfg.getInitParameter("com.pelrafen.core.ip");
		this.absoluteId = scfg.getInitParameter("com.pelrafen.core.absoluteid");
		// Integer.parseInt throws NumberFormatException if any of these four numeric init
		// parameters is missing or not a number, so all four are required; any non-zero value
		// means enabled.
		this.itvClientEnabled = Integer.parseInt(scfg.getInitParameter("com.pelrafen.core.enabled")) != 0;
		// The shift is applied before check(), so the range test below runs on the shifted value.
		this.port = Integer.parseInt(scfg.getInitParameter("com.pelrafen.core.port")) - SocketTransport.SOCKET_PORT_SHIFT;
		this.apnsEnabled = Integer.parseInt(scfg.getInitParameter("com.pelrafen.apns.enable")) != 0;
		this.apnsDevelopment = Integer.parseInt(scfg.getInitParameter("com.pelrafen.apns.development")) != 0;

		// Null when the context has no BayeuxServer attribute, and check() does not default it.
		this.bayeux= (BayeuxServer)sctx.getAttribute(BayeuxServer.ATTRIBUTE);
		check();
	}
	//======================================================================
	public AppCfg(
			String type, 
			String id, 
			String absoluteId, 
			boolean itvClientEnabled,
			String ip, int port, 
			String toolsPath, 
			String exeName, 
			String exportPath, 
			String exportUrl, 
			int maxConcurrentTasks,
			int freeSpacePercent, 
			int maxVideoDurationMin, 
			int killTaskAfter, 
			int deleteDeletedRecordsAfter,
			boolean apnsEnabled,
			boolean apnsDevelopment,
			BayeuxServer bayeux) {
		
		this.type = type;
		this.id = id;
		this.absoluteId = absoluteId;
		this.itvClientEnabled = itvClientEnabled;
		this.ip = ip;
		this.port = port;
		this.apnsEnabled = apnsEnabled;
		this.apnsDevelopment = apnsDevelopment;

		this.bayeux= bayeux;

		check();
	}
	//======================================================================
	private void check() {

		if (type == null) {
			type = "WEB2";
		}
		if (id == null) {
			id = "";
		}
		if (absoluteId == null) {
			absoluteId = "";
		}
		// Uppercased with the English locale so the result does not depend on the default locale,
		// e.g. "node1" becomes "NODE1".
		absoluteId = absoluteId.toUpperCase(Locale.ENGLISH);

		if (ip == null) {
			ip = "127.0.0.1";
		}
		// A port of 0 or less, or above 65535, including a non-positive result of the shift, is
		// replaced by 22212.
		if (port <= 0 || port > 65535) {
			port = 22212;
		}
		log.debug("Application config after adjustment: " + toString());

	}
	//======================================================================
	public boolean isItvClientEnabled() {
		return itvClientEnabled;
	}
	//======================================================================
	public String getType() {
		return type;
	}
	//======================================================================
	public String getId() {
		return id;
	}
	//======================================================================
	public int getPort() {
		return port;
	}
	//======================================================================
	public String getIp() {
		return ip;
	}
	//======================================================================
	public BayeuxServer getBayeux() {
		return bayeux;
	}
	//======================================================================
	public String getAbsoluteId() {
		return absoluteId;
	}
	//======================================================================
	public boolean isApnsEnabled() {
		return apnsEnabled;
	}
	//======================================================================
	public boolean isApnsDevelopment() {
		return apnsDevelopment;
	}
	//======================================================================
	public void setApnsDevelopment(boolean apnsDevelopment) {
		this.apnsDevelopment = apnsDevelopment;
	}
	//======================================================================
	@Override
	public String toString() {

		// Used by check() to log the adjusted values in one line.
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		sb.append("type : ").append(type).append(", ");
		sb.append("id : ").append(id).append(", ");
		sb.append("absoluteId : ").append(absoluteId).append(", ");
		sb.append("itvClientEnabled : ").append(itvClientEnabled).append(", ");
		sb.append("ip : ").append(ip).append(", ");
		sb.append("port : ").append(port).append(", ");
		sb.append("apnsEnabled : ").append(apnsEnabled).append(", ");
		sb.append("apnsDevelopment : ").append(apnsDevelopment).append(" }");
		return sb.toString();
	}

}
