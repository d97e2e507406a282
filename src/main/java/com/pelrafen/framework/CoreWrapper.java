/*
 * Sends one REQUEST_EVENTS query, tagged with a random uuid, through AppCore and blocks until the
 * matching RESPONSE_EVENTS arrives or the timeout passes. Responses come in through onReceive,
 * which builds Event objects from numbered ev.* parameters and releases the latch. The latch
 * counts down from one, so an instance serves one request: a second getEvents call after
 * completion does not wait. getCompletionCode reports how the wait ended.
 */
package com.pelrafen.framework;

import com.pelrafen.AppCore;
import com.pelrafen.archive.Utils;
import com.pelrafen.framework.model.Event;
import com.pelrafen.itvclient.common.CObject;
import com.pelrafen.itvclient.common.React;
import com.pelrafen.itvclient.common.ReceiverBase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreWrapper implements ReceiverBase {

	private Logger log = LoggerFactory.getLogger(CoreWrapper.class);
	private AppCore core;
	private String uuid;
	
	private List<Event> events;
	private Boolean addParams;
	
	public enum CompletionCode {
		OK,
		TIMEOUT,
		ERROR,
		DISCONNECTION,
		INTERRUPTION
	}	
	private CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Starts as OK; onComplete overwrites it with the outcome.
	 */
	private CompletionCode completionCode;
	
	
	public CoreWrapper(AppCore core) {
		this.core = core;
		uuid = UUID.randomUUID().toString();
		completionCode = CompletionCode.OK;
		
		latch = new CountDownLatch(1);
		
		events = new ArrayList<Event>();
	}
	
	public CompletionCode getCompletionCode() {
		return completionCode;
	}
	
	public List<Event> getEvents(String username, Date from, Date to, String objType, String objId, Boolean addParams, int count, long timeout) {
		// Registered before sending, so a fast response is not missed.
		core.addListener(this);
		
		com.pelrafen.itvclient.common.Event react = new com.pelrafen.itvclient.common.Event(core.getType(), core.getConfiguration().getId(), "REQUEST_EVENTS");
		react.setParam("request_uuid", uuid);
		if (!StringUtils.isEmpty(username)) {
			react.setParam("login", username);
		}
		if (from != null) {
			react.setParam("first_time", Utils.INTLWEB_dateTime.format(from));
		}
		if (to != null) {
			react.setParam("last_time", Utils.INTLWEB_dateTime.format(to));
		}
		if (objType != null) {
			react.setParam("obj_type", objType);
		}
		if (objId != null) {
			react.setParam("obj_id", objId);
		}
		if (Boolean.TRUE.equals(addParams)) {
			react.setParam("add_params", "1");
		}
		// Always sent, even when zero.
		react.setParam("count", Integer.toString(count));
		
		core.send(react);
		
		// Stays true if interrupted, so an interruption is not also reported as TIMEOUT.
		boolean waitRes = true;
		try {
			waitRes = latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException iex) {
			onComplete(CompletionCode.INTERRUPTION);
		}
		
		// Removed on every path once the wait ends.
		core.removeListener(this);
		
		// On timeout the list holds whatever was collected, usually nothing.
		if (!waitRes) {
			onComplete(CompletionCode.TIMEOUT);
		}
		
		return events;
	}
	
	private void onComplete(CompletionCode code) {
		completionCode = code;
		
		log.debug("request_uuid=" + uuid + "; code=" + completionCode);
		
		latch.countDown();
	}
	
	@Override
	public void onDisconnect(String slaveId) {
		
	}

	@Override
	public void onConnect(String slaveId) {
		
	}

	@Override
	public void onReceive(CObject obj) {
		if (obj instanceof com.pelrafen.itvclient.common.Event) {
			OnEvent((com.pelrafen.itvclient.common.Event)obj);
		}		
		else if (obj instanceof React) {
			OnReact((React)obj);
		}
	}

	void OnEvent(com.pelrafen.itvclient.common.Event event) {
		
	}
	
	void OnReact(React react) {
		if ("RESPONSE_EVENTS".equals(react.getAction())) {
			String react_uuid = react.getParam("request_uuid");
			// The uuid is compared case-insensitively.
			if (react_uuid != null && uuid.toLowerCase(Locale.ENGLISH).equals(react_uuid.toLowerCase(Locale.ENGLISH))) {
				int i = 0;
				// Reads ev.id.0, ev.id.1 and so on until the first missing index; ids at 0, 1 and
				// 3 give only two events.
				while (react.isParamExist("ev.id." + i)) {
					Event ev = new Event();
					
					ev.setId(react.getParam("ev.id." + i));
					// The object id is built as "type:id".
					ev.setObjectId(
							react.getParam("ev.objtype." + i) + ":" + 
							react.getParam("ev.objid." + i) 
					);
					// A bad time is logged and the event is still added with no timestamp.
					try {
						ev.setTs(Utils.INTL_ddMMyy_HHmmss.parse(react.getParam("ev.time." + i)));
					} catch (ParseException pe) {
						log.error("Error while parsing date " + react.getParam("ev.time." + i), pe);
					}
					ev.setDescription(react.getParam("ev.description." + i));
					ev.setParams0(react.getParam("ev.param0." + i));
					ev.setParams1(react.getParam("ev.param1." + i));
					ev.setParams2(react.getParam("ev.param2." + i));
					ev.setParams3(react.getParam("ev.param3." + i));
					
					events.add(ev);
					
					i++;
				}
				onComplete(CompletionCode.OK);
			}
			else if (StringUtils.isEmpty(react_uuid)) {
				log.debug("Skip RESPONSE_EVENTS. UUID mismatch my uuid=" + uuid + "; react uuid is EMPTY");
			}
		}
	}
}
