/*
 * Exposes a GET endpoint that forwards a plate and camera name to a broker through
 * Utils.sendTroad. A host not listed in the servlet init parameter gets 403. A timeout below 500
 * ms is replaced by 2000 ms. A false result from sendTroad becomes 502. On success, the plate is
 * echoed back as the body.
 */
package com.pelrafen.lpr.ws;

import com.pelrafen.lpr.Utils;
import com.pelrafen.ws.BaseResource;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/lpr/")
public class LprResource extends BaseResource {

    private Logger log = LoggerFactory.getLogger(LprResource.class);

    @Context
    ServletContext context;

    @GET
    @Path("/broker")
    @Produces("application/json;charset=UTF-8")
    public String getBroker(@QueryParam("plate") String plate, @QueryParam("camera_name") String cam_name, @QueryParam("host") String host, @QueryParam("port") int port, @QueryParam("timeout") int timeout) {

        // Plates go only to the broker hosts that web.xml lists
        if (!ArrayUtils.contains(StringUtils.split(context.getInitParameter("com.pelrafen.lpr.hosts"), ", "), host)) {
            // StringUtils.split treats each comma and each space as a separator. A missing init
            // parameter splits to null, which contains no host, so every request is refused.
            throw new WebApplicationException(403);
        }
        // An absent timeout parameter arrives as 0 and becomes 2000; 500 itself is kept.
        if (timeout < 500) {
            timeout = 2000;
        }
        // An empty plate or camera name makes sendTroad return true, so such requests succeed
        // without any traffic.
        if (!Utils.sendTroad(plate, cam_name, host, port, timeout)) {
            throw new WebApplicationException(502);
        }
        
        return plate;
    }
}
