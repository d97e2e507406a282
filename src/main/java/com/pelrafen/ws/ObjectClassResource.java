/*
 * Exposes object classes from the Factory singleton, their states, and the actions held in the
 * application's metadata storage, as XML or JSON. It also serves state icons as PNG files from the
 * web application's img/medium directory. An unknown class, state or action gives 404. The image
 * path is built from request values, so each value is checked first.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.Wrapper;
import com.pelrafen.itvclient.model.base.Action;
import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;
import com.pelrafen.itvclient.model.base.State;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/objectClasses/")
public class ObjectClassResource extends BaseResource {

    private Logger log = LoggerFactory.getLogger(ObjectClassResource.class);
    /**
     * Injected by JAX-RS; used only to resolve the web application's directory on disk for icon
     * files.
     */
    @Context
    ServletContext context;

    @GET
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public List<ObjectClass> getList() {
        // Copies the class collection into a new list for serialization.
        return new ArrayList<ObjectClass>(Factory.getInstance().getObjectClasses());
    }

    @GET
    @Path("{objectClassId}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public ObjectClass getOne(@PathParam("objectClassId") String objectClassId) {
        ObjectClass model = Factory.getInstance().getObjectClass(objectClassId);
        if (model == null) throw new WebApplicationException(404);
        return model;
    }

    @GET
    @Path("{objectClassId}/states")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public List<State> getStateList(@PathParam("objectClassId") String objectClassId) {
        ObjectClass model = Factory.getInstance().getObjectClass(objectClassId);
        if (model == null) throw new WebApplicationException(404);
        // Returns the values of the class's state map as a new list.
        return new ArrayList<State>(model.getStates().values());
    }

    @GET
    @Path("{objectClassId}/states/{stateId}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public State getStateOne(@PathParam("objectClassId") String objectClassId, @PathParam("stateId") String stateId) {
        ObjectClass oc = Factory.getInstance().getObjectClass(objectClassId);
        if (oc == null) throw new WebApplicationException(404);
        State model = oc.getState(stateId);
        if (model == null) throw new WebApplicationException(404);
        return model;
    }

    @GET
    @Path("{objectClassId}/states/{stateId}/actions")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public List<Action> getStateActionList(@PathParam("objectClassId") String objectClassId, @PathParam("stateId") String stateId) {
        ObjectClass oc = Factory.getInstance().getObjectClass(objectClassId);
        if (oc == null) throw new WebApplicationException(404);
        // The action list depends only on the class; stateId is only part of the URL here.
        Wrapper mst = AppCore.getInstance().getMetadataStorage();
        return mst.getActions(oc);
    }

    @GET
    @Path("{objectClassId}/states/{stateId}/actions/{actionId}")
    @Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
    public Action getStateOne(@PathParam("objectClassId") String objectClassId, @PathParam("stateId") String stateId, @PathParam("actionId") String actionId) {
        ObjectClass oc = Factory.getInstance().getObjectClass(objectClassId);
        if (oc == null) throw new WebApplicationException(404);
        Wrapper mst = AppCore.getInstance().getMetadataStorage();
        // Looks the action up by class and id in the metadata storage; a null result gives 404.
        Action model = mst.getAction(oc, actionId);
        if (model == null) throw new WebApplicationException(404);
        return model;
    }

    @GET
    @Path("{objectClassId}/states/{stateId}/{image}.png")
    @Produces({"image/png"})
    public Response getImage(@PathParam("objectClassId") String objectClassId, @PathParam("stateId") String stateId, @PathParam("image") String image) {
        // Rejects class or state ids that could step out of the image directory before they are
        // joined into a file path.
        if (!isSafePathSegment(objectClassId) || !isSafePathSegment(stateId)) {
            throw new WebApplicationException(404);
        }
        // Builds <webapp root>/img/medium/<classId>/<stateId>.png. For example, GET
        // .../objectClasses/Camera/states/on/icon.png resolves to img/medium/Camera/on.png,
        // because the file name comes from stateId.
        StringBuilder realPath = new StringBuilder(context.getRealPath("/"));
        realPath.append(File.separatorChar).append("img").append(File.separatorChar).append("medium").append(File.separatorChar).append(objectClassId)
                .append(File.separatorChar).append(stateId).append(".png");
        File file = new File(realPath.toString());
        if (!file.exists()) {
            throw new WebApplicationException(404);
        } else {
            // The content type is looked up from the file name's extension.
            MimetypesFileTypeMap mtftmap = new MimetypesFileTypeMap();
            String mt = mtftmap.getContentType(file);
            return Response.ok(file, mt).build();
        }
    }

    // Keeps request values from leaving the image directory
    private static boolean isSafePathSegment(String segment) {
        return segment == null
                || (!segment.contains("..") && segment.indexOf('/') < 0 && segment.indexOf('\\') < 0);
    }

}
