/*
 * Keeps an in-memory model of one server configuration, built from indexed Msg parameters of the
 * form "PREFIX.field.i" plus a "PREFIX.field.count". The constructor reads the identity fields,
 * video servers and maps. addRights then fills users and rights, and addObjects fills objects,
 * actions and permissions. OnEvent applies later create, update, delete and state messages, and
 * reports them to the ConfigurationChangesListener. Permission lines in addObjects only reach
 * Rights already stored by addRights, so rights messages must arrive first. All collections are
 * concurrent maps, and the getters hand out the live maps.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.common.Msg;
import com.pelrafen.itvclient.common.React;
import com.pelrafen.itvclient.model.base.Action;
import com.pelrafen.itvclient.model.base.State;
import com.pelrafen.itvclient.model.map.Karta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration
{
	private Logger log = LoggerFactory.getLogger(Configuration.class);

	private String id;
	private String product;
	private String version;
	private String token;
	/**
	 * Keyed by each object's getId(). It holds cameras, rays, relays, servers and the Orion
	 * devices, plus one Macro mirror for each MACRO entry.
	 */
	private ConcurrentMap<String, BaseObject> objects;
	ConcurrentMap<String, User> users;
	ConcurrentMap<String, Rights> rights;
	/**
	 * Keyed by Action id. The macro messages in OnEvent change only this map, never the Macro
	 * mirrors in objects.
	 */
	ConcurrentMap<String, Action> actions;
	/**
	 * The first server read by the constructor, or null when "HTTP.id.count" is zero. It is what
	 * getVideoserver returns.
	 */
	private volatile VideoServer videoServer;
	ConcurrentMap<String, VideoServer> videoservers;
	private ConcurrentMap<String, Karta> maps;
	boolean disabled;
	private String mediaType;

	private ConfigurationChangesListener listener;

	public String getVersion()
	{
		return version;
	}

	public String getProduct()
	{
		return product;
	}

	public String getToken()
	{
		return token;
	}

	/**
	 * returns valid media type for html page including utf-8 charset.
	 * */
	public String getMediaType()
	{
		// For example, a media_type of "text/html" gives "text/html;charset=UTF-8".
		return mediaType+";charset=UTF-8";
	}

	public Configuration(Msg msg, ConfigurationChangesListener listener)
	{
		this.id = msg.getSourceId();
		this.product = msg.getParam("product");
		this.version = msg.getParam("version");
		this.token = msg.getParam("token");
		this.mediaType = msg.getParam("media_type");
		this.objects = new ConcurrentHashMap<>();
		this.users = new ConcurrentHashMap<>();
		this.rights = new ConcurrentHashMap<>();
		this.actions = new ConcurrentHashMap<>();
		this.videoservers = new ConcurrentHashMap<>();
		this.maps = new ConcurrentHashMap<>(); 
		this.listener = listener;
		// The flag is true when the "disable" parameter is set to a non-zero value.
		this.disabled = (msg.getParamInt("disable") != 0);

		// The count tells how many indexed entries to read. For example, a count of 2 reads
		// HTTP.id.0, HTTP.name.0 and so on, then the same fields with suffix 1.
		int webserverCount = msg.getParamInt("HTTP.id.count");
		if (webserverCount == 0)
		{
			log.warn("No webservers has been created. Video and archive service will be unavailable.");
			videoServer = null;
		}
		else
		{
			
			for (int i = 0; i < webserverCount; i++)
			{
				VideoServer vs = new VideoServer(msg.getParam("HTTP.id." + i), msg.getParam("HTTP.name." + i),
												 msg.getParam("HTTP.slave_id." + i),
												 msg.getParamInt("HTTP.web_port." + i));
				videoservers.put(vs.getId(), vs);
				// Only index 0 becomes the default server. Every entry still goes into
				// videoservers, where a repeated id overwrites the earlier one.
				if (i == 0)
				{
					videoServer = vs;
				}
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + vs);
				}
			}
		}
		// Parses the "data" parameter and replaces any maps held so far.
		loadMaps(msg.getParam("data"));
	}

	/**
	 * Builds one Rights from the "id" parameter, registers it and notifies the listener. It then
	 * binds every valid PERSON entry to that same Rights object.
	 */
	public void addRights(Msg msg)
	{
		Rights r = new Rights(msg.getParam("id"), "", "");
		rights.put(r.getId(), r);
		listener.onObjectCreated(r);
		if (log.isDebugEnabled())
		{
			log.debug("Added: " + r);
		}
		int personCount = msg.getParamInt("PERSON.login.count");
		if (personCount > 0)
		{
			int defaultPersonIndex = -1;
			if(msg.isParamExist("PERSON.default.index"))
				defaultPersonIndex = msg.getParamInt("PERSON.default.index");
			

			for (int i = 0; i < personCount; i++)
			{
				String sPasswod = msg.getParam("PERSON.pwd." + i);
                String sLogin = msg.getParam("PERSON.login." + i);
                boolean bUseWindowsAuth = false;
				// A non-empty Windows login takes the place of the plain login and switches to
				// Windows authentication, so the password is no longer required.
				if(!msg.getParam("PERSON.win." + i).isEmpty())
				{
					sLogin =  msg.getParam("PERSON.win." + i);
					bUseWindowsAuth = true;
				}
				
				// For example, login "op" with an empty password and no Windows login is skipped
				// with a warning, while a Windows login is accepted even with an empty password.
				if (!sLogin.isEmpty() && (!sPasswod.isEmpty() || bUseWindowsAuth))
				{
					// charAt(0) cannot fail here: outside Windows authentication the check above
					// has already made sure the password is non-empty. A password that lacks the
					// leading '#' is still added, only with a warning.
					if(!bUseWindowsAuth && sPasswod.charAt(0) != '#')
						log.warn("Old passwords format. Please update your database");

					User user = new User(msg.getParam("PERSON.id." + i), sLogin, sPasswod, r, bUseWindowsAuth);
					log.debug("Add user "+sLogin);
					// Keyed by PERSON.id, so a repeated id replaces the earlier user.
					users.put(user.getId(), user);
					listener.onObjectCreated(user);

					log.debug("Added: " + user);
				}
				else
				{
					log.warn("User with empty username and password rights.");
				}

			}
		}
	}

	/**
	 * Walks the OBJECT entries and builds the model class that matches each type string, then
	 * stores it and notifies the listener. Types that match no branch are skipped without a
	 * message.
	 */
	public void addObjects(Msg msg)
	{
		int countItems = msg.getParamInt("OBJECT.id.count");
		for (int i = 0; i < countItems; i++)
		{
			String objType = msg.getParam("OBJECT.type." + i);
			String objId = msg.getParam("OBJECT.id." + i);
			String objName = msg.getParam("OBJECT.name." + i);
			String objRegion = msg.getParam("OBJECT.region_id." + i);

			// This is a break, not a skip: the first entry missing its type or id ends the loop,
			// and later entries are never read.
			if (StringUtils.isEmpty(objType) || StringUtils.isEmpty(objId))
			{
				break;
			}
			if (objType.equals("CAM"))
			{
				Camera cam = new Camera(objId, objName, objRegion);
				cam.setSlaveId(msg.getParam("OBJECT.slave_id." + i));
				cam.setGateId(msg.getParam("OBJECT.gate_slave_id." + i));
				cam.setDecompressorId(msg.getParam("OBJECT.decompressor." + i));
				cam.setTelemetryId(msg.getParam("OBJECT.telemetry_id." + i));

				String ids = msg.getParam("OBJECT.mic_id." + i);
				// The prefix is added only to a non-empty id, so "5" becomes "MIC:5" and an empty
				// value stays "".
				cam.setMicId(StringUtils.isEmpty(ids) ? "" : "MIC:" + ids);

				ids = msg.getParam("OBJECT.speaker_id." + i);
				cam.setSpeakerId(StringUtils.isEmpty(ids) ? "" : "SPEAKER:" + ids);
				
				cam.setPresets(Camera.parsePresets(msg.getParam("OBJECT.telemetry_presets." + i)));

				cam.setAdditionalInfo(msg.getParam("OBJECT.additional_info." + i));

				objects.put(cam.getId(), cam);
				listener.onObjectCreated(cam);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + cam);
				}
			}
			else if (objType.equals("GRAY"))
			{
				Ray object = new Ray(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("GRELE"))
			{
				Rele object = new Rele(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("STREAMING_SERVER"))
			{
				StreamingServer object = new StreamingServer(objId, objName);
				object.setPort(msg.getParam("OBJECT.rtsp_port." + i));
				object.setCams(msg.getParam("OBJECT.rtsp_cams." + i));
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("SLAVE"))
			{
				ObjectComputer object = new ObjectComputer(objId, objName);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("CUSTOM_OBJECT"))
			{
				ObjectCustom object = new ObjectCustom(objId, objName);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_RELAY_S2000_SP1"))
			{
				OrionProS2KSP1Relay object = new OrionProS2KSP1Relay(objId, objName ,objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_PULT"))
			{
				OrionProPult object = new OrionProPult(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_PART"))
			{
				OrionProPart object = new OrionProPart(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_S2000_KDL"))
			{
				OrionProS2kKDL object = new OrionProS2kKDL(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_ZONE_S2000_KDL"))
			{
				OrionProS2kKDLZone object = new OrionProS2kKDLZone(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_READER_S2000_KDL"))
			{
				OrionProS2kKDLReader object = new OrionProS2kKDLReader(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_UO_4S"))
			{
				OrionProUo4s object = new OrionProUo4s(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_ZONE_UO_4S"))
			{
				OrionProUo4sZone object = new OrionProUo4sZone(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_RELAY_UO_4S"))
			{
				OrionProUo4sRelay object = new OrionProUo4sRelay(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_SIGNAL_20"))
			{
				OrionProSignal20 object = new OrionProSignal20(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_RELAY_SIGNAL_20"))
			{
				OrionProSignal20Relay object = new OrionProSignal20Relay(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("ORION_PRO_ZONE_SIGNAL_20"))
			{
				OrionProSignal20Zone object = new OrionProSignal20Zone(objId, objName, objRegion);
				objects.put(object.getId(), object);
				listener.onObjectCreated(object);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
			else if (objType.equals("MACRO"))
			{
				// A MACRO entry goes into actions as an Action with a fresh React, and any
				// non-zero MACRO.hidden value marks it hidden. A Macro built from the same id and
				// description goes into objects. No listener call is made for macros.
				Action object = new Action(objId, objName, (msg.getParamInt("MACRO.hidden." + i) != 0), new React());
				actions.put(object.getId(), object);
				Macro macro = new Macro(object.getId(), object.getDescription());
				objects.put(macro.getId(), macro);
				if (log.isDebugEnabled())
				{
					log.debug("Added: " + object);
				}
			}
		}

		// Applies permission strings to Rights stored under "RIGHTS:" plus the id. Unknown ids are
		// skipped, while an empty id or value ends the loop.
		int countRights = msg.getParamInt("RIGHTS.id.count");
		for (int i = 0; i < countRights; i++)
		{
			String id = msg.getParam("RIGHTS.id."+i);
			String val = msg.getParam("RIGHTS.value."+i);
			if(StringUtils.isEmpty(id) || StringUtils.isEmpty(val)){break;}

			Rights r = rights.get("RIGHTS:"+id);
			if(r!=null)	{
				log.debug("RIGHTS SetPermissions"+val);
				r.SetPermissions(val);
				}
		}

	}

	/**
	 * Dispatches on msg.getAction(). It returns true for a null message and for every handled
	 * action, even when the target object is absent, and false for any other action.
	 */
	public    boolean OnEvent(Msg msg)
	{
		if (msg == null)
		{
			return true;
		}

		if ("UPDATE_CAM".equals(msg.getAction()))
		{
			// Builds a new Camera instead of changing the old one, so the listener receives both
			// instances. Slave and gate ids come from the old camera, while name, region,
			// telemetry and decompressor come from the message.
			Camera cam = (Camera) objects.get(Camera.buildId(msg.getParam("id")));
			if (cam != null)
			{
				Camera cam2 = new Camera(cam.getExtId(), msg.getParam("objname"), msg.getParam("region_id"));
				cam2.setTelemetryId(msg.getParam("telemetry_id"));
				cam2.setSlaveId(cam.getSlaveId());
				cam2.setGateId(cam.getGateId());
				cam2.setDecompressorId(msg.getParam("decompressor"));
				// replace only writes when the key is still present, so a camera removed in the
				// meantime is not put back.
				objects.replace(cam2.getId(), cam2);
				listener.onObjectChanged(cam, cam2);
				if (log.isDebugEnabled())
				{
					log.debug("Updated: " + cam2);
				}
			}
			return true;
		}
		else if ("DELETE_CAM".equals(msg.getAction()))
		{
			Camera cam = (Camera) objects.remove(Camera.buildId(msg.getParam("id")));
			if (cam != null)
			{
				listener.onObjectDeleted(cam);
				if (log.isDebugEnabled())
				{
					log.debug("Deleted: " + cam);
				}
			}
			return true;
		}
		else if ("CREATE_CAM".equals(msg.getAction()))
		{
			// Only logs when the camera already exists. This branch never adds a camera.
			Camera cam = (Camera) objects.get(Camera.buildId(msg.getParam("id")));
			if (cam != null)
			{
				log.warn("Created cam but already existed " + cam);
			}
			return true;
		}
		else if ("DELETE_GRELE".equals(msg.getAction()))
		{
			Rele object = (Rele) objects.remove(Rele.buildId(msg.getParam("id")));
			if (object != null)
			{
				listener.onObjectDeleted(object);
				log.debug("Deleted: " + object);
			}
			return true;
		}
		else if ("CREATE_GRELE".equals(msg.getAction()))
		{
			// Creates the relay, or replaces an existing one. The three-argument replace succeeds
			// only while the stored entry is still the instance read above, yet the listener is
			// notified either way.
			Rele object = (Rele) objects.get(Rele.buildId(msg.getParam("id")));
			Rele object2 = new Rele(msg.getParam("id"), msg.getParam("name") ,msg.getParam("region_id"));
			if (object != null)
			{
				objects.replace(object.getId(), object, object2);
				listener.onObjectChanged(object, object2);
			}
			else
			{
				// putIfAbsent keeps an entry that another thread added after the get above.
				objects.putIfAbsent(object2.getId(), object2);
				listener.onObjectCreated(object2);
			}
			log.debug("Created: " + object2);
			return true;
		}
		else if ("DELETE_STREAMING_SERVER".equals(msg.getAction()))
		{
			StreamingServer object = (StreamingServer) objects.remove(StreamingServer.buildId(msg.getParam("id")));
			if (object != null)
			{
				listener.onObjectDeleted(object);
				log.debug("Deleted: " + object);
			}
			return true;
		}
		else if ("CREATE_STREAMING_SERVER".equals(msg.getAction()))
		{
			StreamingServer object = (StreamingServer) objects.get(StreamingServer.buildId(msg.getParam("id")));
			// Follows the same create-or-replace pattern as CREATE_GRELE, with a two-argument
			// constructor.
			StreamingServer object2 = new StreamingServer(msg.getParam("id"), msg.getParam("name"));
			if (object != null)
			{
				objects.replace(object.getId(), object, object2);
				listener.onObjectChanged(object, object2);
			}
			else
			{
				objects.putIfAbsent(object2.getId(), object2);
				listener.onObjectCreated(object2);
			}
			log.debug("Created: " + object2);
			return true;
		}
		else if ("DELETE_GRAY".equals(msg.getAction()))
		{
			Ray object = (Ray) objects.remove(Ray.buildId(msg.getParam("id")));
			if (object != null)
			{
				listener.onObjectDeleted(object);
				log.debug("Deleted: " + object);
			}
			return true;
		}
		else if ("CREATE_GRAY".equals(msg.getAction()))
		{
			Ray object = (Ray) objects.get(Ray.buildId(msg.getParam("id")));
			Ray object2 = new Ray(msg.getParam("id"), msg.getParam("name") ,msg.getParam("region_id"));
			if (object != null)
			{
				objects.replace(object.getId(), object, object2);
				listener.onObjectChanged(object, object2);
			}
			else
			{
				objects.putIfAbsent(object2.getId(), object2);
				listener.onObjectCreated(object2);
			}
			log.debug("Created: " + object2);
			return true;
		}
		else if ("UPDATE_MACRO".equals(msg.getAction()))
		{
			Action object = actions.get(msg.getParam("id"));
			if (object != null)
			{
				// Keeps the old action's React and takes only the name and the hidden flag from
				// the message.
				Action object2 = new Action(object.getId(), msg.getParam("name"), (msg.getParamInt("hidden") != 0), object.getReact());
				actions.replace(object2.getId(), object2);
				log.debug("Updated: " + object2);
			}
			return true;
		}
		else if ("DELETE_MACRO".equals(msg.getAction()))
		{
			// Removes the entry from actions only. No listener is called.
			Action object = actions.remove(msg.getParam("id"));
			if (object != null)
			{
				log.debug("Deleted: " + object);
			}
			return true;
		}
		else if ("CREATE_MACRO".equals(msg.getAction()))
		{
			Action object = actions.get(msg.getParam("id"));
			// A recreated macro always starts with a fresh React.
			Action object2 = new Action(msg.getParam("id"), msg.getParam("name"), (msg.getParamInt("hidden") != 0), new React());
			if (object != null)
			{
				actions.replace(object.getId(), object, object2);
			}
			else
			{
				actions.putIfAbsent(object2.getId(), object2);
			}
			log.debug("Created: " + object2);
			return true;
		}
		else if ("OBJECT_STATE".equals(msg.getAction()) || ("DELETE".equals(msg.getAction())))
		{
			// OBJECT_STATE and DELETE share one path: the object's class chooses the next state
			// from the message.
			BaseObject bo = objects.get(BaseObject.buildId(msg.getParam("obj_type"), msg.getParam("obj_id")));
			if (bo != null)
			{
				State oldState = bo.getState();
				State newState = bo.getObjectClass().getNextState(msg);
				if (newState == null)
				{
					// No state rule matches: the object keeps its state
					return true;
				}

				// The new state's full-state text is set before the equality check.
				newState.setFullState(msg.getParam("image_state_str"));

				// When the states differ, the new state is stored and the listener is told. When
				// they are equal, only the stored state's full-state text is refreshed, and the
				// listener is not called.
				if (!oldState.equals(newState))
				{
					log.info("State " + bo.getId() + " changed from " + oldState.getId() + " to " + newState.getId());
					bo.setState(newState);
					listener.onObjectStateChanged(bo);
				}
				else
				{
					oldState.setFullState(msg.getParam("image_state_str"));
				}
			}
			return true;
		}
		else if ("CONVERTED_MAP".equals(msg.getAction()))
		{
			 
			loadMaps(msg.getParam("data"));
			return true;
		}
		
		return false;
	}

	private void loadMaps(String fileName)
	{
		// The map is cleared before it is refilled. When the parsed maps repeat an id, the last
		// one wins.
		Collection<Karta> kartas = ItvUtils.parseMap(fileName);
		maps.clear();
		for (Karta k : kartas)
		{
			maps.put(k.getId(), k);
		}
	}

	public BaseObject getObject(String objectId)
	{
		return objects.get(objectId);
	}

	/**
	 * Returns the live map, not a copy, so changes made here and by the caller are seen by both.
	 */
	public ConcurrentMap<String, BaseObject> getObjects()
	{
		return objects;
	}

	public ConcurrentMap<String, Rights> getRights()
	{
		return rights;
	}

	public ConcurrentMap<String, User> getUsers()
	{
		return users;
	}

	public ConcurrentMap<String, VideoServer> getVideoservers()
	{
		return videoservers;
	}

	public VideoServer getVideoserver()
	{
		return videoServer;
	}

	/**
	 * Scans every user and compares the login to getName() without regard to case. A null login
	 * gives null, and with several matches the first one the iteration reaches wins.
	 */
	public User getUser(String login)
	{
		if (login != null)
		{
			for (Map.Entry<String, User> e : users.entrySet())
			{
				if (login.equalsIgnoreCase(e.getValue().getName()))
				{
					return e.getValue();
				}
			}
		}
		return null;
	}

	public ConcurrentMap<String, Action> getActions()
	{
		return actions;
	}

	public Action getAction(String actionId)
	{
		return actions.get(actionId);
	}

	public List<Karta> getKartas()
	{
		// Returns a new list, so a caller that changes it does not touch the stored maps.
		return new ArrayList<>(maps.values());
	}

	public Karta getKarta(String id)
	{
		return maps.get(id);
	}

	public String getId()
	{
		return id;
	}
}
