/*
 * Exercises the configuration REST interface of the test application, which is started once for
 * the whole class. Requests go through the TestApp helpers `get` and `call`, and each test checks
 * status codes and body fragments. Some tests feed core messages in with `sendToApp` and then poll
 * until the application has applied them. Others check with `coreReceives` what the application
 * forwarded to the core. All tests share the same running application, so state changed by one
 * test, such as logins, names or points, stays visible to the others.
 */
package com.pelrafen.ws;

import static com.pelrafen.TestApp.OPERATOR;
import static com.pelrafen.TestApp.call;
import static com.pelrafen.TestApp.coreReceives;
import static com.pelrafen.TestApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrafen.TestApp;
import com.pelrafen.itvclient.common.Msg;
import com.pelrafen.security.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a client reads of the configuration and runs on it: objects, object classes, macros, maps
 * and the points placed on them.
 */
public class ConfigurationJobsTest {

    /**
     * Accept type for most requests; the image requests pass null instead.
     */
    private static final String JSON = "application/json";

    /**
     * Runs once before every test, so all tests share one application and its core connection.
     */
    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void objectsTheirStatesAndActions() throws Exception {
        assertTrue(get("/rest/configuration/CAM:1", OPERATOR, JSON).body.contains("\"name\":\"Entrance\""));
        assertEquals(404, get("/rest/configuration/CAM:9", OPERATOR, JSON).status);
        // CAM:3 gets 401 for this operator, unlike the unknown CAM:9, which gets 404.
        assertEquals(401, get("/rest/configuration/CAM:3", OPERATOR, JSON).status);

        String cams = get("/rest/configuration/?objectClass=CAM", OPERATOR, JSON).body;
        assertTrue(cams.contains("CAM:1") && cams.contains("CAM:2") && !cams.contains("GRAY"));
        String page = get("/rest/configuration/?objectClass=CAM&page=2&pageItems=1", OPERATOR, JSON).body;
        // With one item per page, page 2 must hold exactly one camera; indexOf equals lastIndexOf
        // only when "CAM:" occurs once.
        assertTrue(page.contains("CAM:") && page.indexOf("CAM:") == page.lastIndexOf("CAM:"));

        assertTrue(get("/rest/configuration/GRELE:1/state", OPERATOR, JSON).body.contains("\"id\":\"off\""));
        TestApp.Response image = get("/rest/configuration/GRELE:1/state/image.png", OPERATOR, null);
        assertEquals(200, image.status);
        assertEquals("image/png", image.conn.getContentType());
        String actions = get("/rest/configuration/CAM:1/state/actions", OPERATOR, JSON).body;
        assertTrue(actions.contains("\"id\":\"REC\"") && actions.contains("Start recording"));
        assertTrue(get("/rest/configuration/CAM:1", OPERATOR, "application/xml").body.contains("<name>Entrance</name>"));

        // the core's text is in its code page, both ways
        TestApp.sendToApp("WEB2|1|UPDATE_CAM|id<2>,objname<Cour arrière>,region_id<1>");
        // sendToApp does not wait for the update to be applied, so the loop polls for up to 5
        // seconds until the new name appears.
        String yard = "";
        for (long until = System.currentTimeMillis() + 5000; !yard.contains("Cour") && System.currentTimeMillis() < until;) {
            yard = get("/rest/configuration/CAM:2", OPERATOR, JSON).body;
        }
        // The accented character must survive the trip from the core's code page to the JSON body;
        // the last body read is the failure message.
        assertTrue(yard, yard.contains("\"name\":\"Cour arrière\""));
    }

    /** A session whose login the core no longer lists is refused, not failed. */
    @Test
    public void aLoginThatIsNoLongerConfiguredSeesNothing() throws Exception {
        String pwd = Utils.getEnryptedPassword("viewpass");
        // Configures login "viewer" with the encrypted password, then retries until that login is
        // accepted.
        TestApp.sendToApp("WEB2|1|ADD_RIGHTS|id<2>,PERSON.login.count<1>,PERSON.id.0<3>,PERSON.login.0<viewer>,PERSON.pwd.0<" + pwd + ">,PERSON.win.0<>");
        TestApp.Response first = get("/rest/configuration/", "viewer:viewpass", JSON);
        for (long until = System.currentTimeMillis() + 5000; first.status != 200 && System.currentTimeMillis() < until;) {
            first = get("/rest/configuration/", "viewer:viewpass", JSON);
        }
        String cookie = "";
        // Keeps each cookie's name=value part, joined by "; ", so later requests can reuse the
        // session without credentials.
        for (String c : first.conn.getHeaderFields().get("Set-Cookie")) {
            cookie += c.split(";")[0] + "; ";
        }
        // Lists "viewer2" in place of "viewer", then waits until basic auth as "viewer" is
        // refused.
        TestApp.sendToApp("WEB2|1|ADD_RIGHTS|id<2>,PERSON.login.count<1>,PERSON.id.0<3>,PERSON.login.0<viewer2>,PERSON.pwd.0<" + pwd + ">,PERSON.win.0<>");
        while (get("/rest/configuration/", "viewer:viewpass", JSON).status != 401) {
            Thread.sleep(100);
        }
        // The old session still gets 200 on the list, but 401 on a single object.
        assertEquals(200, statusWithCookie("/rest/configuration/", cookie));
        assertEquals(401, statusWithCookie("/rest/configuration/CAM:1", cookie));
    }

    /**
     * Sends only the cookie, with no credentials, so the status reflects the session alone.
     */
    private static int statusWithCookie(String path, String cookie) throws Exception {
        HttpURLConnection c = TestApp.open("GET", path, null);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Accept", JSON);
        return c.getResponseCode();
    }

    @Test
    public void actionsAndMacrosRunOnTheCore() throws Exception {
        // Clears what the core has received so far, so coreReceives sees only this test's
        // messages.
        TestApp.coreReceived.clear();
        assertEquals(204, call("PUT", "/rest/configuration/CAM:1/state/actions/REC/execute", OPERATOR, null, null, null).status);
        Msg react = coreReceives("DO_REACT");
        assertEquals("CAM", react.getParam("source_type"));
        assertEquals("1", react.getParam("source_id"));
        assertEquals("REC", react.getParam("action"));
        // An unknown action answers 404 and forwards nothing to the core.
        assertEquals(404, call("PUT", "/rest/configuration/CAM:1/state/actions/NOPE/execute", OPERATOR, null, null, null).status);

        String macros = get("/rest/actions/", OPERATOR, JSON).body;
        assertTrue(macros.contains("Lights on") && !macros.contains("Service"));
        // Macro 2 is not in the visible list ("Service" is absent), so reading it gives 404.
        assertEquals(404, get("/rest/actions/2", OPERATOR, JSON).status);
        assertEquals(204, call("PUT", "/rest/actions/1/execute", OPERATOR, null, null, null).status);
        react = coreReceives("DO_REACT");
        assertEquals("MACRO", react.getParam("source_type"));
        assertEquals("RUN", react.getParam("action"));
        // Only two DO_REACT messages were sent: the REC action and the macro run.
        assertNull("nothing more was sent", coreReceives("DO_REACT"));
    }

    @Test
    public void objectClassesWithTheirStatesAndActions() throws Exception {
        assertTrue(get("/rest/objectClasses/", OPERATOR, JSON).body.contains("\"id\":\"GRELE\""));
        assertEquals(404, get("/rest/objectClasses/NOPE", OPERATOR, JSON).status);
        String states = get("/rest/objectClasses/CAM/states", OPERATOR, "application/xml").body;
        // The XML state list must not expose "condition".
        assertTrue(states.contains("<id>armed_recording</id>") && !states.contains("condition"));
        assertTrue(get("/rest/objectClasses/CAM/states/armed", OPERATOR, JSON).body.contains("\"importance\":60"));
        assertTrue(get("/rest/objectClasses/GRELE/states/on/actions/ON", OPERATOR, JSON).body.contains("Switch on"));
        assertEquals(404, get("/rest/objectClasses/CAM/states/armed/actions/NOPE", OPERATOR, JSON).status);
        assertEquals(200, get("/rest/objectClasses/CAM/states/armed/image.png", OPERATOR, null).status);
    }

    @Test
    public void mapsShowTheLayersTheUserMaySee() throws Exception {
        assertTrue(get("/rest/kartas/", OPERATOR, JSON).body.contains("\"name\":\"Building A&B\""));
        String layers = get("/rest/kartas/1/layers/", OPERATOR, JSON).body;
        // Only layers the operator may see are listed: layer 1 with CAM:1, but not layer 2.
        assertTrue(layers.contains("Layer 1") && layers.contains("CAM:1") && !layers.contains("Layer 2"));
        assertEquals(404, get("/rest/kartas/1/layers/2", OPERATOR, JSON).status);
        assertEquals(404, get("/rest/kartas/9/layers/", OPERATOR, JSON).status);

        // The number in the file name sets the width; the height of 75 shows the image kept the
        // map's proportions.
        TestApp.Response png = get("/rest/kartas/1/layers/1/100.png", OPERATOR, null);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.bytes));
        assertEquals(200, png.status);
        assertEquals(100, image.getWidth());
        assertEquals(75, image.getHeight());
    }

    @Test
    public void pointsArePutReadAndDeleted() throws Exception {
        String points = "/rest/kartas/1/layers/1/points/";
        assertEquals(204, call("PUT", points + "CAM:1", OPERATOR, null, JSON, "{\"angle\":45,\"x\":10,\"y\":20}").status);
        assertEquals(204, call("PUT", points + "GRAY:1", OPERATOR, null, "application/xml",
                "<point><angle>0</angle><x>1.5</x><y>2.5</y></point>").status);
        // A second PUT on the same id replaces the point rather than adding one.
        assertEquals(204, call("PUT", points + "CAM:1", OPERATOR, null, JSON, "{\"angle\":90,\"x\":11,\"y\":21}").status);

        // The read-back shows the replaced values, serialized as doubles (90.0, 11.0).
        assertTrue(get(points + "CAM:1", OPERATOR, JSON).body.contains("\"id\":\"CAM:1\",\"angle\":90.0,\"x\":11.0"));
        String list = get(points, OPERATOR, JSON).body;
        assertTrue(list.contains("GRAY:1") && list.contains("CAM:1"));
        // Points belong to one layer, so layer 2 does not list CAM:1.
        assertFalse(get("/rest/kartas/1/layers/2/points/", OPERATOR, JSON).body.contains("CAM:1"));

        // After a 204 DELETE, reading the same point gives 404.
        assertEquals(204, call("DELETE", points + "GRAY:1", OPERATOR, null, null, null).status);
        assertEquals(404, get(points + "GRAY:1", OPERATOR, JSON).status);

    }
}
