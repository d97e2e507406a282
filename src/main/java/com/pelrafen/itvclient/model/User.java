/*
 * Describes a user account that carries its password, a Windows-authentication flag and a linked
 * Rights object. It is identified through the user object class taken from the shared Factory.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

public class User extends BaseObject
{
	private String password;
	boolean useWindowsAuth;
	private Rights rights;
	
	public User(String id, String name, String password, Rights rights, boolean useWindowsAuth)
	{
		super(Factory.getInstance().getObjectClass(ObjectClass.USER_ID), id, name);
		this.password = password;
		this.rights = rights;
		this.useWindowsAuth = useWindowsAuth;
	}
	public String getPassword() {
		return password;
	}
	public boolean isUseWindowsAuth() {
		return useWindowsAuth;
	}
	/**
	 * Builds an id for the given value under the user object class, in the same way as
	 * Rights.buildId.
	 */
	public static String buildId(String id)
	{
		return buildId(Factory.getInstance().getObjectClass(ObjectClass.USER_ID), id);
	}
	public Rights getRights() 
	{
		return rights;
	}
	/**
	 * Prints the password as stored and reads rights.getId(), so rights must be non-null here.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("User {");
		sb.append("id : ").append(getId()).append(", ");
		sb.append("name : ").append(getName()).append(", ");
		sb.append("password : ").append(password).append(", ");
		sb.append("winAuth : ").append(useWindowsAuth).append(", ");
		sb.append("rights : ").append(rights.getId()).append(", ");
		sb.append('}');
		return sb.toString();
	}
}
