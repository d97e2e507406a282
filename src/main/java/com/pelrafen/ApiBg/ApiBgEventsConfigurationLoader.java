/*
 * Turns server React messages into subscription events using match rules read from an XML file.
 * Load must run first: it unmarshals the first ApiBgConfig.xml found among the given directories
 * into eventsConfiguration. ConvertEvent then walks that configuration's rules in order and builds
 * an event from the first rule the message satisfies. getPictureUri adds an archive frame link
 * built from the video server settings held by AppCore.
 */
package com.pelrafen.ApiBg;

import com.pelrafen.ApiBg.model.ApiBgEventsConfiguration;
import com.pelrafen.ApiBg.model.ApiBgSubscriptionEvent;
import com.pelrafen.AppCore;
import com.pelrafen.archive.Utils;
import com.pelrafen.itvclient.common.React;
import com.pelrafen.itvclient.model.VideoServer;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiBgEventsConfigurationLoader {

	protected static Logger log = LoggerFactory
			.getLogger(ApiBgEventsConfigurationLoader.class);

	private ApiBgEventsConfiguration eventsConfiguration;

	/**
	 * Directories are tried in list order, and the loop stops at the first file that loads. A
	 * missing file moves on to the next directory, and so does a file that fails to parse, after
	 * it is logged. If nothing loads, eventsConfiguration keeps its earlier value, which is null
	 * on a new loader.
	 */
	public void Load(List<String> configFilesPathList) {
		for (String filePath : configFilesPathList) {
			try {
				File file = new File(filePath + "/ApiBgConfig.xml");
				if (!file.exists()) {
					continue;
				}

				// create JAXB context and instantiate unmarshaller
				JAXBContext jaxbContext = JAXBContext
						.newInstance(ApiBgEventsConfiguration.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext
						.createUnmarshaller();
				eventsConfiguration = (ApiBgEventsConfiguration) jaxbUnmarshaller
						.unmarshal(file);
				log.info("Loaded configuration from "
						+ file.getAbsolutePath());
				break;
			} catch (Exception e) {
				log.error("Failed to load configuration file: " + filePath + " with exception: ", e);
			}
		}
	}

	public ApiBgEventsConfiguration getEventsConfiguration() {
		return eventsConfiguration;
	}

	public ApiBgSubscriptionEvent ConvertEvent(final React message, final String host) {

		// Without a loaded configuration no message converts; the manager still queues the null
		// result and its worker skips it.
		if (eventsConfiguration == null) {
			return null;
		}

		// Rules are checked in configuration order and the first match wins. Each criterion that
		// is null or empty acts as a wildcard; a set one must equal objaction, equal objtype, or,
		// for the id list, contain objid.
		for (ApiBgEventsConfiguration.ApiBgEventMatch match : eventsConfiguration.getApiBgEventMatch()) {

			if (((match.getProductEventName() != null)
					&& (!match.getProductEventName().isEmpty()) && (!match
					.getProductEventName().equals(
							message.getParam("objaction"))))
					|| ((match.getProductObjectName() != null)
							&& (!match.getProductObjectName().isEmpty()) && (!match
							.getProductObjectName().equals(
									message.getParam("objtype"))))
					|| (match.getProductObjectIds() != null) && (match.getProductObjectIds().getId() != null) 
					                   && (!match.getProductObjectIds().getId().isEmpty()) 
					                   && (!match.getProductObjectIds().getId().contains(message.getParam("objid")))
					) {
				continue; // Check next configuration
			}

			ApiBgSubscriptionEvent evt = new ApiBgSubscriptionEvent();
			evt.setUniqueUUId(message.getParam("id"));
			evt.addParam("incedent", match.getApiBgEventCode());
			
			int objId;
			// For a non-camera object that carries cam_id, the camera number comes from cam_id;
			// otherwise it comes from objid. Either value must parse as an int.
			if (!message.getParam("objtype").equals("CAM") && (message.getParam("cam_id") != null)) {			
				objId = Integer.parseInt(message.getParam("cam_id"));
			} else {
				objId = Integer.parseInt(message.getParam("objid"));				
			}
			
			// If the time parameter can't be parsed, the event keeps the current time.
			Date eventTm = new Date();
			try {
				eventTm = Utils.INTL_ddMMyy_HHmmss.parse(message.getParam("time"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// Picture and Shapes work as flags: any non-null, non-zero value turns them on.
			if ((match.getPicture() != null) && (match.getPicture() != 0)) {
				evt.addParam("picture", getPictureUri(eventTm, objId, host));
			}

			if ((match.getShapes() != null) && (match.getShapes() != 0)) {
				String x = message.getParam("x");
				String y = message.getParam("y");
				String w = message.getParam("w");
				String h = message.getParam("h");

				// All four of x, y, w and h must be present, and the box is sent as
				// left,top,right,bottom, e.g. x=10 y=20 w=30 h=40 gives "10,20,40,60".
				if ((x != null) && (!x.isEmpty()) && (y != null)
						&& (!y.isEmpty()) && (w != null) && (!w.isEmpty())
						&& (h != null) && (!h.isEmpty())) {
					int _x = Integer.parseInt(x);
					int _y = Integer.parseInt(y);
					int _w = Integer.parseInt(w);
					int _h = Integer.parseInt(h);
					StringBuilder sb = new StringBuilder();
					sb.append(_x).append(",").append(_y).append(",")
							.append(_x + _w).append(",").append(_y + _h);
					evt.addParam("shapes", sb.toString());
				}
			}

			// Each param rule copies one message parameter under the code that the rule gives for
			// subscribers.
			for (ApiBgEventsConfiguration.ApiBgEventMatch.ParamMatch pMatch : match.getParamMatch()) {
				evt.addParam(pMatch.getApiBgEventParamCode(),
						message.getParam(pMatch.getProductEventParamName()));
			}
			evt.setTime(eventTm);
			evt.setCameraCode(objId);
			return evt;
		}
		return null;
	}

	private String getPictureUri(Date time, int objId, final String host) {
		VideoServer videoServer = AppCore.getInstance().getConfiguration().getVideoserver();
		if (videoServer == null)  {
			return null;
		}

		// The Z is a quoted literal, so the time is written in the JVM default time zone followed
		// by a Z.
		String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		DateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.US);

		// A non-null host replaces the video server IP, but the port always comes from the video
		// server settings.
		String _proxyTo = "http://";
		_proxyTo += (host != null) ? host : videoServer.getIp();
		_proxyTo+=":"+videoServer.getPort()
							+"/action.do?version=4.9.0.0&video_in=CAM:"
							+objId+"&command=arc.frame&time="+dateFormat.format(time);
		return _proxyTo;
	}
}
