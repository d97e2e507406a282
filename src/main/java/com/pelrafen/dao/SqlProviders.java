package com.pelrafen.dao;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlProviders {

	private static Logger log = LoggerFactory.getLogger(SqlProviders.class);
		
	/**
	 * A null set gives a fixed statement matching only the id 'dummyid'. Otherwise every id
	 * outside the set is deleted, all of them for an empty set. For example, ids a and b'c give: DELETE FROM Point WHERE id NOT
	 * IN ('a', 'b''c').
	 */
	public static String deleteUnexistant(Set<String> ids) {
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM Point");
		if (ids == null) {
			sb.append(" WHERE id IN ('dummyid')");
		} else if (!ids.isEmpty()) {
			sb.append(" WHERE id NOT IN (");
			for (String id : ids) {
				// single quotes are doubled so an id cannot end the SQL literal
				sb.append('\''); sb.append(String.valueOf(id).replace("'", "''")); sb.append('\''); sb.append(", ");
			}
			// Swaps the trailing ", " for the closing parenthesis.
			sb.replace(sb.length()-2, sb.length(), ")");
		}
		log.debug("deleteUnexistant query: "+sb.toString());
		
		return sb.toString();
	}
}
