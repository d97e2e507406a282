/*
 * Queries the video server's action.do web interface for a camera's archive and turns its
 * line-based answers into Day objects. Both public methods go through request, which builds the
 * URL from the configured VideoServer, adds the login of the username given at construction and
 * returns the trimmed non-empty lines; encode URL-escapes each value. getRecords parses "from|to"
 * lines into Records, merges near ones and groups them by calendar day. An HTTP failure surfaces
 * as UncheckedIOException, while lines that don't parse are dropped.
 */
package com.pelrafen.archive;

import com.pelrafen.AppCore;
import com.pelrafen.archive.model.Day;
import com.pelrafen.archive.model.Record;
import com.pelrafen.itvclient.model.VideoServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the video server's web server (action.do) about a camera's archive on behalf of a user.
 */
public class WebServerWrapper {

  private static Logger log = LoggerFactory.getLogger(WebServerWrapper.class);

  private final String username;

  public WebServerWrapper(final String username) {
    this.username = username;
  }

  /**
   * The days of the month that hold recordings, without their records.
   */
  public List<Day> getDaysWithArchive(final int camId, final Date month) {
    final List<Day> days = new ArrayList<Day>();
    // The month goes out as yyyy-MM, e.g. "2026-12"; each answer line that strictly parses as
    // yyyy-MM-dd becomes a Day with an empty record list, and any other line is dropped.
    for (final String line : request("arc.days", "CAM:" + camId,
        "&month=" + FastDateFormat.getInstance(Utils.YYYY_MM).format(month))) {
      final Date day = Utils.parse(line, Utils.YYYY_MM_DD);
      if (day != null) {
        days.add(new Day(day, new ArrayList<Record>()));
      }
    }
    return days;
  }

  /**
   * The recordings between from and to, by the day they start. Recordings less than
   * splitThreshold seconds apart are joined into one.
   */
  public List<Day> getRecords(final String objId, final Date from, final Date to, final int splitThreshold) {
    final List<Record> records = new ArrayList<Record>();
    for (final String line : request("arc.records", objId,
        "&from=" + encode(Utils.toRFC3339String(from)) + "&to=" + encode(Utils.toRFC3339String(to)))) {
      // StringUtils.split drops empty pieces, so a line such as "|x" yields one part; the missing
      // bounds[1] then throws ArrayIndexOutOfBoundsException and the line is skipped with a
      // warning.
      final String[] bounds = StringUtils.split(line, '|');
      try {
        final Record r = new Record(Utils.parseRFC3339Date(bounds[0]), Utils.parseRFC3339Date(bounds[1]));
        final Record last = records.isEmpty() ? null : records.get(records.size() - 1);
        // Only the previous kept record is compared, so merging relies on the answer arriving in
        // start order. With splitThreshold 5, a record ending 10:00:00 and the next starting
        // 10:00:04 are 4000 ms apart, under 5000, and become one; a later end stretches the kept
        // record, an earlier end leaves it as is.
        if (last != null && r.getFrom().getTime() - last.getTo().getTime() < splitThreshold * 1000L) {
          if (r.getTo().after(last.getTo())) {
            last.setTo(r.getTo());
          }
        } else {
          records.add(r);
        }
      } catch (ParseException | ArrayIndexOutOfBoundsException e) {
        log.warn("Skip record line: " + line);
      }
    }
    final Map<Date, List<Record>> byDay = new TreeMap<Date, List<Record>>();
    for (final Record r : records) {
      // Records are keyed by the midnight of their start day in this machine's time zone, so one
      // running past midnight stays with its start day; the TreeMap hands the days back in date
      // order.
      final Date day = DateUtils.truncate(r.getFrom(), Calendar.DATE);
      if (!byDay.containsKey(day)) {
        byDay.put(day, new ArrayList<Record>());
      }
      byDay.get(day).add(r);
    }
    final List<Day> days = new ArrayList<Day>();
    for (final Map.Entry<Date, List<Record>> e : byDay.entrySet()) {
      days.add(new Day(e.getKey(), e.getValue()));
    }
    return days;
  }

  /**
   * Runs one action.do command and returns the non-empty lines of its answer. The video server's
   * ip is known once its slave has connected; until then it is this machine.
   */
  private List<String> request(final String command, final String videoIn, final String params) {
    final VideoServer vs = AppCore.getInstance().getConfiguration().getVideoserver();
    if (vs == null) {
      throw new IllegalStateException("No video server in the configuration");
    }
    final String ip = vs.getIp() == null ? "127.0.0.1" : vs.getIp();
    final String url = "http://" + ip + ":" + vs.getPort() + "/action.do?version=4.9.0.0&video_in=" + encode(videoIn)
        + "&command=" + command + params + (username == null ? "" : "&login=" + encode(username));
    log.debug("GET " + url);
    final List<String> lines = new ArrayList<String>();
    try {
      final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = in.readLine()) != null) {
          if (!line.trim().isEmpty()) {
            lines.add(line.trim());
          }
        }
      }
    } catch (final IOException e) {
      throw new UncheckedIOException("Video server request failed: " + command, e);
    }
    return lines;
  }

  private static String encode(final String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
