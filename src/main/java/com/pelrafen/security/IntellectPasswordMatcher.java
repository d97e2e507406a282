package com.pelrafen.security;

import com.pelrafen.AppCore;
import com.pelrafen.itvclient.model.User;
import com.pelrafen.itvclient.model.VideoServer;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see CredentialsMatcher
 * 
 */
public class IntellectPasswordMatcher extends SimpleCredentialsMatcher {
    private Logger log = LoggerFactory.getLogger(IntellectPasswordMatcher.class);
    
    @Override
    public boolean doCredentialsMatch(AuthenticationToken tok, AuthenticationInfo info) {
        if (AppCore.getInstance().isPasswordEnabled()) {
            AppCore core = AppCore.getInstance();
            UsernamePasswordToken upToken = (UsernamePasswordToken) tok;
            String username = upToken.getUsername();
            User user = core.getConfiguration().getUser(username);
    
            if (user.isUseWindowsAuth()) {
                // Windows users are verified by the local web server: a successful request means accepted credentials
                try {
                    // Port 80 is used when no video server is configured; otherwise the video
                    // server's port is used.
                    int webPort = 80;
                    VideoServer videoServer = core.getConfiguration().getVideoserver();
                    if (videoServer != null) {
                        webPort = videoServer.getPort();
                    }
    
                    StringBuffer request = new StringBuffer();
                    request.append("http://127.0.0.1:").append(webPort).append("/");
                    request.append("config.properties?version=4.10.0.0");
                    // Both values are URL-encoded as UTF-8, so a login of a b is sent as a+b.
                    request.append("&login=").append(URLEncoder.encode(username, "UTF-8"));
                    request.append("&password=").append(URLEncoder.encode(charArrayToString(tok.getCredentials()), "UTF-8"));
    
                    URL serverUrl = new URL(request.toString());
                    URLConnection serverConnection = serverUrl.openConnection();
                    serverConnection.setDoInput(true);
                    // Only success matters here and the body is not read. A failure to connect, or
                    // an HTTP error status raised by getInputStream, lands in the catch and
                    // rejects the login.
                    serverConnection.getInputStream().close();
                } catch (Exception e) {
                    log.warn("User with login " + username + " pasword decline");
                    return false;
                }
            } else {
                String encryptedToken = Utils.getEnryptedPassword(charArrayToString(tok.getCredentials()));
                String accountCredentials = charArrayToString(info.getCredentials());
                return accountCredentials.equals(encryptedToken);
            }
        }

        // Reached when passwords are disabled, or after a Windows check that did not throw.
        return true;
    }
    
    /**
     * Shiro token credentials and the realm's stored credentials are both char arrays here; any
     * other credential type fails with ClassCastException.
     */
    private String charArrayToString(Object credentials) {
        return new String((char[]) credentials); 
    }
}
