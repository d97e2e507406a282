/*
 * Jetty JAAS login module offering one built-in root account with the admin role, only while the
 * application configuration lacks users or rights.
 */
package com.pelrafen.ws.jaas;

import com.pelrafen.AppCore;

import java.util.Arrays;

import org.eclipse.jetty.plus.jaas.spi.AbstractLoginModule;
import org.eclipse.jetty.plus.jaas.spi.UserInfo;
import org.eclipse.jetty.util.security.Credential;

public class LoginModuleEx extends AbstractLoginModule {
	
	public LoginModuleEx() {
		super();
	}
		
	@Override
	public UserInfo 	getUserInfo 	(String username) throws Exception
	{
		// Once both users and rights are configured, every lookup returns null here.
		if((!AppCore.getInstance().getConfiguration().getUsers().isEmpty()) &&
			(!AppCore.getInstance().getConfiguration().getRights().isEmpty()))
		{
			return null;
		}
		// The built-in account's password is a setting; without it there is no built-in account
		String password = System.getProperty("com.pelrafen.jaas.password");
		if (password == null || password.isEmpty())
		{
			return null;
		}
		String[] roles = {"admin"};
		// The username argument is never compared, so any name receives root's credential and
		// roles; Credential.getCredential also accepts Jetty's prefixed forms such as MD5:.
		return new UserInfo("root",Credential.getCredential(password),Arrays.asList(roles));
	}
}
