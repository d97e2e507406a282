/*
 * Jersey provider supplying a JSON-aware JAXB context for the model classes listed in types. The
 * context is built once in the constructor with natural JSON notation, so JSON output follows the
 * beans' structure; construction fails if JAXB rejects any listed class. getContext hands out this
 * shared context only for an exact class match.
 */
package com.pelrafen.ws.json;

import com.pelrafen.itvclient.model.Camera;
import com.pelrafen.itvclient.model.ObjectComputer;
import com.pelrafen.itvclient.model.ObjectCustom;
import com.pelrafen.itvclient.model.OrionProPart;
import com.pelrafen.itvclient.model.OrionProPult;
import com.pelrafen.itvclient.model.OrionProS2KSP1Relay;
import com.pelrafen.itvclient.model.OrionProS2kKDL;
import com.pelrafen.itvclient.model.OrionProS2kKDLReader;
import com.pelrafen.itvclient.model.OrionProS2kKDLZone;
import com.pelrafen.itvclient.model.OrionProUo4s;
import com.pelrafen.itvclient.model.OrionProUo4sRelay;
import com.pelrafen.itvclient.model.OrionProUo4sZone;
import com.pelrafen.itvclient.model.Ray;
import com.pelrafen.itvclient.model.Rele;
import com.pelrafen.itvclient.model.map.Karta;
import com.pelrafen.itvclient.model.map.Point;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.api.json.JSONJAXBContext;

import java.util.Arrays;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;

@Provider
public class JAXBContextResolver implements ContextResolver<JAXBContext> {

	private JAXBContext context;
    /**
     * Raw Class array; it feeds both the context and the membership test in getContext, so a class
     * added here is bound and served together.
     */
    private Class[] types = { Camera.class, Ray.class , Rele.class , Karta.class, Point.class 
		, OrionProS2KSP1Relay.class ,OrionProS2kKDLZone.class	,OrionProPult.class
		,OrionProPart.class	,OrionProS2kKDL.class		,OrionProS2kKDLReader.class
		,OrionProUo4s.class	,OrionProUo4sRelay.class	,OrionProUo4sZone.class
		, ObjectComputer.class, ObjectCustom.class};

	public JAXBContextResolver() throws Exception {
		// Built once per resolver instance and reused for every matching request.
		this.context = new JSONJAXBContext(JSONConfiguration.natural().build(), types);
	}

	/**
	 * Matching uses equals on classes: Camera.class yields the shared context, while List.class or
	 * a Camera subclass yields null.
	 */
	@Override
	public JAXBContext getContext(Class<?> objectType) {
		// Other types get Jersey's own context: this one can't bind them.
		return Arrays.asList(types).contains(objectType) ? context : null;
	}
}
