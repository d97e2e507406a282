package com.pelrafen.archive;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Date formats used between the web clients, this application and the core. The formats are
 * thread-safe, so one instance serves every request. Times are in this machine's time zone.
 */
public class Utils {

	/** The core's date and time of an event, e.g. "17.12.26 10:00:00". */
	public static final FastDateFormat INTL_ddMMyy_HHmmss = FastDateFormat.getInstance("dd.MM.yy HH:mm:ss");
	/** The core's date, e.g. "17.12.26". */
	public static final FastDateFormat INTL_ddMMyy = FastDateFormat.getInstance("dd.MM.yy");
	/** The core's time with milliseconds, e.g. "10:00:00.250". */
	public static final FastDateFormat INTL_HHmmssSSS = FastDateFormat.getInstance("HH:mm:ss.SSS");
	/** The bounds of an event journal request, e.g. "2026-12-17 10:00:00". */
	public static final FastDateFormat INTLWEB_dateTime = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static final String YYYY = "yyyy";
	public static final String YYYY_MM = "yyyy-MM";
	public static final String YYYY_MM_DD = "yyyy-MM-dd";

	private static final FastDateFormat RFC3339 = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssXXX");
	private static final FastDateFormat RFC3339_MS = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	private Utils() {
	}

	/**
	 * Parses the whole text strictly with the pattern: "2026-13" or "2026-1x" give null, as does
	 * null.
	 */
	public static Date parse(String text, String pattern) {
		if (text == null) {
			return null;
		}
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
		df.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = df.parse(text, pos);
		return pos.getIndex() == text.length() ? date : null;
	}

	/**
	 * Takes "2026-12-17T10:00:00Z", offsets such as "+03:00" and fractions of a second.
	 */
	public static Date parseRFC3339Date(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("No date", 0);
		}
		try {
			return Date.from(OffsetDateTime.parse(text.toUpperCase(Locale.ENGLISH), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException(text, e.getErrorIndex());
		}
	}

	/**
	 * Gives null for null.
	 */
	public static String toRFC3339String(Date date) {
		return date == null ? null : RFC3339.format(date);
	}

	public static String toRFC3339MsString(Date date) {
		return date == null ? null : RFC3339_MS.format(date);
	}
}
