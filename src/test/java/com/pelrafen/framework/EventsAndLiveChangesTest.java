/*
 * Tests event queries and change notifications, with the test standing in for the core:
 * coreReceives takes what the application sent, and sendToApp answers as the core would. A request
 * that waits for the core's answer runs on the clients pool through getLater, so the test thread
 * is free to answer it meanwhile. Long-polling /msg connections are opened before a change is sent
 * and then read line by line. CometD calls share the static browserCookie, so they go through
 * cometd in order: handshake, subscribe, connect.
 */
package com.pelrafen.framework;

import static com.pelrafen.TestApp.OPERATOR;
import static com.pelrafen.TestApp.coreReceives;
import static com.pelrafen.TestApp.get;
import static com.pelrafen.TestApp.sendToApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrafen.TestApp;
import com.pelrafen.itvclient.common.Msg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core's event journal, asked through the application, and the changes it streams to
 * long-polling and CometD clients.
 */
public class EventsAndLiveChangesTest {

    /**
     * A cached pool gives each blocked request its own thread, so several can wait at once.
     */
    private static final ExecutorService clients = Executors.newCachedThreadPool();

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    /**
     * Returns at once with a Future; the GET runs on the pool, so the caller can answer the core
     * before reading the response.
     */
    private static Future<TestApp.Response> getLater(final String path) {
        return clients.submit(new Callable<TestApp.Response>() {
            public TestApp.Response call() throws Exception {
                return get(path, OPERATOR, "application/json");
            }
        });
    }

    @Test
    public void eventsComeFromTheCoresJournal() throws Exception {
        // Emptied first, so that coreReceives finds this test's request.
        TestApp.coreReceived.clear();
        Future<TestApp.Response> events = getLater("/rest/events/?objectId=CAM:1&count=500&from=2026-12-01T00:00:00Z");
        Msg request = coreReceives("REQUEST_EVENTS");
        assertEquals("operator", request.getParam("login"));
        assertEquals("CAM", request.getParam("obj_type"));
        assertEquals("1", request.getParam("obj_id"));
        // The 500 that was asked for reaches the core as 100.
        assertEquals("100", request.getParam("count"));
        // The from date is passed on in another form; only its start is checked.
        assertTrue(request.getParam("first_time").startsWith("2026-1"));
        // The reply echoes request_uuid so that the application can match it to the waiting
        // request; the fields ev.*.N describe event N, and event 1 has no param0.
        sendToApp("WEB2|1|RESPONSE_EVENTS|request_uuid<" + request.getParam("request_uuid") + ">,"
                + "ev.id.0<7>,ev.objtype.0<CAM>,ev.objid.0<1>,ev.time.0<01.12.26 10:00:00>,ev.description.0<Motion>,ev.param0.0<MD_START>,"
                + "ev.id.1<8>,ev.objtype.1<CAM>,ev.objid.1<1>,ev.time.1<01.12.26 11:00:00>,ev.description.1<Recording>");
        // Waits at most ten seconds for the application to answer the blocked request.
        String body = events.get(10, TimeUnit.SECONDS).body;
        // Type and id are joined as CAM:1, and ev.param0 comes out as params0.
        assertTrue(body, body.contains("\"id\":\"7\",\"objectId\":\"CAM:1\"") && body.contains("\"params0\":\"MD_START\""));
        assertTrue(body.contains("\"description\":\"Recording\""));
    }

    @Test
    public void aBadDateIs400AndACoreThatDoesNotAnswerIs504() throws Exception {
        TestApp.coreReceived.clear();
        // A date that cannot be parsed gives 400.
        assertEquals(400, get("/rest/events/?from=yesterday", OPERATOR, "application/json").status);
        // No one answers this request, so it ends with 504; coreReceives then takes the
        // REQUEST_EVENTS it sent.
        assertEquals(504, get("/rest/events/", OPERATOR, "application/json").status);
        coreReceives("REQUEST_EVENTS");
    }

    @Test
    public void longPollingClientsGetTheChanges() throws Exception {
        HttpURLConnection json = TestApp.open("GET", "/msg", OPERATOR);
        json.setRequestProperty("Accept", "application/json");
        HttpURLConnection xml = TestApp.open("GET", "/msg", OPERATOR);
        xml.setRequestProperty("Accept", "application/xml");
        // Reading the response codes makes sure both long polls are open before the change is
        // sent.
        assertEquals(200, json.getResponseCode());
        assertEquals(200, xml.getResponseCode());

        // A change that the core sends is pushed to every open /msg connection.
        sendToApp("WEB2|1|OBJECT_STATE|obj_type<GRAY>,obj_id<1>,image_state_str<ALARMED>");
        // The JSON change is a single line starting with the action and the object id; it is
        // parsed to read its state.
        JsonNode state = new ObjectMapper().readTree(lineAfter(json, "{\"action\": \"STATE\", \"objectId\": \"GRAY:1\""));
        assertEquals("alarmed", state.get("state").getTextValue());
        // In XML, the objectId line stands alone, and the state follows on the next line.
        assertEquals("<state>alarmed</state>", lineAfter(xml, "<objectId>GRAY:1</objectId>"));
        // Disconnecting ends both long polls.
        json.disconnect();
        xml.disconnect();
    }

    @Test
    public void cometdSubscribersGetTheChanges() throws Exception {
        // The handshake answer carries the clientId that all later messages must repeat; the regex
        // takes it out of that line.
        String handshake = cometd("[{\"channel\":\"/meta/handshake\",\"version\":\"1.0\",\"supportedConnectionTypes\":[\"long-polling\"]}]");
        String clientId = handshake.replaceAll(".*\"clientId\":\"([^\"]+)\".*", "$1");
        // The subscription to /feed/update must succeed, or no change is delivered.
        assertTrue(cometd("[{\"channel\":\"/meta/subscribe\",\"clientId\":\"" + clientId + "\",\"subscription\":\"/feed/update\"}]")
                .contains("\"successful\":true"));
        final String connect = "[{\"channel\":\"/meta/connect\",\"clientId\":\"" + clientId + "\",\"connectionType\":\"long-polling\"}]";
        // A timeout advice of 0 asks the server not to hold this first connect, so the connect
        // below is the one that waits for a delivery.
        cometd(connect.replace("}]", ",\"advice\":{\"timeout\":0}}]"));
        Future<String> next = clients.submit(new Callable<String>() {
            public String call() throws Exception {
                return cometd(connect);
            }
        });
        // Gives the held connect half a second to reach the server before the change is sent.
        Thread.sleep(500);
        // Creating GRAY:5 should reach the subscriber as a CREATE on /feed/update.
        sendToApp("WEB2|1|CREATE_GRAY|id<5>,name<Gate>,region_id<1>");
        String delivered = next.get(20, TimeUnit.SECONDS);
        // The change travels as a JSON string inside the CometD message, so its quotes arrive
        // escaped.
        assertTrue(delivered, delivered.contains("\"channel\":\"/feed/update\"")
                && delivered.contains("\\\"objectId\\\":\\\"GRAY:5\\\"") && delivered.contains("\\\"action\\\":\\\"CREATE\\\""));
    }

    /** The line that starts with start, or the one after it when it is whole; other messages are skipped. */
    private static String lineAfter(HttpURLConnection c, String start) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Skips whole lines of earlier changes until one begins with start.
        while (!(line = in.readLine()).startsWith(start)) {
            // an earlier change
        }
        // An exact match means the data sits on the next line, as in XML; otherwise the matched
        // line itself holds it, as in JSON.
        return line.equals(start) ? in.readLine() : line;
    }

    /**
     * The name=value part of the last Set-Cookie, kept static so that every cometd call sends the
     * same session cookie.
     */
    private static String browserCookie;

    /** CometD holds a long poll only for a client that returns its browser cookie. */
    private static String cometd(String messages) throws Exception {
        // No user is given for CometD requests.
        HttpURLConnection c = TestApp.open("POST", "/cometd", null);
        c.setRequestProperty("Content-Type", "application/json");
        if (browserCookie != null) {
            c.setRequestProperty("Cookie", browserCookie);
        }
        c.setDoOutput(true);
        c.getOutputStream().write(messages.getBytes(StandardCharsets.UTF_8));
        // Reading a header sends the request that the body above was written for.
        String cookie = c.getHeaderField("Set-Cookie");
        if (cookie != null) {
            // Attributes after the first ';' are dropped; only the pair itself is sent back.
            browserCookie = cookie.split(";")[0];
        }
        // Only the first line is returned, which holds the whole JSON array of the answer.
        return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }
}
