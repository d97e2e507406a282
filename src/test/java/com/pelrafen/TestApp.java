/*
 * Runs the web application in Jetty with loopback peers that the tests play: an HTTP video server,
 * a TLS push gateway and a TCP core that replays a fixed configuration. Tests then drive the
 * application over HTTP through get, call and open, act as the core through sendToApp and
 * sendBytesToApp, and read what the peers received from the static queues. start() must finish
 * first, because it sets port, which every request URL uses, and waits until the core connection
 * exists, which sets coreOut. Writes to coreOut are serialized on the coreReceived monitor, so
 * test threads and the core thread cannot interleave frames.
 */
package com.pelrafen;

import com.pelrafen.itvclient.common.Event;
import com.pelrafen.itvclient.common.Msg;
import com.pelrafen.itvclient.common.NativeUtils;
import com.pelrafen.itvclient.common.React;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as InitializationServlet builds it, in Jetty, once for all tests, against
 * a core, a video server and an APNS gateway that the tests play. The core sends the
 * configuration below when the application's slave connects. Users: operator / secret, and guard,
 * whose Windows password (winpass) the video server checks. The rights hide CAM:3, the hidden
 * macro 2 and map layer 2. The counter's maxDelay is 3 s.
 */
public class TestApp {

    /**
     * Falls back to the parent directory when the basedir property is unset; the webapp, metadata
     * and background paths all resolve against it.
     */
    public static final File BASEDIR = new File(System.getProperty("basedir", ".."));
    /**
     * Pairs are "login:password"; open Base64-encodes one of them as a Basic Authorization header.
     */
    public static final String OPERATOR = "operator:secret";
    public static final String GUARD = "guard:winpass";

    /** What the core received from the application, except its slave's registration. */
    public static final BlockingQueue<Msg> coreReceived = new LinkedBlockingQueue<Msg>();
    /** "token payload" of each notification the gateway received. */
    public static final BlockingQueue<String> pushes = new LinkedBlockingQueue<String>();
    /** The queries the video server was asked. */
    public static final BlockingQueue<String> videoQueries = new LinkedBlockingQueue<String>();

    /**
     * Zero means not started; start() sets it only once Jetty has bound, and later calls return at
     * once.
     */
    private static int port;
    /**
     * Set by the core thread when the application connects, so it stays null until that connection
     * exists.
     */
    private static OutputStream coreOut;

    /**
     * Being synchronized, together with the port check, makes repeated calls from several test
     * classes start everything only once.
     */
    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        // Deletes the data directory under the working directory so each JVM starts without data
        // left by earlier runs.
        File run = new File("").getAbsoluteFile();
        FileUtils.deleteDirectory(new File(run, "data"));

        // Binds an ephemeral loopback port. Every request is recorded as path plus "?" plus raw
        // query, so a request without a query is recorded with "?null".
        HttpServer video = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        video.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            videoQueries.add(ex.getRequestURI().getPath() + "?" + q);
            String body = "";
            int status = 200;
            // The login check answers 200 only when the query holds the guard's credentials in
            // exactly this order; otherwise it answers 401 with no body.
            if (ex.getRequestURI().getPath().equals("/config.properties")) {
                status = q.contains("login=guard&password=winpass") ? 200 : 401;
            } else if (q.contains("command=arc.days") && q.contains("month=2026-12")) {
                body = "2026-12-01\n2026-12-03\n";
            } else if (q.contains("command=arc.records")) {
                // Four start|end records. The first two are 20 s apart, and the last one falls on
                // the second listed day.
                body = "2026-12-01T08:00:00Z|2026-12-01T08:30:00Z\n2026-12-01T08:30:20Z|2026-12-01T09:00:00Z\n"
                        + "2026-12-01T12:00:00Z|2026-12-01T12:15:00Z\n2026-12-03T10:00:00Z|2026-12-03T10:05:00Z\n";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean a body of unknown
            // length.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        video.start();

        // The gateway runs first so its system properties are in place before the webapp starts
        // below.
        startGateway(run);

        // One map with two layers over the same background. Layer 1 holds camera 1 at (100, 120),
        // and layer 2 is empty. The &amp; keeps the XML well formed.
        File maps = new File(run, "maps.xml");
        String background = new File(BASEDIR, "stubs/map-background.png").getAbsolutePath();
        FileUtils.writeStringToFile(maps, "<maps><map><objid>1</objid><name>Building A&amp;B</name>"
                + layer(1, background, "<object><view_type>1</view_type><type>CAM</type><id>1</id><center_x>100</center_x><center_y>120</center_y></object>")
                + layer(2, background, "") + "</map></maps>", StandardCharsets.UTF_8);

        // Reacts in the text form sourceType|sourceId|action|key<value>, sent in this order. First
        // come the product setup with the video server's port and the maps path, then the video
        // slave's connection, then the two users, then the seven objects and the rights. The
        // object count must match the wait at the end of start().
        final String[] setup = {
            "WEB2|1|SETUP|product<Test product>,version<4.8.2>,token<t1>,media_type<application/json>,HTTP.id.count<1>,"
                + "HTTP.id.0<1>,HTTP.name.0<Video>,HTTP.slave_id.0<VIDEO1>,HTTP.web_port.0<" + video.getAddress().getPort()
                + ">,data<" + maps.getAbsolutePath() + ">",
            "WEB2|1|SLAVE_CONNECTED|slave_id<VIDEO1>,SOCKET<127.0.0.1>",
            "WEB2|1|ADD_RIGHTS|id<1>,PERSON.login.count<2>,PERSON.id.0<1>,PERSON.login.0<operator>,PERSON.pwd.0<#-312456890>,"
                + "PERSON.win.0<>,PERSON.id.1<2>,PERSON.login.1<Guard>,PERSON.pwd.1<#1>,PERSON.win.1<guard>",
            "WEB2|1|ADD_OBJECTS|OBJECT.id.count<7>,OBJECT.type.0<CAM>,OBJECT.id.0<1>,OBJECT.name.0<Entrance>,OBJECT.region_id.0<1>,"
                + "OBJECT.type.1<CAM>,OBJECT.id.1<2>,OBJECT.name.1<Yard>,OBJECT.region_id.1<1>,"
                + "OBJECT.type.2<CAM>,OBJECT.id.2<3>,OBJECT.name.2<Server room>,OBJECT.region_id.2<2>,"
                + "OBJECT.type.3<GRAY>,OBJECT.id.3<1>,OBJECT.name.3<Door>,OBJECT.region_id.3<1>,"
                + "OBJECT.type.4<GRELE>,OBJECT.id.4<1>,OBJECT.name.4<Siren>,OBJECT.region_id.4<1>,"
                + "OBJECT.type.5<MACRO>,OBJECT.id.5<1>,OBJECT.name.5<Lights on>,MACRO.hidden.5<0>,"
                + "OBJECT.type.6<MACRO>,OBJECT.id.6<2>,OBJECT.name.6<Service>,MACRO.hidden.6<1>,"
                + "RIGHTS.id.count<1>,RIGHTS.id.0<1>,RIGHTS.value.0<CAM|1|9 CAM|2|9 GRAY|1|1 GRELE|1|3 MACRO|1|1 MACRO|2|1 MAPLAYER|1|1>"
        };
        // Accepts a single connection. The read loop ends only through an exception, which is
        // printed, for example when the stream ends.
        final ServerSocket core = new ServerSocket(0);
        Thread coreThread = new Thread(() -> {
            try (Socket s = core.accept()) {
                coreOut = s.getOutputStream();
                InputStream in = s.getInputStream();
                while (true) {
                    Msg m = readObject(in);
                    // The setup is written from this reader thread, so it goes out before any
                    // later frame from the application is handled.
                    if ("SLAVE".equals(m.getSourceType()) && "CONNECTED".equals(m.getAction())) {
                        for (String line : setup) {
                            sendToApp(line);
                        }
                    } else {
                        coreReceived.add(m);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        coreThread.setDaemon(true);
        coreThread.start();

        // Points the application at the metadata directory under basedir.
        System.setProperty("AXXON_JAVA_ROOT", new File(BASEDIR, "stubs/metadata").getAbsolutePath());
        File override = new File(run, "override-web.xml");
        // The override descriptor adds two init parameters to the servlet named init: the core's
        // ephemeral port and a counter delay of 3000 ms.
        FileUtils.writeStringToFile(override, "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.0\">"
                + "<servlet><servlet-name>init</servlet-name><init-param><param-name>com.pelrafen.core.port</param-name>"
                + "<param-value>" + core.getLocalPort() + "</param-value></init-param><init-param><param-name>com.pelrafen.counter.maxdelay"
                + "</param-name><param-value>3000</param-value></init-param></servlet></web-app>",
                StandardCharsets.UTF_8);
        // Port 0 lets Jetty choose a free port; the actual port is read after start.
        Server server = new Server(0);
        WebAppContext ctx = new WebAppContext(new File(BASEDIR, "src/main/webapp").getAbsolutePath(), "/");
        // Classes then load from the test classpath first, so AppCore below is the same class, and
        // the same singleton, that the application uses.
        ctx.setParentLoaderPriority(true);
        ctx.setOverrideDescriptor(override.getAbsolutePath());
        server.setHandler(ctx);
        server.start();
        port = server.getConnectors()[0].getLocalPort();

        // Polls every 100 ms for up to 20 s until the configuration holds all seven objects from
        // ADD_OBJECTS.
        long until = System.currentTimeMillis() + 20000;
        while (AppCore.getInstance().getConfiguration() == null
                || AppCore.getInstance().getConfiguration().getObjects().size() < 7) {
            if (System.currentTimeMillis() > until) {
                throw new IllegalStateException("The application got no configuration from the core");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Builds a 640 by 480 layer named "Layer <id>" and inserts the objects XML verbatim.
     */
    private static String layer(int id, String background, String objects) {
        return "<layer><objid>" + id + "</objid><name>Layer " + id + "</name><width>640</width><height>480</height>"
                + "<absolute_path>" + background + "</absolute_path>" + objects + "</layer>";
    }

    /** A TLS gateway with a key pair made by keytool, which the application's messenger trusts. */
    private static void startGateway(File run) throws Exception {
        // The key store is regenerated on each start with the running JDK's keytool. The IP SAN
        // lets hostname checks pass for connections to 127.0.0.1.
        File p12 = new File(run, "apns.p12");
        Files.deleteIfExists(p12.toPath());
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "apns", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", p12.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the gateway presents its certificate and does not ask
        // the client for one.
        tls.init(kmf.getKeyManagers(), null, null);
        final ServerSocket gateway = tls.getServerSocketFactory().createServerSocket(0);
        Thread t = new Thread(() -> {
            // Each accepted connection gets its own daemon reader. An accept failure ends the
            // loop.
            while (true) {
                try {
                    final Socket s = gateway.accept();
                    Thread reader = new Thread(() -> readNotifications(s));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        // The same key store becomes the trust store for the whole JVM, so any TLS client in this
        // JVM trusts the self-signed certificate. It is also handed to the application as the push
        // certificate, together with the gateway address.
        System.setProperty("javax.net.ssl.trustStore", p12.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("AXXON_JAVA_APNS_CERT", p12.getAbsolutePath());
        System.setProperty("AXXON_JAVA_APNS_PASSWORD", "changeit");
        System.setProperty("AXXON_JAVA_APNS_GATEWAY", "127.0.0.1:" + gateway.getLocalPort());
    }

    /** Command 1: identifier, expiry, token length and token, payload length and payload. */
    private static void readNotifications(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            // Reads frames while the command byte is 1. Any other byte stops reading and closes
            // the socket through try-with-resources. The two ints skipped here are the identifier
            // and the expiry.
            while (in.readUnsignedByte() == 1) {
                in.readInt();
                in.readInt();
                byte[] token = new byte[in.readUnsignedShort()];
                in.readFully(token);
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                // Hex of the token, two digits per byte: the bytes 0x0a and 0xff give "0aff".
                StringBuilder hex = new StringBuilder();
                for (byte b : token) {
                    hex.append(String.format("%02x", b));
                }
                pushes.add(hex + " " + new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // the messenger closed the connection
        }
    }

    /** Reads one object as the application's transports frame it. */
    private static Msg readObject(InputStream in) throws IOException {
        // Skips bytes until a run of 0xFF ends. For FF FF 01 00 05 00 "Event", run goes to 1 and
        // then 2, and 01 ends the loop as the low byte of the version.
        int bt;
        int run = 0;
        while ((bt = in.read()) == 0xFF || run == 0) {
            if (bt < 0) {
                throw new IOException("end of stream");
            }
            run = (bt == 0xFF) ? run + 1 : 0;
        }
        // The version is two bytes, low byte first: 01 00 gives 1. The byte after the name length
        // is skipped.
        int version = bt | (in.read() << 8);
        int length = in.read();
        in.read();
        String name = NativeUtils.readString(in, length);
        // Event and React get their own classes, and any other name is read as a plain Msg.
        // Msg.read consumes the rest of the frame for that version.
        Msg m = "Event".equals(name) ? new Event() : "React".equals(name) ? new React() : new Msg();
        m.read(in, version);
        return m;
    }

    /** Sends a react in Msg's text form to the application, as the core. */
    public static void sendToApp(String line) throws IOException {
        // The lock also covers the core thread, which calls this method while sending the setup.
        synchronized (coreReceived) {
            new React(line).write(coreOut);
        }
    }

    /** Sends bytes to the application as the core: an object that the application only reads. */
    public static void sendBytesToApp(byte[] bytes) throws IOException {
        synchronized (coreReceived) {
            coreOut.write(bytes);
        }
    }

    /** The next object the core receives with this action, or null after 5 s. */
    public static Msg coreReceives(String action) throws InterruptedException {
        // The deadline is fixed at 5 s overall. Objects with other actions are polled and dropped,
        // so later calls no longer see them. Once the deadline passes, poll returns null at once.
        long until = System.currentTimeMillis() + 5000;
        Msg m;
        while ((m = coreReceived.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (action.equals(m.getAction())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Keeps the connection so that tests can read the response headers.
     */
    public static class Response {
        public final int status;
        public final byte[] bytes;
        public final String body;
        public final HttpURLConnection conn;

        Response(int status, byte[] bytes, HttpURLConnection conn) {
            this.status = status;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.conn = conn;
        }
    }

    public static Response get(String path, String user, String accept) throws IOException {
        return call("GET", path, user, accept, null, null);
    }

    public static HttpURLConnection open(String method, String path, String user) throws IOException {
        // The URL is the path appended to the loopback address at start()'s port. Reads time out
        // after 20 s, and a null user sends no Authorization header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(20000);
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return c;
    }

    public static Response call(String method, String path, String user, String accept, String contentType, String body)
            throws IOException {
        HttpURLConnection c = open(method, path, user);
        if (accept != null) {
            c.setRequestProperty("Accept", accept);
        }
        // Content-Type is set only together with a body, and the body is written before the
        // response code is requested.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Statuses of 400 and above read the error stream. When that stream is null, the response
        // bytes are empty.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        }
        return new Response(status, buf.toByteArray(), c);
    }
}
