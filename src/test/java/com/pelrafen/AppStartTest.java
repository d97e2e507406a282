package com.pelrafen;

import static com.pelrafen.TestApp.OPERATOR;
import static com.pelrafen.TestApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void refusesWrongPasswordsAndMissingLogins() throws Exception {
        assertEquals(401, get("/rest/configuration/", "operator:wrong", "application/json").status);
        assertEquals(401, get("/rest/configuration/", "nobody:secret", "application/json").status);
        assertEquals(401, get("/rest/configuration/", null, "application/json").status);
    }
}
