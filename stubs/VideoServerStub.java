/*
 * Stand-in for the video server's web server, which answers the web application's archive
 * questions and checks the passwords of users with a Windows login. It is not the real server:
 * its answers are worked out from two text files.
 *
 * Run: java stubs/VideoServerStub.java [port] [recordings file] [users file]
 *      (defaults: 8090, stubs/recordings.txt, stubs/users.txt)
 *
 * GET /action.do?command=arc.days&video_in=CAM:1&month=2026-12
 *     the days of the month with recordings of that camera, one yyyy-MM-dd a line
 * GET /action.do?command=arc.records&video_in=CAM:1&from=<RFC 3339>&to=<RFC 3339>
 *     the recordings that overlap the range, one "start|end" (RFC 3339) a line
 * GET /config.properties?login=...&password=...
 *     200 when the login and password are a line of the users file, else 401
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class VideoServerStub {

    static Path recordings;
    static Path users;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        recordings = Paths.get(args.length > 1 ? args[1] : "stubs/recordings.txt");
        users = Paths.get(args.length > 2 ? args[2] : "stubs/users.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/action.do", VideoServerStub::action);
        server.createContext("/config.properties", VideoServerStub::login);
        server.start();
        System.out.println("Video server stand-in listening on http://127.0.0.1:" + port);
    }

    static void action(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        System.out.println("GET " + ex.getRequestURI());
        String camera = q.getOrDefault("video_in", "");
        StringBuilder out = new StringBuilder();
        if ("arc.days".equals(q.get("command"))) {
            YearMonth month = YearMonth.parse(q.get("month"));
            TreeSet<LocalDate> days = new TreeSet<>();
            for (OffsetDateTime[] r : records(camera)) {
                LocalDate end = local(r[1]);
                for (LocalDate d = local(r[0]); !d.isAfter(end); d = d.plusDays(1)) {
                    if (YearMonth.from(d).equals(month)) {
                        days.add(d);
                    }
                }
            }
            days.forEach(d -> out.append(d).append('\n'));
        } else if ("arc.records".equals(q.get("command"))) {
            OffsetDateTime from = OffsetDateTime.parse(q.get("from"));
            OffsetDateTime to = OffsetDateTime.parse(q.get("to"));
            for (OffsetDateTime[] r : records(camera)) {
                if (r[0].isBefore(to) && r[1].isAfter(from)) {
                    out.append(r[0]).append('|').append(r[1]).append('\n');
                }
            }
        } else {
            reply(ex, 404, "unknown command\n");
            return;
        }
        reply(ex, 200, out.toString());
    }

    static void login(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String wanted = q.get("login") + " " + q.get("password");
        boolean ok = Files.readAllLines(users).stream().map(String::trim).anyMatch(wanted::equals);
        System.out.println("Login " + q.get("login") + (ok ? " accepted" : " refused"));
        reply(ex, ok ? 200 : 401, ok ? "ok\n" : "refused\n");
    }

    /** The recordings of the camera, sorted by start: lines "camera start end". */
    static List<OffsetDateTime[]> records(String camera) throws IOException {
        List<OffsetDateTime[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(recordings)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3 && f[0].equals(camera)) {
                result.add(new OffsetDateTime[] {OffsetDateTime.parse(f[1]), OffsetDateTime.parse(f[2])});
            }
        }
        result.sort((a, b) -> a[0].compareTo(b[0]));
        return result;
    }

    static LocalDate local(OffsetDateTime t) {
        return t.atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
