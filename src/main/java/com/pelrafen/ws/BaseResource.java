package com.pelrafen.ws;

import com.pelrafen.AppCore;

import org.apache.shiro.SecurityUtils;

/**
 * Base of the REST resources.
 */
public class BaseResource {

    /**
     * The login of the current user, or null while the configuration has no users.
     */
    protected String getUsername() {
        if (AppCore.getInstance().isPasswordEnabled()) {
            return (String) SecurityUtils.getSubject().getPrincipal();
        }
        return null;
    }
}
