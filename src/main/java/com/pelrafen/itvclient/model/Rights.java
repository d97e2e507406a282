/*
 * Holds permission bitmasks keyed by strings, parsed from a space-separated text of type|id|bits
 * tokens. The bits combine the VIEW, CONTROL, CONFIGURATION and HISTORY flags. A check builds its
 * key as type plus '|' plus id, then requires every requested bit to be set.
 */
package com.pelrafen.itvclient.model;

import com.pelrafen.itvclient.model.base.Factory;
import com.pelrafen.itvclient.model.base.ObjectClass;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class Rights extends BaseObject
{

	/**
	 * Each flag is a distinct bit, so a stored value such as 9 means VIEW plus HISTORY.
	 */
	public final static int VIEW = 0x01;
	public final static int CONTROL = 0x01<<1;
	public final static int CONFIGURATION = 0x01<<2;
	public final static int HISTORY = 0x01<<3;
	
	private Map<String, Integer> values = new HashMap<String, Integer>();
	private String value;
	
	public Rights(String extId, String name, String value)
	{
		super(Factory.getInstance().getObjectClass(ObjectClass.RIGHTS_ID), extId, name);
		SetPermissions(value);
	}
	public void SetPermissions(String val)
	{
		this.value+=val;
		// Each token splits at its last '|', so "CAM|1|9" stores 9 under key "CAM|1". A token with
		// no '|' or with a non-numeric tail throws, and a repeated key keeps the later value.
		StringTokenizer st = new StringTokenizer(val, " ", false);
		String token;
		while(st.hasMoreTokens())
		{
			token = st.nextToken();
			SetPermissions(token.substring(0, token.lastIndexOf('|')), 
					Integer.parseInt(token.substring(token.lastIndexOf('|')+1))); 
		}
	}
	void SetPermissions(String id, int permissions)
	{
		values.put(id, permissions);
	}
	void SetPermissions(String type, String id, int permissions)
	{
		SetPermissions(type+"|"+id, permissions);
	}
	/**
	 * Unknown keys yield 0, so they grant nothing.
	 */
	int GetPermissions(String id)
	{
		if(values.containsKey(id))
			return values.get(id);
		else
			return 0;
	}
	int GetPermissions(String type, String id)
	{
		return GetPermissions(type+"|"+id);
	}
	/**
	 * True only if all requested bits are present: with 9 stored, asking for VIEW|CONTROL gives
	 * 9&3=1, not 3, so the result is false.
	 */
	public boolean hasPermissions(String type, String id, int permissions)
	{
		return ((GetPermissions(type, id)&permissions) == permissions);
	}
	/**
	 * Masks the stored bits and writes them back, creating the key with 0 if it was absent.
	 */
	void FilterPermissions(String type, String id, int permissionsFilter)
	{
		SetPermissions(type, id, GetPermissions(type, id)&permissionsFilter);
	}
	public static String buildId(String id)
	{
		return buildId(Factory.getInstance().getObjectClass(ObjectClass.RIGHTS_ID), id);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Rights {");
		sb.append("id : ").append(getId()).append(", ");
		sb.append("name : ").append(getName()).append(", ");
		sb.append("value : ");
		
		for(Map.Entry<String, Integer> e: values.entrySet())
			sb.append(e.getKey()+'|'+e.getValue().toString()+' ');
		sb.append('}');
		return sb.toString();
	}
	
	/**
	 * Parses a sample rights string and discards the result.
	 */
	public static void main(String[] args) 
	{
		new Rights("", "", "CAM|1|9 CAM|10|9 CAM|17|9 CAM|18|9 CAM|2|9 CAM|19|9 CAM|20|9 CAM|11|9 CAM|12|9 CAM|13|9 CAM|14|9 CAM|15|9 CAM|16|9 CAM|21|9 CAM|22|9 CAM|3|9 CAM|23|9 CAM|24|9 CAM|25|9 CAM|26|9 CAM|27|9 CAM|28|9 CAM|29|9 CAM|30|9 CAM|31|9 CAM|32|9 CAM|4|9 CAM|33|9 CAM|34|9 CAM|35|9 CAM|36|9 CAM|37|9 CAM|38|9 CAM|39|9 CAM|40|9 CAM|41|9 CAM|42|9 CAM|5|9 CAM|43|9 CAM|44|9 CAM|45|9 CAM|46|9 CAM|47|9 CAM|48|9 CAM|64|9 CAM|6|9 CAM|7|9 CAM|8|9 CAM|61|9 CAM|60|9 CAM|54|9 CAM|53|9 CAM|62|9 CAM|55|9 CAM|9|9 CAM|65|11 CAM|66|11 CAM|67|11 CAM|68|11 CAM|69|11 CAM|70|11 CAM|71|11 CAM|72|11 CAM|73|11 CAM|63|9 CAM|74|11 CAM|56|9 CAM|57|9 CAM|52|9 CAM|51|9 CAM|50|9 CAM|49|9 CAM|58|9");
	}

}
