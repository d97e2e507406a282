/*
 * Connects the web application to a core server over a socket channel and relays traffic both
 * ways. The constructor builds the APNS sender, the Bayeux message dispatcher and the metadata
 * wrapper, derives the node id, and sets up a Slave channel whose callbacks reach this class
 * through an AsyncReceiver. Incoming React messages maintain the Configuration (SETUP, ADD_RIGHTS,
 * ADD_OBJECTS, DELETE) and trigger push notifications, and every received object is then forwarded
 * to the registered listeners. Configuration change callbacks become dispatcher Messages, while
 * doAction, doGlobalAction and send push commands back to the core. One shared instance is created
 * by initInstance and read with getInstance.
 */
package com.pelrafen;

import com.pelrafen.archive.Utils;
import com.pelrafen.framework.Message;
import com.pelrafen.framework.MessageDispatcher;
import com.pelrafen.framework.apns.ApnsMessage;
import com.pelrafen.framework.apns.ApnsMessangerBase;
import com.pelrafen.framework.apns.ApnsMessangerThreadPool;
import com.pelrafen.itvclient.common.AsyncReceiver;
import com.pelrafen.itvclient.common.CObject;
import com.pelrafen.itvclient.common.Event;
import com.pelrafen.itvclient.common.Msg;
import com.pelrafen.itvclient.common.React;
import com.pelrafen.itvclient.common.Receiver;
import com.pelrafen.itvclient.common.ReceiverBase;
import com.pelrafen.itvclient.common.Slave;
import com.pelrafen.itvclient.common.SocketTransport;
import com.pelrafen.itvclient.common.VideoFrame;
import com.pelrafen.itvclient.model.BaseObject;
import com.pelrafen.itvclient.model.Configuration;
import com.pelrafen.itvclient.model.ConfigurationChangesListener;
import com.pelrafen.itvclient.model.VideoServer;
import com.pelrafen.itvclient.model.base.Action;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application Core
 * 
 */

public class AppCore implements Receiver, ConfigurationChangesListener {

	private Logger log = LoggerFactory.getLogger(AppCore.class);

	private String type;
	private String id;

	private VideoFrame vfm = new VideoFrame();
	private Slave coreCanal;
	private AsyncReceiver asyncReceiver;
	/**
	 * Null until the first SETUP or DELETE react arrives; OnReact and isPasswordEnabled check for
	 * that before using it.
	 */
	private Configuration cfg;
	private Wrapper metadataStorage;
	/**
	 * Copy-on-write set: the delivery loops iterate over a snapshot, so listeners can be added or
	 * removed while delivery runs, and adding the same listener twice keeps one entry.
	 */
	private Set<ReceiverBase> listeners;
	private MessageDispatcher dispatcher;
	private ApnsMessangerBase apnsMessanger;
	private AppCfg appCfg;
	private static AppCore _instance = null;

	protected AppCore(final AppCfg applicationConfig) {

		// This changes the default locale of the whole JVM, not only of this class.
		Locale.setDefault(Locale.ENGLISH);

		this.appCfg=applicationConfig;
		
		String _id = "";
		this.type = appCfg.getType();

		metadataStorage = new Wrapper(null);
		listeners = new CopyOnWriteArraySet<ReceiverBase>();
		dispatcher = new MessageDispatcher(appCfg.getBayeux());
		// The messenger is always created, so getApnsMessanger never returns null, but start() is
		// called only when APNS is enabled.
		apnsMessanger = new ApnsMessangerThreadPool(appCfg.isApnsDevelopment());
		
		if (appCfg.isApnsEnabled()) {
			apnsMessanger.start();
		}

		// Without an absolute id the id is the uppercased host name plus the configured id, e.g.
		// host "srv1" with id "cam" gives "SRV1.CAM", and an empty id gives "SRV1".
		if(appCfg.getAbsoluteId().isEmpty()){
			_id = appCfg.getId();
			try {
				_id = InetAddress.getLocalHost().getHostName().toUpperCase(Locale.ENGLISH) + ("".equals(_id) ? "" : "."+_id);
			}
			catch (UnknownHostException uhe) {
				// If the host name cannot be resolved, _id keeps the plain configured id.
				uhe.printStackTrace();
			}
			id = _id;
		}
		else{
			id = appCfg.getAbsoluteId();
		}
			
		log.info("Starting application " +  id + " on " + appCfg.getIp() + ":" + appCfg.getPort() + " ...");

		// The AsyncReceiver wraps this object as the Slave's receiver, so channel callbacks reach
		// this class through it.
		asyncReceiver = new AsyncReceiver(this);
		coreCanal = new Slave(id);
		coreCanal.setReceiver(asyncReceiver);
		coreCanal.setTransport(new SocketTransport(coreCanal, appCfg.getIp(), appCfg.getPort()));
		// The transport is always set, but connect() is only called when the core client is
		// enabled.
		if (appCfg.isItvClientEnabled()) {
			coreCanal.connect();
		}
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}
	
	public AppCfg getAppCfg(){
		return appCfg;
	}

	public MessageDispatcher getDispatcher() {
		return dispatcher;
	}

	public Configuration getConfiguration() {
		return cfg;
	}

	public ApnsMessangerBase getApnsMessanger() {
		return apnsMessanger;
	}

	public boolean isPasswordEnabled() {
		// Passwords count as enabled only once a configuration exists and lists at least one user.
		return cfg != null && !cfg.getUsers().isEmpty();
	}
	// ================================================================================================================================
	// *************************************************************************************
	@Override
	public CObject getReusableObject(String name) {

		if (name != null) {
			try {
				// "VideoFrame" returns the shared vfm field. Any other name is loaded by
				// reflection from com.pelrafen.itvclient.common and needs a public no-argument
				// constructor.
				return "VideoFrame".equals(name) ? vfm : (CObject) Class.forName("com.pelrafen.itvclient.common." + name).newInstance();
			}
			catch (Exception e) {
				// Any failure to load or cast the class ends in a null return, the same as a null
				// name.
				log.warn("Error instantiating class " + name, e);
			}
		}
		log.warn("Class name is null. EOF?");
		return null;
	}

	// *************************************************************************************

	@Override
	public void onReceive(CObject obj) {

		// Events are only logged and Reacts may update the configuration; either way, and for any
		// other type, the object then goes to every listener.
		if (obj instanceof Event) {
			OnEvent((Event) obj);
		}
		else if (obj instanceof React) {
			OnReact((React) obj);
		}

		for (ReceiverBase l : listeners) {
			l.onReceive(obj);
		}

	}

	// *************************************************************************************

	@Override
	public void onDisconnect(String slaveId) {
		log.info("Disconected");
		for (ReceiverBase l : listeners) {
			l.onDisconnect(slaveId);
		}

	}

	// *************************************************************************************

	@Override
	public void onConnect(String slaveId) {
		log.info("Conected");
		for (ReceiverBase l : listeners) {
			l.onConnect(slaveId);
		}

	}

	// ***************************************************************************************

	void OnReact(React react) {
		log.info("S->C " + react.toString());
		// Reacts whose source type differs from this application's type skip all handling here but
		// still reach the listeners in onReceive.
		if (type.equals(react.getSourceType())) {
			if ("SETUP".equals(react.getAction())) {
				String token = react.getParam("token");
				// SETUP rebuilds the configuration unless its token equals the current one: a
				// repeated SETUP with token "t1" while cfg holds "t1" is ignored, and a SETUP
				// without a token always rebuilds.
				if ((cfg == null) || (token == null) || !token.equals(cfg.getToken())) {
					cfg = new Configuration(react, this);
				}
				return;
			}
			if ("ADD_RIGHTS".equals(react.getAction())) {
				String token = react.getParam("token");
				// ADD_RIGHTS and ADD_OBJECTS need an existing configuration and apply when the
				// token is missing or matches; a different token drops the update.
				if ((cfg != null) && ((token == null) || token.equals(cfg.getToken()))) {
					cfg.addRights(react);
				}
				return;
			}
			if ("ADD_OBJECTS".equals(react.getAction())) {
				String token = react.getParam("token");
				if ((cfg != null) && ((token == null) || token.equals(cfg.getToken()))) {
					cfg.addObjects(react);
				}
				return;
			}
			if ("DELETE".equals(react.getAction())) {
				// DELETE rebuilds the configuration unconditionally, with no token check.
				cfg = new Configuration(react, this);
				return;
			}

			if (cfg == null) {
				log.warn("Event came before SETUP. Skip it: " + react.toString());
			}
			else {

				// This branch does not return, so a NEW_EVENT react also reaches cfg.OnEvent after
				// the push message is queued.
				if ("NEW_EVENT".equals(react.getAction())) {
					if (appCfg.isApnsEnabled()) {
						com.pelrafen.metadata.model.Event eventMeta = metadataStorage.getEvent(react.getParam("objtype"), react.getParam("objaction"));

						ApnsMessage apnsMsg = new ApnsMessage();
						String objId = BaseObject.buildId(react.getParam("objtype"), react.getParam("objid"));
						StringBuilder alert = new StringBuilder();

						apnsMsg.setEventDescription(react.getParam("description"));
						apnsMsg.setEventId(react.getParam("id"));

						// The alert prefers the metadata description for objtype and objaction and
						// falls back to the raw objaction, e.g. objaction "ALARM" with no metadata
						// entry gives the alert "ALARM".
						if (eventMeta != null && !StringUtils.isEmpty(eventMeta.getDescription())) {
							alert.append(eventMeta.getDescription());
						}
						else {
							alert.append(react.getParam("objaction"));
						}

						apnsMsg.setAlert(alert.toString());
						apnsMsg.setState(react.getParam("objaction"));
						apnsMsg.setObjectName(react.getParam("objname"));
						apnsMsg.setObjectId(objId);

						try {
							apnsMsg.setDate(Utils.INTL_ddMMyy_HHmmss.parse(react.getParam("time")));
						}
						catch (ParseException pe) {
							log.warn("Parse error: " + react.getParam("time"), pe);
							// An unparsable time falls back to the current time, so the
							// notification is still queued.
							apnsMsg.setDate(new Date());
						}

						String logins = react.getParam("logins");
						// Comma-separated logins become a set, so "a,b,a" targets users a and b;
						// with no logins the usernames are left unset.
						if (!StringUtils.isEmpty(logins)) {
							apnsMsg.setUsernames(new HashSet<String>(Arrays.asList(StringUtils.split(logins, ","))));
						}

						apnsMessanger.put(apnsMsg);
					}
				}
				else if ("SLAVE_CONNECTED".equals(react.getAction())) {
					for (Map.Entry<String, VideoServer> e : cfg.getVideoservers().entrySet()) {
						if (react.getParam("slave_id").equals(e.getValue().getHost())) {
							String ip = react.getParam("SOCKET");
							if (ip.isEmpty()) {
								e.getValue().setIp("127.0.0.1");
							}
							else {
								e.getValue().setIp(ip);
							}
							log.info("Assigned ip to videoserver. " + e.getValue().toString());
						}
					}
					return;
				}

				// All other actions are handed to the configuration.
				cfg.OnEvent(react);

			}
		}

	}

	// ***************************************************************************************

  void OnEvent(Event event) {
  	log.info("C->S " + event.toString());  
  }
	// ***************************************************************************************

	public void disconnect() {
		coreCanal.disconnect(true);
	}

	// **********************************************************************************

	public void addListener(ReceiverBase listener) {
		listeners.add(listener);
	}

	// **********************************************************************************

	public void removeListener(ReceiverBase listener) {
		listeners.remove(listener);
	}

	@Override
	public void onObjectStateChanged(BaseObject bo) {
		// State changes and updates carry the object's new state id, while deletions and creations
		// carry only the object id.
		Message m = new Message();
		m.setObjectId(bo.getId());
		m.setAction(Message.STATE);
		m.setState(bo.getState().getId());
		dispatcher.put(m);
	}

	@Override
	public void onObjectChanged(BaseObject boOld, BaseObject boNew) {
		Message m = new Message();
		m.setObjectId(boNew.getId());
		m.setAction(Message.UPDATE);
		m.setState(boNew.getState().getId());
		dispatcher.put(m);
	}

	@Override
	public void onObjectDeleted(BaseObject bo) {
		Message m = new Message();
		m.setObjectId(bo.getId());
		m.setAction(Message.DELETE);
		dispatcher.put(m);
	}

	@Override
	public void onObjectCreated(BaseObject bo) {
		Message m = new Message();
		m.setObjectId(bo.getId());
		m.setAction(Message.CREATE);
		dispatcher.put(m);

	}

	// ****************************************************************************

	public boolean doAction(BaseObject object, Action action) {
		// Returns false without sending for a null object or action; otherwise the result is
		// whatever send returns.
		if (object == null) {
			log.warn("Object is null. Skip doAction");
			return false;
		}
		if (action == null) {
			log.warn("Action is null. Skip doAction");
			return false;
		}

		React react = action.getReact(object);
		log.info("W->S->C " + react);

		// The action's react for this object is wrapped as a core event before it is sent.
		return send(Event.getCoreEvent(react));

	}

	public boolean doGlobalAction(Action action) {

		if (action == null) {
			log.warn("Action is null. Skip doAction");
			return false;
		}

		// A global action builds its react without a target object.
		React react = action.getReact();
		log.info("W->S->C " + react);

		return send(Event.getCoreEvent(react));

	}
	// ****************************************************************************
	public boolean send(Msg msg) {
		log.info("S<-W " + msg);
		// Synchronized on this so concurrent callers do not interleave their writes on the single
		// core channel.
		synchronized (this) {
			return coreCanal.sendMsg(msg);
		}
	}

	public Wrapper getMetadataStorage() {
		return metadataStorage;
	}

	public void shutdown() {
		// Sets the exit flag on the receiver, APNS and dispatcher workers; the core channel is
		// closed separately by disconnect().
		asyncReceiver.setExit(true);
		apnsMessanger.setExit(true);
		dispatcher.setExit(true);
	}
	
	
	public static AppCore getInstance(){
		return _instance;	
	}
	
	public static AppCore initInstance(AppCfg cfg){
		// Only the first call creates the instance, and later calls return it and ignore their
		// argument; getInstance returns null until then.
		if(_instance == null){
			_instance = new AppCore(cfg);
		}
		
		return _instance;	
	}
}
