/*
 * Exposes configuration objects under /configuration/. It serves a filtered, paged list, single
 * objects, their state, a PNG for the state, the actions of their class, and execution of one such
 * action. Every per-object endpoint first looks the object up by id and answers 404 when it is
 * absent, then calls checkRights. Access follows one rule throughout: with no users configured
 * everything is visible. Otherwise the current principal's user must have rights granting VIEW on
 * the object's class id and external id; if not, the request gets 401, and getList simply leaves
 * the object out.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.BaseObject;
import com.pelrafen.itvclient.model.Rights;
import com.pelrafen.itvclient.model.User;
import com.pelrafen.itvclient.model.base.Action;
import com.pelrafen.itvclient.model.base.State;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents rest controller to access configuration objects state and execute actions on them.
 */
@Path("/configuration/")
public class ConfigurationResource extends BaseResource {
    private Logger log = LoggerFactory.getLogger(ConfigurationResource.class);
    
    /**
     * Injected servlet context, used to resolve the web root on disk for state images.
     */
    @Context 
    ServletContext context;
    
    /**
     * Retrieves the list of objects matching with filter
     * 
     * @param objectClassId object class id to filter by (optional)
     * @param page request page of result list
     * @param pageItems request page items count
     * @param request http request element (hidden param)
     *
     * @return list of plain objects
     */
    @GET
    @Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
    public List<BaseObject> getList(@Context HttpServletRequest request,
            @QueryParam("objectClass") String objectClassId,
            @QueryParam("page") @DefaultValue("1") int page,
            @QueryParam("pageItems") @DefaultValue("1000") int pageItems) {

        AppCore app = AppCore.getInstance();
        List<BaseObject> result = new ArrayList<BaseObject>();

        if (app.getConfiguration().getUsers().isEmpty()) {
            // A null or empty objectClass parameter means no class filter.
            if (objectClassId != null && !objectClassId.isEmpty()) {
                // Filtering compares the requested id with each object's class id exactly and
                // case-sensitively.
                for (Map.Entry<String, BaseObject> e: app.getConfiguration().getObjects().entrySet()) {
                    if (objectClassId.equals(e.getValue().getObjectClass().getId())) {
                        result.add(e.getValue());
                    }
                }
            } else {
                // Values are added in the configuration map's iteration order, and paging works on
                // that order.
                result.addAll(app.getConfiguration().getObjects().values());
            }
        } else {
            String login = (String) SecurityUtils.getSubject().getPrincipal();
            log.debug("ConfigurationResource. login: " + login);
            User user = app.getConfiguration().getUser(login);
            // A login that is no longer configured, or a user without rights, sees nothing
            Rights rights = user != null ? user.getRights() : null;
            log.debug("ConfigurationResource. rights: " + (rights != null ? rights.getId() : ""));
            if (objectClassId != null && !objectClassId.isEmpty()) {
                for (Map.Entry<String, BaseObject> e: app.getConfiguration().getObjects().entrySet()) {
                    if (objectClassId.equals(e.getValue().getObjectClass().getId())) {
                        // Permission is checked against the object's class id and its getExtId
                        // value.
                        if (rights != null && rights.hasPermissions(e.getValue().getObjectClass().getId(), e.getValue().getExtId(), Rights.VIEW)) {
                            result.add(e.getValue());
                        }
                    }
                }
            } else {
                for (Map.Entry<String, BaseObject> e: app.getConfiguration().getObjects().entrySet()) {
                    log.debug("ConfigurationResource. type: " + e.getValue().getObjectClass().getId() + " id: " + e.getValue().getExtId());
                    if (rights != null && rights.hasPermissions(e.getValue().getObjectClass().getId(), e.getValue().getExtId(), Rights.VIEW)) {
                        result.add(e.getValue());
                    }
                }
            }
        }

        // Pages are 1-based and anything below 1 is treated as page 1. With 25 matches and
        // pageItems 10, page 2 covers indices 10 to 20 and page 3 covers 20 to 25, with indexTo
        // clamped to the size. Page 4 would start at 30, past the end.
        page = Integer.max(1, page);
        int indexFrom = (page - 1) * pageItems;
        int indexTo = Integer.min(indexFrom + pageItems, result.size());

        // An empty result, or a page starting at or beyond its end, returns a fresh empty list.
        if (indexFrom >= result.size()) {
            return new ArrayList<BaseObject>();
        }
        
        // With the defaults (page 1, 1000 items) and at most 1000 matches, the whole list is
        // returned as is.
        if (indexFrom <= 0 && indexTo >= result.size()) {
            return result;
        }

        // subList returns a view backed by result, not a copy.
        return result.subList(indexFrom, indexTo);
    }

    /**
     * Retrieves specified object by id
     *
     * @param objectId id of an object to retrieve
     *
     * @return object
     */
    @GET
    @Path("{objectId}")
    @Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
    public BaseObject getOne(@PathParam("objectId") String objectId) {
        AppCore app = AppCore.getInstance();
        BaseObject model = app.getConfiguration().getObject(objectId);
        // Unknown ids answer 404 before any rights check, so rights are checked only for existing
        // objects.
        if (model == null) {
            throw new WebApplicationException(404);
        }
        checkRights(app, model);
        
        return model;
    }

    /**
     * Return state info of object
     * 
     * @param objectId id of an object
     *
     * @return state info of object
     */
    @GET
    @Path("{objectId}/state")
    @Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
    public State getState(@PathParam("objectId") String objectId) {
        AppCore app = AppCore.getInstance();
        BaseObject model = app.getConfiguration().getObject(objectId);
        if (model == null) {
            throw new WebApplicationException(404);
        }
        checkRights(app, model);
        
        return model.getState();
    }

    /**
     * Return image of the current state of object
     * 
     * @param objectId id of an object
     *
     * @return state image of object
     */
    @GET
    @Path("{objectId}/state/{image}.png")
    @Produces({"image/png" })
    public Response getImage(@PathParam("objectId") String objectId, @PathParam("image") String image) {
        AppCore app = AppCore.getInstance();
        BaseObject model = app.getConfiguration().getObject(objectId);
        
        if (model == null) {
            log.debug("Object with id " + objectId + " doesn't exist");
            throw new WebApplicationException(404);
        }
        checkRights(app, model);
        // <web root>/img/medium/<object class>/<state>.png
        String realPath = new StringBuilder(context.getRealPath("/"))
                .append(File.separatorChar)
                .append("img")
                .append(File.separatorChar)
                .append("medium")
                .append(File.separatorChar)
                .append(model.getObjectClass().getId())
                .append(File.separatorChar)
                .append(model.getState().getId())
                .append(".png")
                .toString();
        
        // A state with no matching PNG under the web root answers 404.
        File file = new File(realPath);
        if (!file.exists()) {
            log.debug("Image file " + realPath + " doesn't exist");
            throw new WebApplicationException(404);
        }
        
        // The content type is derived from the file name through the activation framework's
        // default MIME table.
        String mt = new MimetypesFileTypeMap().getContentType(file);
        return Response.ok(file, mt).build();
    }

    /**
     * Retrieves the list of object actions 
     *
     * @param objectId id of an object to retrieve
     *
     * @return list of plain actions
     */
    @GET
    @Path("{objectId}/state/actions")
    @Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
    public List<Action> getStateActionList(@PathParam("objectId") String objectId) {
        AppCore app = AppCore.getInstance();
        BaseObject model = app.getConfiguration().getObject(objectId);
        if (model == null) {
            throw new WebApplicationException(404);
        }
        checkRights(app, model);

        // Actions are looked up in the metadata storage by object class only, so every object of a
        // class gets the same list whatever its current state.
        return app.getMetadataStorage().getActions(model.getObjectClass());
    }

    /**
     * Executes state action for object
     *
     * @param objectId id of an object to retrieve
     * @param actionId id of an object action to execute
     */
    @PUT
    @Path("{objectId}/state/actions/{actionId}/execute")
    @Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
    public void execute(@PathParam("objectId") String objectId, @PathParam("actionId") String actionId) {
        AppCore app = AppCore.getInstance();
        BaseObject model = app.getConfiguration().getObject(objectId);
        if (model == null) {
            throw new WebApplicationException(404);
        }
        checkRights(app, model);

        // The action id is resolved within the object's class, so an id belonging to another class
        // answers 404.
        Action action = app.getMetadataStorage().getAction(model.getObjectClass(), actionId);
        if (action == null) {
            log.warn("Action is not found. State is " + model.getState().getId() + ". Skip executing" + actionId);
            throw new WebApplicationException(404);
        }

        // Execution needs only the VIEW right checked above; a false result from doAction becomes
        // 500.
        if (!app.doAction(model, action)) {
            throw new WebApplicationException(500);            
        }
    }

    /**
     * Shared by every per-object endpoint. It does nothing when the configuration has no users.
     * Otherwise it throws 401 when the login has no configured user, the user has no rights, or
     * VIEW is not granted on the object's class id and external id.
     */
    private void checkRights(AppCore app, BaseObject model) {
        if (!app.getConfiguration().getUsers().isEmpty()) {
            String login = (String) SecurityUtils.getSubject().getPrincipal();
            User user = app.getConfiguration().getUser(login);
            Rights rights = user != null ? user.getRights() : null;
            if (rights == null || !rights.hasPermissions(model.getObjectClass().getId(), model.getExtId(), Rights.VIEW)) {
                throw new WebApplicationException(401);
            }
        }
    }
}
