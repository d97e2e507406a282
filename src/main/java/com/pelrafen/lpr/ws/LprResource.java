package com.pelrafen.lpr.ws;

import com.pelrafen.lpr.Utils;
import com.pelrafen.ws.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/lpr/")
public class LprResource extends BaseResource {

    private Logger log = LoggerFactory.getLogger(LprResource.class);

    
    @GET
    @Path("/broker")
    @Produces("application/json;charset=UTF-8")
    public String getBroker(@QueryParam("plate") String plate, @QueryParam("camera_name") String cam_name, @QueryParam("host") String host, @QueryParam("port") int port, @QueryParam("timeout") int timeout) {

        if (timeout < 500) {
            timeout = 2000;
        }
        Utils.sendTroad(plate, cam_name, host, port, timeout);
        
        return plate;
    }
}
