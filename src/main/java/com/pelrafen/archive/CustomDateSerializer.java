/*
 * Writes each Date that Jackson hands to this serializer as a JSON string, formatted by
 * Utils.toRFC3339String with an offset such as +03:00 or Z in this machine's time zone.
 */
package com.pelrafen.archive;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a date in JSON as RFC 3339 text.
 */
public class CustomDateSerializer extends JsonSerializer<Date> {

	@Override
	public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeString(Utils.toRFC3339String(value));
	}
}
