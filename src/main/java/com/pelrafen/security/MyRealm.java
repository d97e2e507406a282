package com.pelrafen.security;

import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.User;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyRealm extends AuthorizingRealm {
    private Logger log = LoggerFactory.getLogger(MyRealm.class);
    public static String DEFAULT_ROLE = "default";
    private static String DEFAULT_USERNAME = "96156248-ae3b-4c5f-9f97-a955681a9850";
    private static String DEFAULT_PASSWORD = "6f964c8b-c04e-4691-ad8d-0a176b8e87fd";

    /**
     * When enabled, permissions are looked up via {@link #getPermissions(String, Collection)}
     * while building the authorization info.
     */
    protected boolean permissionsLookupEnabled = false;
    
    public void setPermissionsLookupEnabled(boolean permissionsLookupEnabled) {
        this.permissionsLookupEnabled = permissionsLookupEnabled;
    }

    /**
    * Retrieves authentication data for the given authentication token.
    * <p/>
    * If passwords are disabled, a default account is returned.
    *
    * @param token the authentication token containing the user's principal and credentials.
    * @return an {@link org.apache.shiro.authc.AuthenticationInfo} object containing account data
    * @throws org.apache.shiro.authc.AuthenticationException
    *          if the application is not ready or the user can not be found
    */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        AppCore core = AppCore.getInstance();
        if (core.getConfiguration() == null) {
            log.warn("No intellect users available. Check connection to core.");
            throw new AuthenticationException("Application is not ready to allow user access.");
        }
        
        UsernamePasswordToken upToken = (UsernamePasswordToken) token;
        String username = upToken.getUsername();
        
        
        if (core.isPasswordEnabled()) {
            User user = core.getConfiguration().getUser(username);
            Session session = SecurityUtils.getSubject().getSession();
            session.setAttribute("username", username);
    
            if (user == null) {
                checkNotNull(username, "Null usernames are not allowed by this realm.");
                log.warn("User with login " + username + " was not found");
                throw new AuthenticationException("User with login " + username + " ws not found");
            } 
            if (user.isUseWindowsAuth()) {
                log.debug("Authentication widows user " + username);
                return new SimpleAuthenticationInfo(username, "".toCharArray(), getName());
            } else {
                log.debug("Authentication user " + username);
                
                checkNotNull(user.getPassword(), "Null password is not allowed [" + username + "]");
                
                return new SimpleAuthenticationInfo(username, user.getPassword().toCharArray(), getName());
            }
        } else {
            log.debug("Creating default user ");
            
            return new SimpleAuthenticationInfo(DEFAULT_USERNAME, DEFAULT_PASSWORD.toCharArray(), getName());
        }
    }
    
    /**
     * Retrieves the AuthorizationInfo for the given principals.
     *
     * @param principals the primary identifying principals of the AuthorizationInfo that should be retrieved.
     * @return the AuthorizationInfo associated with this principals.
     * @see org.apache.shiro.authz.SimpleAuthorizationInfo
     */
    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        //null principals are invalid
        if (principals == null) {
            throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
        }
    
        String username = (String) getAvailablePrincipal(principals);
    
        Set<String> roleNames = getRoleNamesForUser(username);
        Set<String> permissions = null;
        if (permissionsLookupEnabled) {
            permissions = getPermissions(username, roleNames);
        }
    
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roleNames);
        info.setStringPermissions(permissions);
        return info;
    }
    
    /**
     * Returns the role names related to the given user name.
     * Configured users get no roles; without passwords the default role is returned.
     *
     * @param username the user whose role names should be retrieved.
     * @return the role names associated with the given user.
     */
    protected Set<String> getRoleNamesForUser(String username) {
        Set<String> roleNames = new LinkedHashSet<>();
        AppCore core = AppCore.getInstance();
        if (core.isPasswordEnabled()) {
            final User user = core.getConfiguration().getUser(username);
            if (user == null) {
                checkNotNull(username, "Null usernames are not allowed by this realm.");
                log.warn("User with login " + username + " was not found");
                throw new AuthenticationException("User with login " + username + " ws not found");
            }
        } else  if (core.getConfiguration() == null) {
            throw new AuthenticationException("Application is not ready to allow user access.");
        } else {
            log.debug("Add default role");
            roleNames.add(DEFAULT_ROLE);
        }
        
        return roleNames;
    }
    
    /**
    * Returns the permissions of the given user; this realm provides none.
    *
    * @param username the user whose permissions should be retrieved.
    * @param roleNames  the role names related to a given user.
    * @return always {@code null}.
    */
    protected Set<String> getPermissions(String username, Collection<String> roleNames) {
        return null;
    }
    
    /**
     * Logs the message and throws an authentication exception if the reference argument is null.
     *
     * @param reference any object instance that is to be checked for nullness.
     * @param message the message of the exception
     */
    private void checkNotNull(Object reference, String message) {
        if (reference == null) {
            log.warn(message);
            throw new AuthenticationException(message);
        }
    }
}
