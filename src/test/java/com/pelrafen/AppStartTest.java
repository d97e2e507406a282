package com.pelrafen;

import static com.pelrafen.TestApp.OPERATOR;
import static com.pelrafen.TestApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelrafen.itvclient.common.NativeUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application that InitializationServlet builds connects to the core, takes its configuration
 * and serves it to logged-in users.
 */
public class AppStartTest {

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void servesTheCoresConfigurationToItsUsers() throws Exception {
        TestApp.Response list = get("/rest/configuration/", OPERATOR, "application/json");
        assertEquals(200, list.status);
        assertTrue(list.body.contains("\"id\":\"CAM:1\"") && list.body.contains("\"id\":\"GRELE:1\""));
        // no VIEW right for CAM:3
        assertFalse(list.body.contains("CAM:3"));

        assertEquals("Test product/4.8.2", get("/version", null, null).body.trim());
    }

    /** A video frame, as VideoFrame reads it, with no data; the link stays up for what follows. */
    @Test
    public void readsAVideoFrameFromTheCoreAndGoesOn() throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        NativeUtils.writeShort(frame, NativeUtils.MFC_OBJ_DELIM);
        NativeUtils.writeShort(frame, (short) 2);
        frame.write(10);
        frame.write(0);
        frame.write("VideoFrame".getBytes(StandardCharsets.US_ASCII));
        NativeUtils.writeMFCString(frame, "VIDEO1");
        NativeUtils.writeInt(frame, 1);
        NativeUtils.writeMFCString(frame, "f1");
        for (int i = 0; i < 6; i++) {
            NativeUtils.writeShort(frame, (short) 1);
        }
        // milliseconds, delay, sequence, file count, color, width, height, format, data size
        for (int i = 0; i < 9; i++) {
            NativeUtils.writeInt(frame, 0);
        }
        NativeUtils.writeMFCString(frame, "");
        TestApp.coreReceived.clear();
        TestApp.sendBytesToApp(frame.toByteArray());
        TestApp.sendToApp("WEB2|1|REPORT_GET|date<2026-12-01>,period<day>");
        assertNotNull(TestApp.coreReceives("REPORT_SET"));
    }

    @Test
    public void refusesWrongPasswordsAndMissingLogins() throws Exception {
        assertEquals(401, get("/rest/configuration/", "operator:wrong", "application/json").status);
        assertEquals(401, get("/rest/configuration/", "nobody:secret", "application/json").status);
        assertEquals(401, get("/rest/configuration/", null, "application/json").status);
    }
}
