package com.pelrafen;

import static com.pelrafen.TestApp.OPERATOR;
import static com.pelrafen.TestApp.call;
import static com.pelrafen.TestApp.coreReceives;
import static com.pelrafen.TestApp.get;
import static com.pelrafen.TestApp.sendToApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrafen.archive.Utils;
import com.pelrafen.counter.dao.EventMapper;
import com.pelrafen.counter.model.EventModel;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.itvclient.common.Msg;
import com.pelrafen.itvclient.common.React;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.ibatis.session.SqlSession;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The registry records, the counter's area events and the LPR broker.
 */
public class RegistryCounterBrokerTest {

    private static final String JSON = "application/json";

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void registryRecordsAreWrittenUnderUpperCaseIds() throws Exception {
        assertEquals(204, call("PUT", "/rest/extdb/ab123c", OPERATOR, null, JSON, "{\"driverName\":\"Ann\",\"model\":\"Golf\"}").status);
        assertEquals(204, call("POST", "/rest/extdb/", OPERATOR, null, JSON, "{\"id\":\"xy987z\",\"driverName\":\"Bob\"}").status);
        assertEquals(204, call("PUT", "/rest/extdb/AB123C", OPERATOR, null, JSON, "{\"driverName\":\"Ann\",\"color\":\"blue\"}").status);
        assertEquals(204, call("POST", "/rest/extdb/", OPERATOR, null, JSON, "{\"id\":\"\",\"driverName\":\"Nobody\"}").status);

        String list = get("/rest/extdb/", OPERATOR, JSON).body;
        assertTrue(list, list.contains("{\"id\":\"AB123C\",\"driverName\":\"Ann\",\"model\":null,\"color\":\"blue\""));
        assertTrue(list.contains("\"id\":\"XY987Z\"") && !list.contains("Nobody"));

        assertEquals(204, call("DELETE", "/rest/extdb/XY987Z", OPERATOR, null, null, null).status);
        assertEquals(204, call("DELETE", "/rest/extdb/ab123c", OPERATOR, null, null, null).status);
        list = get("/rest/extdb/", OPERATOR, "application/xml").body;
        assertTrue(list, !list.contains("XY987Z") && !list.contains("AB123C"));
    }

    private static void areaEvent(SqlSession session, String type, String area, String action, String stop) {
        EventModel e = new EventModel(type, area, action);
        e.setDateStop(Utils.parse(stop, "yyyy-MM-dd HH:mm"));
        session.getMapper(EventMapper.class).insert(e);
    }

    @Test
    public void theCounterListsAndSumsTheAreaPassesOfAPeriod() throws Exception {
        SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();
        try {
            areaEvent(session, "AREA", "1", "IN", "2026-11-17 10:00");
            areaEvent(session, "AREA", "1", "OUT", "2026-11-17 11:00");
            areaEvent(session, "AREA", "2", "IN", "2026-11-17 12:00");
            areaEvent(session, "AREA", "1", "PASS_STOP", "2026-11-17 12:00");
            areaEvent(session, "GRAY", "1", "IN", "2026-11-17 12:00");
            areaEvent(session, "AREA", "2", "OUT", "2026-11-19 09:00");
            session.commit();
        } finally {
            session.close();
        }
        String day = get("/rest/counter/?date=2026-11-17&period=day", OPERATOR, JSON).body;
        assertEquals(day, 3, day.split("\"objType\":\"AREA\"").length - 1);
        String week = get("/rest/counter/?date=2026-11-17&period=week", OPERATOR, JSON).body;
        assertEquals(week, 4, week.split("\"objType\":\"AREA\"").length - 1);
        String month = get("/rest/counter/?date=2026-11&period=month", OPERATOR, "application/xml").body;
        assertEquals(month, 4, month.split("<eventModel>").length - 1);
        assertEquals(404, get("/rest/counter/?date=17-11-2026x", OPERATOR, JSON).status);

        String sum = get("/rest/counter/2026-11-17/sum", OPERATOR, JSON).body;
        assertTrue(sum, sum.contains("\"a1In\":1,\"a1Out\":1,\"a2In\":1,\"a2Out\":0"));
        assertEquals(404, get("/rest/counter/2026-1x-17/sum", OPERATOR, JSON).status);
    }

    private static void ray(int id, String state) throws Exception {
        sendToApp("WEB2|1|OBJECT_STATE|obj_type<GRAY>,obj_id<" + id + ">,image_state_str<DISARMED," + state + ">");
    }

    /** Rays 1, 2 and 3 of web.xml: GRAY 3, 4 and 5. Each ray's first report only sets its baseline. */
    private static void baselines() throws Exception {
        for (int id = 3; id <= 5; id++) {
            ray(id, "OFF");
        }
    }

    @Test
    public void rayPassesAreCountedListedAndReportedToTheCore() throws Exception {
        baselines();
        // OUT: ray 2 blocks first and ray 1 clears last; stored at once
        ray(4, "ON"); ray(3, "ON"); ray(4, "OFF"); ray(3, "OFF");
        // IN: ray 1 blocks first and ray 2 clears last; stored after maxDelay
        ray(3, "ON"); ray(4, "ON"); ray(3, "OFF"); ray(4, "OFF");
        String today = DateFormatUtils.format(new Date(), Utils.YYYY_MM_DD);
        String sum = "";
        for (long until = System.currentTimeMillis() + 15000; !sum.contains("\"a1In\":1,") && System.currentTimeMillis() < until;) {
            Thread.sleep(200);
            sum = get("/rest/counter/" + today + "/sum", OPERATOR, JSON).body;
        }
        assertTrue(sum, sum.contains("\"a1In\":1,\"a1Out\":1,"));
        String list = get("/rest/counter/?date=" + today, OPERATOR, JSON).body;
        assertTrue(list, list.contains("\"objId\":\"1\",\"action\":\"OUT\"") && list.contains("\"objId\":\"1\",\"action\":\"IN\""));

        TestApp.coreReceived.clear();
        sendToApp("WEB2|1|REPORT_GET|date<" + today + ">,period<day>");
        Msg report = coreReceives("REPORT_SET");
        assertEquals(today, report.getParam("date"));
        assertEquals("1", report.getParam("e1in"));
        assertEquals("1", report.getParam("e1out"));
    }

    @Test
    public void aFailedPassIsNotCountedAndARay3PassMovesAnInToArea2() throws Exception {
        baselines();
        TestApp.coreReceived.clear();
        // ray 1 alone: the rays were never blocked together
        ray(3, "ON"); ray(3, "OFF");
        Msg failed = coreReceives("PASS_FAIL");
        assertEquals("AREA", failed.getSourceType());
        assertEquals("1", failed.getSourceId());

        ray(3, "ON"); ray(4, "ON"); ray(3, "OFF"); ray(4, "OFF");
        ray(5, "ON"); ray(5, "OFF");
        Msg in = coreReceives("IN");
        assertEquals("2", in.getSourceId());
        String list = get("/rest/counter/?date=" + DateFormatUtils.format(new Date(), Utils.YYYY_MM_DD), OPERATOR, JSON).body;
        assertTrue(list, list.contains("\"objId\":\"2\",\"action\":\"IN\""));
        assertTrue(list, !list.contains("PASS_FAIL"));
    }

    private static React rayReact(int id, String state) {
        return new React("WEB2|1|OBJECT_STATE|obj_type<GRAY>,obj_id<" + id + ">,image_state_str<DISARMED," + state + ">");
    }

    /** After the link comes back, a blocked ray reports ON first: that is its baseline, and its OFF starts no pass. */
    @Test
    public void raysBlockedWhenTheLinkComesBackClearWithoutAPass() throws Exception {
        AppCore core = AppCore.getInstance();
        for (int id = 3; id <= 5; id++) {
            core.onReceive(rayReact(id, "OFF"));
        }
        core.onDisconnect(null);
        core.onConnect(null);
        TestApp.coreReceived.clear();
        for (int id = 3; id <= 5; id++) {
            core.onReceive(rayReact(id, "ON"));
            core.onReceive(rayReact(id, "OFF"));
        }
        assertNull(coreReceives("PASS_STOP"));
    }

    @Test
    public void executeSendsTheAreaActivationToTheCore() throws Exception {
        TestApp.coreReceived.clear();
        assertEquals(204, call("PUT", "/rest/counter/execute?objId=1&date=2026-12-17T10:00:00.250Z", OPERATOR, null, null, null).status);
        Msg react = coreReceives("ACTIVATE");
        Date date = Utils.parseRFC3339Date("2026-12-17T10:00:00.250Z");
        assertEquals("AREA", react.getSourceType());
        assertEquals("1", react.getSourceId());
        assertEquals(Utils.INTL_ddMMyy.format(date), react.getParam("date"));
        assertEquals(Utils.INTL_HHmmssSSS.format(date), react.getParam("time"));

        assertEquals(204, call("PUT", "/rest/counter/execute?objId=1&date=yesterday", OPERATOR, null, null, null).status);
        assertNull(coreReceives("ACTIVATE"));
    }

    @Test
    public void theBrokerGetsCameraAndPlateHexEncoded() throws Exception {
        try (DatagramSocket broker = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            broker.setSoTimeout(5000);
            final int port = broker.getLocalPort();
            Future<TestApp.Response> answer = Executors.newSingleThreadExecutor().submit(() -> call("GET",
                    "/rest/lpr/broker?plate=AB123&camera_name=001&host=127.0.0.1&port=" + port + "&timeout=5000", OPERATOR, null, null, null));
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            broker.receive(p);
            assertEquals("3030314142313233", new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII));
            // "Ok!", hex-encoded
            broker.send(new DatagramPacket("4f6b21".getBytes(StandardCharsets.US_ASCII), 6, p.getSocketAddress()));
            assertEquals("AB123", answer.get(10, TimeUnit.SECONDS).body);

            // a host that web.xml doesn't list
            assertEquals(403, get("/rest/lpr/broker?plate=AB123&camera_name=001&host=127.0.0.2&port=" + port, OPERATOR, null).status);

            get("/rest/lpr/broker?plate=&camera_name=001&host=127.0.0.1&port=" + port, OPERATOR, null);
            broker.setSoTimeout(1000);
            try {
                broker.receive(p);
                throw new AssertionError("an empty plate sent " + p.getLength() + " bytes");
            } catch (SocketTimeoutException expected) {
                // nothing sent
            }
        }
    }
}
