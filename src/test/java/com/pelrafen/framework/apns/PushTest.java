/*
 * Tests push subscriptions and their delivery. A subscription is created by POST to
 * /rest/subscription/ (JSON or XML) or to /subscription, then read and deleted by device id; a new
 * device of a user replaces that user's old one. NEW_EVENT messages sent as if from the core lead
 * to pushes gathered in TestApp.pushes, each the device id, a space, then the payload. Each test
 * clears that queue before sending, so its polls see only its own pushes, and it deletes the
 * subscriptions that later tests should not reach.
 */
package com.pelrafen.framework.apns;

import static com.pelrafen.TestApp.GUARD;
import static com.pelrafen.TestApp.OPERATOR;
import static com.pelrafen.TestApp.call;
import static com.pelrafen.TestApp.get;
import static com.pelrafen.TestApp.sendToApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrafen.TestApp;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Devices subscribe to push notifications, and new events of the core reach the devices of the
 * users they name.
 */
public class PushTest {

    /**
     * Content type and Accept value handed to call and get.
     */
    private static final String JSON = "application/json";

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    private static TestApp.Response subscribe(String user, String deviceId) throws Exception {
        // Posts a JSON body naming the device, as the given user.
        return call("POST", "/rest/subscription/", user, null, JSON, "{\"deviceId\":\"" + deviceId + "\"}");
    }

    @Test
    public void subscriptionsAreKeptOneADeviceAndOneAUser() throws Exception {
        TestApp.Response created = subscribe(OPERATOR, "a1b2c3d4e5f6");
        assertEquals(201, created.status);
        // The Location header points to the new subscription by its device id.
        assertTrue(created.conn.getHeaderField("Location").endsWith("/rest/subscription/a1b2c3d4e5f6"));
        assertTrue(get("/rest/subscription/a1b2c3d4e5f6", OPERATOR, JSON).body.contains("\"username\":\"operator\""));
        // An XML body is accepted as well, here for the guard.
        assertEquals(201, call("POST", "/rest/subscription/", GUARD, null, "application/xml",
                "<subscription><deviceId>b1b2b3b4b5b6</deviceId></subscription>").status);
        // Listing shows the subscriptions of both users.
        String all = get("/rest/subscription/", OPERATOR, JSON).body;
        assertTrue(all.contains("a1b2c3d4e5f6") && all.contains("b1b2b3b4b5b6"));

        // a new device of the same user replaces the old one
        assertEquals(201, subscribe(OPERATOR, "c1c2c3c4c5c6").status);
        // The operator's earlier device was removed when the new one came in.
        assertEquals(404, get("/rest/subscription/a1b2c3d4e5f6", OPERATOR, JSON).status);

        // These have other characters, five characters, 150 characters, or none, and each is
        // refused with 400.
        for (String bad : new String[] {"bad-id!", "abc12", StringUtils.repeat('a', 150), ""}) {
            assertEquals(bad, 400, subscribe(OPERATOR, bad).status);
        }
        // The refused posts left the operator's current device in place.
        assertEquals(200, get("/rest/subscription/c1c2c3c4c5c6", OPERATOR, JSON).status);

        assertEquals(204, call("DELETE", "/rest/subscription/b1b2b3b4b5b6", GUARD, null, null, null).status);
        // After a 204 delete, the device can no longer be read.
        assertEquals(404, get("/rest/subscription/b1b2b3b4b5b6", GUARD, JSON).status);
    }

    @Test
    public void theSubscriptionServletTakesXml() throws Exception {
        // This servlet takes the server name and user name from the XML itself, with no login, and
        // answers 200 rather than 201.
        assertEquals(200, call("POST", "/subscription", null, null, "application/xml",
                "<subscription><deviceId>d1d2d3d4d5d6</deviceId><servername>srv</servername><username>watcher</username></subscription>").status);
        assertTrue(get("/rest/subscription/d1d2d3d4d5d6", OPERATOR, JSON).body.contains("\"servername\":\"srv\""));
        TestApp.pushes.clear();
        // logins<watcher> names the user whose device gets the push.
        sendToApp("WEB2|1|NEW_EVENT|objtype<CAM>,objid<1>,objaction<MD_START>,objname<Entrance>,id<21>,time<17.12.26 11:00:00>,logins<watcher>");
        String push = TestApp.pushes.poll(10, TimeUnit.SECONDS);
        assertTrue(push, push.startsWith("d1d2d3d4d5d6 ") && push.contains("\"eventId\":\"21\""));
        // A body that is not XML gives 400.
        assertEquals(400, call("POST", "/subscription", null, null, "application/xml", "not xml").status);
        // Removed so that later events do not push to this device.
        call("DELETE", "/rest/subscription/d1d2d3d4d5d6", OPERATOR, null, null, null);
    }

    @Test
    public void newEventsReachTheDevicesOfTheirUsers() throws Exception {
        assertEquals(201, subscribe(OPERATOR, "aa11bb22cc33").status);
        assertEquals(201, subscribe(GUARD, "dd44ee55ff66").status);
        TestApp.pushes.clear();

        // Only the operator is named, so only the operator's device should be pushed to.
        sendToApp("WEB2|1|NEW_EVENT|objtype<CAM>,objid<1>,objaction<MD_START>,objname<Entrance>,id<11>,time<17.12.26 10:00:00>,logins<operator>");
        String push = TestApp.pushes.poll(10, TimeUnit.SECONDS);
        assertTrue(push, push.startsWith("aa11bb22cc33 "));
        // MD_START becomes the alert Motion detected, and badge 1 marks the first push to that
        // device.
        assertTrue(push, push.contains("\"alert\":\"Motion detected\"") && push.contains("\"badge\":1"));
        assertTrue(push, push.contains("\"eventId\":\"11\"") && push.contains("\"objectId\":\"CAM:1\""));
        // No second push arrives within a second.
        assertNull(TestApp.pushes.poll(1, TimeUnit.SECONDS));

        // With no logins, both devices get a push, and their order is not fixed, so the two pushes
        // are checked together.
        sendToApp("WEB2|1|NEW_EVENT|objtype<GRAY>,objid<1>,objaction<ALARM>,objname<Door>,id<12>,time<17.12.26 10:01:00>");
        String first = TestApp.pushes.poll(10, TimeUnit.SECONDS);
        String second = TestApp.pushes.poll(10, TimeUnit.SECONDS);
        String both = first + "\n" + second;
        assertTrue(both, both.contains("aa11bb22cc33 ") && both.contains("dd44ee55ff66 ") && both.contains("Ray alarm"));
        // The badge counts pushes to each device: the operator's second gives 2, the guard's first
        // gives 1.
        assertTrue(both, both.contains("\"badge\":2") && both.contains("\"badge\":1"));

        assertEquals(204, call("DELETE", "/rest/subscription/dd44ee55ff66", GUARD, null, null, null).status);
        // Once the guard's device is deleted, only the operator's device gets this event, and it
        // is its third push.
        sendToApp("WEB2|1|NEW_EVENT|objtype<CAM>,objid<2>,objaction<REC>,objname<Yard>,id<13>,time<17.12.26 10:02:00>");
        push = TestApp.pushes.poll(10, TimeUnit.SECONDS);
        assertTrue(push, push.startsWith("aa11bb22cc33 ") && push.contains("Recording started") && push.contains("\"badge\":3"));
        assertNull(TestApp.pushes.poll(1, TimeUnit.SECONDS));
    }
}
