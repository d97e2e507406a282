/*
 * Exercises the archive REST endpoints of the test application, which is started once for the
 * class and shared by every test in it. A month path gives the days that hold recordings, and a
 * day path gives recording intervals that the splitThreshold parameter can merge. Malformed dates
 * and unknown cameras answer 404, and a Windows login is accepted or refused by the video server.
 * The month test also reads the query the application passed on to the video server from
 * TestApp.videoQueries, so it clears that queue before making its request.
 */
package com.pelrafen.archive;

import static com.pelrafen.TestApp.GUARD;
import static com.pelrafen.TestApp.OPERATOR;
import static com.pelrafen.TestApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrafen.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A camera's archive as the video server's web server tells it, and the users whose Windows
 * password that server checks.
 */
public class ArchiveTest {

    /**
     * Accept header handed to get, so the answers come back as JSON.
     */
    private static final String JSON = "application/json";

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void daysOfAMonthWithRecordings() throws Exception {
        // Emptied first, so the queries taken below can only come from this test's request.
        TestApp.videoQueries.clear();
        String days = get("/rest/archive/CAM:1/2026-12", GUARD, JSON).body;
        // Counts matches by splitting: two days with an empty records array give three pieces, so
        // length - 1 is 2.
        assertEquals(days, 2, days.split("\"records\":\\[\\]").length - 1);
        // A day's id is the RFC 3339 form of that local date, here the one parsed from 2026-12-03.
        assertTrue(days.contains("\"id\":\"" + Utils.toRFC3339String(Utils.parse("2026-12-03", Utils.YYYY_MM_DD))));
        String query = TestApp.videoQueries.take();
        // Configuration fetches can come before the archive query, so they are skipped until
        // another query appears.
        while (query.startsWith("/config.properties")) {
            query = TestApp.videoQueries.take();
        }
        // The camera id is URL-encoded, with its colon sent as %3A, and the month is passed
        // unchanged with the arc.days command.
        assertTrue(query, query.startsWith("/action.do?version=4.9.0.0&video_in=CAM%3A1&command=arc.days&month=2026-12"));
        // The caller's login is passed on at the end of the query.
        assertTrue(query, query.endsWith("&login=guard"));

        // A month with no recordings gives an empty JSON array rather than an error.
        assertEquals("[]", get("/rest/archive/CAM:1/2026-11", GUARD, JSON).body);
    }

    @Test
    public void recordingsByDayJoinedWhenTheGapIsBelowTheThreshold() throws Exception {
        String apart = get("/rest/archive/CAM:1/2026-12-01?days=3", OPERATOR, JSON).body;
        // With no threshold, the three days starting at 2026-12-01 hold four separate intervals.
        assertEquals(apart, 4, apart.split("\"from\"").length - 1);
        // With splitThreshold=60000, two intervals are merged, leaving three; the merged one runs
        // from 08:00 to 09:00 UTC.
        String joined = get("/rest/archive/CAM:1/2026-12-01?days=3&splitThreshold=60000", OPERATOR, JSON).body;
        assertEquals(joined, 3, joined.split("\"from\"").length - 1);
        assertTrue(joined.contains("{\"from\":\"" + Utils.toRFC3339String(Utils.parseRFC3339Date("2026-12-01T08:00:00Z"))
                + "\",\"to\":\"" + Utils.toRFC3339String(Utils.parseRFC3339Date("2026-12-01T09:00:00Z")) + "\"}"));
        // An XML Accept header gives the same data as records elements.
        assertTrue(get("/rest/archive/CAM:1/2026-12-01", OPERATOR, "application/xml").body.contains("<records><from>"));
    }

    @Test
    public void malformedDatesAndUnknownCamerasAre404() throws Exception {
        // Month 13 is refused as malformed, not rolled into the next year.
        assertEquals(404, get("/rest/archive/CAM:1/2026-13", OPERATOR, JSON).status);
        assertEquals(404, get("/rest/archive/CAM:1/2026-12-xx", OPERATOR, JSON).status);
        // A date without separators does not fit either date pattern.
        assertEquals(404, get("/rest/archive/CAM:1/20261201", OPERATOR, JSON).status);
        // The date is well formed, but the camera CAM:9 is unknown.
        assertEquals(404, get("/rest/archive/CAM:9/2026-12", OPERATOR, JSON).status);
    }

    @Test
    public void windowsLoginsAreCheckedByTheVideoServer() throws Exception {
        assertEquals(200, get("/rest/actions/", GUARD, JSON).status);
        // The same login with another password is refused by the video server's check.
        assertEquals(401, get("/rest/actions/", "guard:other", JSON).status);
    }
}
