/*
 * Checks the date parsing that request handlers rely on: Utils.parse gives null for text that does
 * not fit its pattern whole, and parseRFC3339Date takes a UTC or offset time, with or without
 * fractions, and throws ParseException for anything else.
 */
package com.pelrafen.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

/**
 * The dates that requests carry: the callers answer 404 or 400 when these give null or throw.
 */
public class UtilsTest {

    @Test
    public void parseTakesOnlyTextThatFitsThePatternWhole() {
        // A month parses to the same instant as the first day of that month.
        assertEquals(Utils.parse("2026-12-01", Utils.YYYY_MM_DD), Utils.parse("2026-12", Utils.YYYY_MM));
        assertNull(Utils.parse("2026-13", Utils.YYYY_MM));
        // February 30 gives null, so parsing does not roll invalid days over into the next month.
        assertNull(Utils.parse("2026-02-30", Utils.YYYY_MM_DD));
        assertNull(Utils.parse("2026-12-01x", Utils.YYYY_MM_DD));
        assertNull(Utils.parse(null, Utils.YYYY));
    }

    @Test
    public void rfc3339TakesUtcAndOffsetsAndRefusesTheRest() throws Exception {
        Date utc = Utils.parseRFC3339Date("2026-12-17T10:00:00Z");
        // 13:00 at +03:00 is the same instant as 10:00Z.
        assertEquals(utc, Utils.parseRFC3339Date("2026-12-17T13:00:00+03:00"));
        // A fraction of .250 adds 250 milliseconds to the whole-second time.
        assertEquals(utc.getTime() + 250, Utils.parseRFC3339Date("2026-12-17T10:00:00.250Z").getTime());
        // A string made by toRFC3339String parses back to the same instant.
        assertEquals(utc, Utils.parseRFC3339Date(Utils.toRFC3339String(utc)));
        // A bare date, a word, a time with no zone and null must each throw.
        for (String bad : new String[] {"2026-12-17", "yesterday", "2026-12-17T10:00:00", null}) {
            try {
                Utils.parseRFC3339Date(bad);
                fail(bad);
            } catch (ParseException expected) {
                // refused
            }
        }
    }
}
