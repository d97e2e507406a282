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
		if((!AppCore.getInstance().getConfiguration().getUsers().isEmpty()) &&
			(!AppCore.getInstance().getConfiguration().getRights().isEmpty()))
		{
			return null;
		}
		String[] roles = {"admin"};
		UserInfo ui = new UserInfo("root",Credential.getCredential("root"),Arrays.asList(roles)); 
		return ui;
	}
}
