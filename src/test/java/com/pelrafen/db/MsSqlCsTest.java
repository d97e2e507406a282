/*
 * Parses a SQL Server connection string with MsSqlCs.parse and checks the host, port, login,
 * password and single sign-on flag it yields.
 */
package com.pelrafen.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The SQL Server connection string that InitializationServlet reads.
 */
public class MsSqlCsTest {

    @Test
    public void aServerWithoutInstanceAndASqlLoginAreKept() {
        // The port follows a comma in Data Source, and the password a=b keeps its second '=', so
        // each pair is split only at its first '='.
        MsSqlCs cs = MsSqlCs.parse("Data Source=dbhost,1500;User ID=web;Password=a=b;Integrated Security=False");
        assertEquals("dbhost", cs.getHost());
        assertEquals(1500, cs.getPort());
        assertFalse(cs.isUseSso());
        assertEquals("web", cs.getLogin());
        assertEquals("a=b", cs.getPassword());
    }
}
