/*
 * Serves the global actions under /actions/: it lists them, returns one and executes one. Hidden
 * actions never appear and answer 404 by id. When the configuration has no users, every other
 * action is open to any caller. Otherwise the Shiro principal is taken as a login and its user's
 * rights are consulted; only actions with VIEW permission for the MACRO class are listed, returned
 * or run, and the rest answer 401.
 */
package com.pelrafen.ws;

import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.Rights;
import com.pelrafen.itvclient.model.User;
import com.pelrafen.itvclient.model.base.Action;
import com.pelrafen.itvclient.model.base.ObjectClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents action controller
 */
@Path("/actions/")
public class ActionResource extends BaseResource {
    private static Logger log = LoggerFactory.getLogger(ActionResource.class);

    /**
     * Retrieves the list of visible actions the current user may access
     * 
     *
     * @return list of actions
     */
    @GET
    @Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
    public List<Action> getList() {
        AppCore app = AppCore.getInstance();
        List<Action> list = new ArrayList<Action>();
        //if empty users then all rights security off
        if (app.getConfiguration().getUsers().isEmpty()) {
            // In open mode every non-hidden action is returned, in the iteration order of the
            // configuration's map.
            for (Map.Entry<String, Action> e : app.getConfiguration().getActions().entrySet()) {
                if (!e.getValue().isHidden()) {
                    list.add(e.getValue());
                }
            }
        }
        else {
            // The principal is the login string the realm stored in its authentication info.
            String login = (String) SecurityUtils.getSubject().getPrincipal();
            User user = app.getConfiguration().getUser(login);
            // A login with no configured user, or a user without rights, gets null rights, which
            // filters out every action.
            Rights rights = user != null ? user.getRights() : null;
            for (Map.Entry<String, Action> e : app.getConfiguration().getActions().entrySet()) {
                if (!e.getValue().isHidden() && rights != null && rights.hasPermissions(ObjectClass.MACRO, e.getValue().getId(), Rights.VIEW)) {
                    list.add(e.getValue());
                }
            }
        }

        return list;
    }

    /**
     * Retrieves specified action by id
     *
     * @param actionId id of action to retrieve
     */
    @GET
    @Path("{actionId}")
    @Produces("application/json")
    public Action getOne(@PathParam("actionId") String actionId) {
        AppCore app = AppCore.getInstance();
        Action action = app.getConfiguration().getAction(actionId);
        // Hidden actions get the same 404 as unknown ids.
        if (action == null || action.isHidden()) {
            throw new WebApplicationException(404);
        }
        
        if (!app.getConfiguration().getUsers().isEmpty()) {
            String login = (String) SecurityUtils.getSubject().getPrincipal();
            User user = app.getConfiguration().getUser(login);
            Rights rights = user != null ? user.getRights() : null;
            // This check mirrors getList, so an action is returned exactly when it would appear in
            // the list.
            if (rights != null && rights.hasPermissions(ObjectClass.MACRO, action.getId(), Rights.VIEW)) {
                return action;
            } else {
                throw new WebApplicationException(401);
            }
        }
        
        return action;
    }
    
    /**
     * Executes specified action by id
     *
     * @param actionId  id of an action to execute
     */
    @PUT
    @Path("{actionId}/execute")
    @Produces({ "application/xml;charset=UTF-8", "application/json;charset=UTF-8" })
    public void execute(@PathParam("actionId") String actionId) {
        AppCore app = AppCore.getInstance();
        Action action = app.getConfiguration().getAction(actionId);
        if (action == null || action.isHidden()) {
            throw new WebApplicationException(404);
        }

        if (!app.getConfiguration().getUsers().isEmpty()) {
            String login = (String) SecurityUtils.getSubject().getPrincipal();
            User user = app.getConfiguration().getUser(login);
            Rights rights = user != null ? user.getRights() : null;
            // Running an action requires only the VIEW permission that also lists it; there is no
            // separate execute check.
            if (rights == null || !rights.hasPermissions(ObjectClass.MACRO, action.getId(), Rights.VIEW)) {
                throw new WebApplicationException(401);
            }
        }
            
        // A false result from doGlobalAction becomes 500; a normal return from this void method
        // yields 204 No Content.
        if (!app.doGlobalAction(action)) {
            throw new WebApplicationException(500);
        }
    }

}
