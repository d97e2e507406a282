/*
 * Stand-in for the core: the host that the web application connects to over TCP for its
 * configuration, its state changes and its actions. It is not the real core; it only speaks the
 * same framing so that the application can be started and tried on this machine.
 *
 * Run: java stubs/CoreStub.java [port] [setup file]   (defaults: 22212, stubs/core-setup.txt)
 *
 * - When the application's "SLAVE ... CONNECTED" event arrives, it sends the reacts of the setup
 *   file, one a line: sourceType|sourceId|action|key<value>,key<value>
 * - Each line typed on standard input is sent as a react in the same form (OBJECT_STATE,
 *   NEW_EVENT, CREATE_GRAY, DELETE_CAM, ...). A NEW_EVENT without id or time gets them here.
 * - It prints every object it receives (DO_REACT, AREA reacts, REQUEST_EVENTS, ...).
 * - It answers REQUEST_EVENTS with RESPONSE_EVENTS made of the NEW_EVENT reacts it has sent.
 *
 * Frame: 0xFFFF, version (2 bytes, low first), name length, 0, name ("Msg", "Event", "React"),
 * then source type, source id and action as MFC strings, the parameter count (2 bytes) and the
 * key/value pairs as MFC strings. Strings are windows-1252, the code page of culture "en".
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreStub {

    static final Charset CP = Charset.forName("windows-1252");
    static final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    static final List<Obj> sentEvents = new CopyOnWriteArrayList<>();
    static final AtomicInteger eventIds = new AtomicInteger(1);
    static List<String> setup;

    /** One framed object: its class name and the Msg fields. */
    static class Obj {
        String name = "React";
        String type = "";
        String id = "";
        String action = "";
        Map<String, String> params = new LinkedHashMap<>();

        /** sourceType|sourceId|action|key<value>,key<value> */
        static Obj parse(String line) {
            String[] t = line.split("\\|", 4);
            Obj o = new Obj();
            o.type = t[0];
            o.id = t.length > 1 ? t[1] : "";
            o.action = t.length > 2 ? t[2] : "";
            if (t.length > 3 && !t[3].isEmpty()) {
                for (String pv : t[3].split(">,")) {
                    int lt = pv.indexOf('<');
                    String v = pv.substring(lt + 1);
                    o.params.put(pv.substring(0, lt), v.endsWith(">") ? v.substring(0, v.length() - 1) : v);
                }
            }
            return o;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name).append(' ').append(type).append('|').append(id).append('|').append(action).append('|');
            String sep = "";
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(sep).append(e.getKey()).append('<').append(e.getValue()).append('>');
                sep = ",";
            }
            return sb.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 22212;
        setup = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/core-setup.txt"))) {
            if (!l.trim().isEmpty() && !l.startsWith("#")) {
                setup.add(l.trim());
            }
        }
        Thread console = new Thread(CoreStub::readConsole);
        console.setDaemon(true);
        console.start();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Core stand-in listening on TCP " + port);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        }
    }

    static void readConsole() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    broadcast(Obj.parse(line.trim()));
                }
            }
        } catch (IOException e) {
            System.out.println("Console: " + e);
        }
    }

    static void serve(Socket s) {
        System.out.println("Connected: " + s.getRemoteSocketAddress());
        OutputStream out = null;
        try {
            out = s.getOutputStream();
            clients.add(out);
            InputStream in = s.getInputStream();
            while (true) {
                Obj o = read(in);
                System.out.println("<- " + o);
                if ("SLAVE".equals(o.type) && "CONNECTED".equals(o.action)) {
                    for (String l : setup) {
                        send(out, Obj.parse(l));
                    }
                } else if ("REQUEST_EVENTS".equals(o.action)) {
                    send(out, respondEvents(o));
                }
            }
        } catch (IOException e) {
            System.out.println("Disconnected: " + e);
        } finally {
            clients.remove(out);
        }
    }

    static void broadcast(Obj o) {
        if ("NEW_EVENT".equals(o.action)) {
            o.params.putIfAbsent("id", Integer.toString(eventIds.getAndIncrement()));
            o.params.putIfAbsent("time", new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date()));
            sentEvents.add(o);
        }
        for (OutputStream out : clients) {
            try {
                send(out, o);
            } catch (IOException e) {
                System.out.println("Send failed: " + e);
            }
        }
    }

    /** The NEW_EVENT reacts sent so far that fit the request, newest first. */
    static Obj respondEvents(Obj req) {
        Obj r = new Obj();
        r.type = "WEB2";
        r.id = "1";
        r.action = "RESPONSE_EVENTS";
        r.params.put("request_uuid", req.params.get("request_uuid"));
        int count = req.params.containsKey("count") ? Integer.parseInt(req.params.get("count")) : 20;
        SimpleDateFormat web = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat core = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        int i = 0;
        for (int k = sentEvents.size() - 1; k >= 0 && i < count; k--) {
            Map<String, String> e = sentEvents.get(k).params;
            try {
                Date t = core.parse(e.get("time"));
                if (req.params.containsKey("obj_type") && !req.params.get("obj_type").equals(e.get("objtype"))
                        || req.params.containsKey("obj_id") && !req.params.get("obj_id").equals(e.get("objid"))
                        || req.params.containsKey("first_time") && t.before(web.parse(req.params.get("first_time")))
                        || req.params.containsKey("last_time") && t.after(web.parse(req.params.get("last_time")))) {
                    continue;
                }
            } catch (ParseException pe) {
                continue;
            }
            r.params.put("ev.id." + i, e.get("id"));
            r.params.put("ev.objtype." + i, e.get("objtype"));
            r.params.put("ev.objid." + i, e.get("objid"));
            r.params.put("ev.time." + i, e.get("time"));
            r.params.put("ev.description." + i, e.getOrDefault("description", e.get("objaction")));
            r.params.put("ev.param0." + i, e.getOrDefault("objaction", ""));
            r.params.put("ev.param1." + i, e.getOrDefault("objname", ""));
            i++;
        }
        return r;
    }

    static synchronized void send(OutputStream out, Obj o) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xFF);
        b.write(0xFF);
        b.write(1);
        b.write(0);
        b.write(o.name.length());
        b.write(0);
        b.write(o.name.getBytes(CP));
        writeString(b, o.type);
        writeString(b, o.id);
        writeString(b, o.action);
        b.write(o.params.size() & 0xFF);
        b.write(o.params.size() >>> 8);
        for (Map.Entry<String, String> e : o.params.entrySet()) {
            writeString(b, e.getKey());
            writeString(b, e.getValue());
        }
        out.write(b.toByteArray());
        out.flush();
        System.out.println("-> " + o);
    }

    static void writeString(ByteArrayOutputStream b, String s) throws IOException {
        byte[] bytes = (s == null ? "" : s).getBytes(CP);
        if (bytes.length > 254) {
            b.write(0xFF);
            b.write(bytes.length & 0xFF);
            b.write(bytes.length >>> 8);
        } else {
            b.write(bytes.length);
        }
        b.write(bytes);
    }

    static Obj read(InputStream in) throws IOException {
        int bt;
        int run = 0;
        while ((bt = next(in)) == 0xFF || run == 0) {
            run = bt == 0xFF ? run + 1 : 0;
        }
        next(in); // high byte of the version
        int length = next(in);
        next(in); // type
        Obj o = new Obj();
        o.name = readBytes(in, length);
        o.type = readString(in);
        o.id = readString(in);
        o.action = readString(in);
        int count = next(in) | (next(in) << 8);
        if (count == 0xFFFF) {
            count = next(in) | (next(in) << 8) | (next(in) << 16) | (next(in) << 24);
        }
        for (int i = 0; i < count; i++) {
            o.params.put(readString(in), readString(in));
        }
        return o;
    }

    static String readString(InputStream in) throws IOException {
        int length = next(in);
        if (length == 0xFF) {
            length = next(in) | (next(in) << 8);
            if (length == 0xFFFF) {
                length = next(in) | (next(in) << 8) | (next(in) << 16) | (next(in) << 24);
            }
        }
        return readBytes(in, length);
    }

    static String readBytes(InputStream in, int length) throws IOException {
        byte[] buf = new byte[length];
        for (int i = 0; i < length; i++) {
            buf[i] = (byte) next(in);
        }
        return new String(buf, CP);
    }

    static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("end of stream");
        }
        return b;
    }
}
