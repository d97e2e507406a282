/*
 * Serves GET /events/ and returns a list of Event as XML or JSON. It checks and converts the query
 * parameters, resolves the object filter through the application configuration, and asks
 * CoreWrapper for the current user's events. It then reads the wrapper's completion code and turns
 * each failure kind into an HTTP status.
 */
package com.pelrafen.framework.ws;

import com.pelrafen.AppCore;
import com.pelrafen.archive.Utils;
import com.pelrafen.framework.CoreWrapper;
import com.pelrafen.framework.model.Event;
import com.pelrafen.itvclient.model.BaseObject;
import com.pelrafen.ws.BaseResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/events/")
public class EventResource extends BaseResource {

    private Logger log = LoggerFactory.getLogger(EventResource.class);
    
    @GET
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    @XmlElement(name="events")
    public List<Event> getEvents(
    		@QueryParam("from") String from,
    		@QueryParam("to") String to,
    		@QueryParam("count") @DefaultValue("20") int count,
    		@QueryParam("objectId") String objectId) {
    	
		Date fromTs = null;
		if(StringUtils.isNotEmpty(from))
		{
			// A parse exception is only logged, so the null check below handles both a thrown
			// error and a null result with the same 400 response.
			try {
				fromTs = Utils.parseRFC3339Date(from);
			} catch (Exception e) { log.error("", e); }
			if(fromTs == null)
			{
				log.error("From date is invalid: [" + from +"]");
				throw new WebApplicationException(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		
		Date toTs = null;
		if(StringUtils.isNotEmpty(to))
		{
			try {
				toTs = Utils.parseRFC3339Date(to);
			} catch (Exception e) { log.error("", e); }
			if(toTs == null)
			{
				log.error("To date is invalid: [" + to +"]");
				throw new WebApplicationException(HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		String objType = null;
		String objId = null;
		// An objectId is turned into a type and an external id. An unknown id ends the request
		// with an empty list rather than an error.
		if(StringUtils.isNotEmpty(objectId)) {
			BaseObject bo = AppCore.getInstance().getConfiguration().getObject(objectId);
			if(bo == null) {
				log.warn("Object " + objectId + "wasn't found");
				return new ArrayList<Event>(); //Empty event set
			}

			objType = bo.getType();
			objId = bo.getExtId();
		}
		
		// Clamps count to 1..100, with 20 when it is zero or negative. For example, 0 becomes 20,
		// 250 becomes 100 and 50 stays 50.
		if(count <= 0)
		{
			count = 20;
		}
		if(count > 100)
		{
			count = 100;
		}

    	CoreWrapper cw = new CoreWrapper(AppCore.getInstance());
    	List<Event> result = 
    			cw.getEvents(getUsername(), fromTs, toTs, objType, objId, true, count, 5000L);
    	
    	// The completion code is only meaningful after getEvents returns. TIMEOUT maps to 504,
    	// DISCONNECTION to 503, and ERROR or INTERRUPTION to 500. Any other code falls through and
    	// the result list is returned.
    	switch(cw.getCompletionCode())
    	{
    	case TIMEOUT:
    		log.warn("Timeout while getting events" + objectId);
    		throw new WebApplicationException(HttpServletResponse.SC_GATEWAY_TIMEOUT);
    		
    	case DISCONNECTION:
    		throw new WebApplicationException(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

    		
    	case ERROR:
    	case INTERRUPTION:
    		throw new WebApplicationException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    		
    	default:
    	}
    	
		return result;
    }
}
