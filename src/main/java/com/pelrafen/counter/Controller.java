/*
 * Counts passes through three beam sensors whose ON/OFF states arrive as WEB2 OBJECT_STATE reacts,
 * and answers REPORT_GET reacts with counter sums. onReceive hands reacts to OnReact, which sets
 * the state on the matching Ray. Each Ray has this controller as its listener, and OnStateChanged
 * does the counting. Rays 1 and 2 form a pair whose blocking order gives IN or OUT for area 1,
 * while ray 3 records passes for area 2. Finished passes wait in events1 and events2 until one is
 * paired with the other, or until a timer thread that shares lock flushes or drops entries older
 * than maxDelay.
 */
package com.pelrafen.counter;

import com.pelrafen.AppCore;
import com.pelrafen.counter.dao.EventMapper;
import com.pelrafen.counter.model.EventModel;
import com.pelrafen.counter.model.Ray;
import com.pelrafen.counter.model.SumModel;
import com.pelrafen.counter.ws.CounterResource;
import com.pelrafen.dao.ConnectionFactory;
import com.pelrafen.itvclient.common.CObject;
import com.pelrafen.itvclient.common.Event;
import com.pelrafen.itvclient.common.React;
import com.pelrafen.itvclient.common.ReceiverBase;

import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Controller implements ReceiverBase, Ray.StateListener {
  private static Logger log = LoggerFactory.getLogger(Controller.class);

  /**
   * Builds the three Rays from the given ids and keeps the two area ids that events are filed
   * under, plus two millisecond limits. maxDelay is how long a queued event may wait, and
   * fuzzyTreshold is the largest gap still counted as simultaneous.
   */
  public static class Configuration {
    private long maxDelay;
    private long fuzzyTreshold;
    private Ray ray1;
    private Ray ray2;
    private Ray ray3;
    private String area1Id;
    private String area2Id;

    public Configuration(int rayId1, int rayId2, int rayId3, String area1Id, String area2Id, long maxDelay,
        long fuzzyTreshold) {
      this.maxDelay = maxDelay;
      this.fuzzyTreshold = fuzzyTreshold;
      this.ray1 = new Ray(rayId1);
      this.ray2 = new Ray(rayId2);
      this.ray3 = new Ray(rayId3);
      this.area1Id = area1Id;
      this.area2Id = area2Id;
    }

    public String getArea1Id() {
      return area1Id;
    }

    public String getArea2Id() {
      return area2Id;
    }

    public long getMaxDelay() {
      return maxDelay;
    }

    public long getFuzzyTreshold() {
      return fuzzyTreshold;
    }

    public Ray getRay1() {
      return ray1;
    }

    public Ray getRay2() {
      return ray2;
    }

    public Ray getRay3() {
      return ray3;
    }

    /**
     * Returns the first ray whose id matches, or null when none does. Duplicate ids resolve to
     * ray1 before ray2 before ray3.
     */
    private Ray getRay(int id) {
      if (ray1.getId() == id)
        return ray1;
      if (ray2.getId() == id)
        return ray2;
      if (ray3.getId() == id)
        return ray3;
      return null;
    }
  }

  private Configuration cfg;

  /**
   * Guards events1 and events2, which the timer thread also reads and changes. evt1c and evt2c
   * hold the pass in progress at the ray 1/2 pair and at ray 3.
   */
  private final Object lock = new Object();
  /**
   * Finished area-1 passes waiting for a ray-3 pass to pair with. IN passes and fuzzy OUT passes
   * land here.
   */
  private LinkedList<EventModel> events1;
  private EventModel evt1c;
  /**
   * Finished ray-3 passes waiting for an area-1 OUT. The timer drops them once they are older than
   * maxDelay.
   */
  private LinkedList<EventModel> events2;
  private EventModel evt2c;
  private Timer timer;

  public Controller(Configuration _cfg) {
    cfg = _cfg;
    cfg.ray1.setListener(this);
    cfg.ray2.setListener(this);
    cfg.ray3.setListener(this);
    events1 = new LinkedList<>();
    events2 = new LinkedList<>();
    timer = new Timer();
    // Starts 1 s after construction and then runs every 2 s. While a queue's head is older than
    // maxDelay it is removed: events1 heads are sent unchanged as unpaired passes, and events2
    // heads are logged and dropped. SendEventToCore runs with lock held, so OnStateChanged waits
    // on that database write whenever it touches a queue.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        synchronized (lock) {
          EventModel ev = events1.peek();
          while (ev != null && (System.currentTimeMillis() - ev.getDateStart().getTime()) > cfg.getMaxDelay()) {
            ev = events1.poll();
            SendEventToCore(ev);
            ev = events1.peek();
          }
          ev = events2.peek();
          while (ev != null && (System.currentTimeMillis() - ev.getDateStart().getTime()) > cfg.getMaxDelay()) {
            ev = events2.poll();
            log.warn("Sensor 3 passes, but didn't appear in main entrance after "
                + ((System.currentTimeMillis() - ev.getDateStart().getTime()) / 1000)
                + " seconds. Eliminating the event. " + ev);
            ev = events2.peek();
          }
        }
      }
    }, 1000, 2000);
  }

  @Override
  public void onReceive(CObject obj) {
    // Event and React objects are dispatched, and anything else is ignored.
    if (obj instanceof Event) {
      OnEvent((Event) obj);
    } else if (obj instanceof React) {
      OnReact((React) obj);
    }
  }

  @Override
  public void onDisconnect(String slaveId) {
    cfg.getRay1().setConnected(false);
    cfg.getRay2().setConnected(false);
    cfg.getRay3().setConnected(false);
  }

  @Override
  public void onConnect(String slaveId) {
    evt1c = null;
    evt2c = null;
  }

  void OnEvent(Event event) {
  }

  void OnReact(React react) {
    if ("WEB2".equals(react.getSourceType())) {
      if ("OBJECT_STATE".equals(react.getAction())) {
        if ("GRAY".equals(react.getParam("obj_type"))) {
          Ray ray = cfg.getRay(react.getParamInt("obj_id"));
          if (ray != null) {
            // Splits on both ',' and '|', so DISARMED|OFF gives DISARMED and OFF, and a missing
            // param gives an empty array and no change. ON sets the state false and OFF sets it
            // true, applied in token order.
            String[] stt = StringUtils.split(StringUtils.defaultString(react.getParam("image_state_str")), ",|");
            for (String st : stt) {
              if ("ON".equals(st)) {
                ray.setState(false);
              } else if ("OFF".equals(st)) {
                ray.setState(true);
              }
            }
          } else {
            log.error("Ray with id=" + react.getParamInt("obj_id") + " wasn't found");
          }
        }
      } else if ("REPORT_GET".equals(react.getAction())) {
        // Replies to the same source with a REPORT_SET react that carries date and period back
        // along with the four in/out sums.
        String date = react.getParam("date");
        String period = react.getParam("period");
        SumModel sm = CounterResource.getSum(date, period);
        React rr = new React(react.getSourceType(), react.getSourceId(), "REPORT_SET");
        rr.setParam("date", date);
        rr.setParam("period", period);
        rr.setParam("e1in", Integer.toString(sm.getA1In()));
        rr.setParam("e1out", Integer.toString(sm.getA1Out()));
        rr.setParam("e2in", Integer.toString(sm.getA2In()));
        rr.setParam("e2out", Integer.toString(sm.getA2Out()));
        log.info("C->Core report " + rr.toString());
        AppCore.getInstance().send(rr);
      }
    }
  }

  /**
   * Writes the event through the MyBatis mapper and commits. If the insert fails, the session is
   * still closed and the exception propagates, so the core is not told. Only AREA events go on to
   * the core, as a React built from type, id and action.
   */
  public void SendEventToCore(EventModel event) {
    log.debug("C->Db " + event.toString());
    if ("IN".equals(event.getAction()) || "OUT".equals(event.getAction())) {
      log.debug("#### COUNT: " + event.getAction() + "|" + event.getObjId());
    }

    SqlSession session = ConnectionFactory.getInstance().getSqlSessionFactory().openSession();

    try {
      EventMapper mEvent = session.getMapper(EventMapper.class);
      mEvent.insert(event);
      session.commit();
    } finally {
      session.close();
    }
    log.info("C->Core " + event.toString());
    if ("AREA".equals(event.getObjType())) {
      React react = new React(event.getObjType(), event.getObjId(), event.getAction());
      AppCore.getInstance().send(react);
    }
  }

  /**
   * Sends a copy carrying the given action, so the PASS_START, PASS_STOP and PASS_FAIL markers
   * leave the tracked event's own action unchanged.
   */
  public void SendEventToCore(EventModel event, String acton) {
    EventModel em = new EventModel(event);
    em.setAction(acton);
    SendEventToCore(em);
  }

  @Override
  public void OnStateChanged(Ray ray) {
    if (!ray.isConnected()) {
      ray.setConnected(true);
    } else if (cfg.getRay3().equals(ray)) {
      if (cfg.getRay3().isState()) {
        if (evt2c == null) {
          // The ray was blocked when the link came back: no pass started
          return;
        }
        SendEventToCore(evt2c, "PASS_STOP");
        // Pairs this pass with the oldest queued area-1 pass, takes its start times and counts it
        // as IN. With nothing queued, the ray-3 pass waits in events2.
        EventModel evt1 = null;
        synchronized (lock) {
          evt1 = events1.poll();
        }
        if (evt1 != null) {
          // A queued entrance event pairs with this pass: count it as IN
          if ("OUT".equals(evt1.getAction())) {
            log.warn(
                "Switch sequence is fuzzy. It could be IN or OUT. Some PASS just registered in sensor 3. So it is most probable IN|2. Changing OUT->IN "
                    + evt2c);
          }
          evt2c.setDateStart(evt1.getDateStart());
          evt2c.setDateStartEnd(evt1.getDateStartEnd());
          evt2c.setAction("IN");
          evt2c.setFuzzy(true);
          SendEventToCore(evt2c);
        } else {
          synchronized (lock) {
            events2.add(evt2c);
          }
        }
        evt2c = null;
      } else {
        // Ray 3 blocked: a new area-2 OUT gets both stop times now and stays in evt2c until ray 3
        // clears.
        evt2c = new EventModel("AREA", cfg.getArea2Id(), "OUT");
        evt2c.setDateStop(new Date());
        evt2c.setDateStopEnd(new Date());
        SendEventToCore(evt2c, "PASS_START");
      }
    } else {
      log.debug("Ray1: " + cfg.getRay1().isState() + " ;Ray2: " + cfg.getRay2().isState());

      // The first ray to go false picks the direction: ray 1 first gives IN and ray 2 first gives
      // OUT. If both rays are false or both are true, no pass starts.
      if (evt1c == null) {
        if (!cfg.getRay1().isState() && cfg.getRay2().isState()) {
          evt1c = new EventModel("AREA", cfg.getArea1Id(), "IN");
        } else if (cfg.getRay1().isState() && !cfg.getRay2().isState()) {
          evt1c = new EventModel("AREA", cfg.getArea1Id(), "OUT");
        }
        if (evt1c != null)
          SendEventToCore(evt1c, "PASS_START");
      } else {
        // Both false closes the start phase. Exactly one false means one beam has cleared, and
        // each such change overwrites dateStop.
        if (!cfg.getRay1().isState() && !cfg.getRay2().isState()) {
          // Date start end
          evt1c.setDateStartEnd(new Date());
        } else if (!cfg.getRay1().isState() && cfg.getRay2().isState()) {
          // Date stop
          evt1c.setDateStop(new Date());
        } else if (cfg.getRay1().isState() && !cfg.getRay2().isState()) {
          // Date stop
          evt1c.setDateStop(new Date());
        }
      }
      // Both true ends the pass. All four times are needed, so if both rays were never false
      // together, dateStartEnd is missing and the pass fails. With no pass started (a ray was
      // blocked when the link came back), there is nothing to end.
      if (evt1c != null && cfg.getRay2().isState() && cfg.getRay1().isState()) {
        // dateStopEnd
        evt1c.setDateStopEnd(new Date());
        if (!isComplete(evt1c)) {
          // Switches doesn't pass sequence. Event is failed. Skip event.
          evt1c.setFailed(true);
          log.warn("Switch failed. Skip event. " + evt1c);

        } else if ("OUT".equals(evt1c.getAction())) {
          // For OUT, ray 1 is expected to clear last. If another ray cleared last and the stop gap
          // is not under fuzzyTreshold, a start gap under it flips the direction, and otherwise
          // the pass is only marked fuzzy. With a threshold of 100 ms, a 50 ms start gap flips OUT
          // to IN, while a 530 ms gap marks it fuzzy.
          if (!cfg.getRay1().equals(ray) && !isFuzzyStop(evt1c, cfg.getFuzzyTreshold())) {
            if (isFuzzyStart(evt1c, cfg.getFuzzyTreshold())) {
              evt1c.setAction("IN");
              log.warn("Switch sequence changed. Changing OUT->IN " + evt1c);
            } else {
              evt1c.setFuzzy(true);
              log.warn("Switch sequence is fuzzy. It could be IN or OUT." + evt1c);
            }
          }
        } else {
          // The same check for IN, where ray 2 is expected to clear last.
          if (!cfg.getRay2().equals(ray) && !isFuzzyStop(evt1c, cfg.getFuzzyTreshold())) {
            if (isFuzzyStart(evt1c, cfg.getFuzzyTreshold())) {
              evt1c.setAction("OUT");
              log.warn("Switch sequence changed. Changing IN->OUT " + evt1c);
            } else {
              evt1c.setFuzzy(true);
              log.warn("Switch sequence is fuzzy. It could be IN or OUT." + evt1c);
            }
          }
        }
        if (evt1c.isFailed()) {
          SendEventToCore(evt1c, "PASS_FAIL");
          evt1c = null;
        } else {
          EventModel evt2 = null;
          // A fuzzy IN turns into OUT when the oldest queued ray-3 pass ended more than 10 s ago.
          if (evt1c.isFuzzy() && "IN".equals(evt1c.getAction())) {
            // Check if some pass has been recorded by sensor 3 in queue 2
            synchronized (lock) {
              evt2 = events2.peek();
            }
            if (evt2 != null && (System.currentTimeMillis() - evt2.getDateStopEnd().getTime()) > 10 * 1000) {
              evt1c.setAction("OUT");
              log.warn(
                  "Switch sequence is fuzzy. It could be IN or OUT. Some PASS just registered in sensor 3. So it is most probable OUT|2. Changing IN->OUT "
                      + evt1c);
            }
          }

          // An OUT takes the oldest queued ray-3 pass and moves to area 2 with that pass's start
          // times. With none queued, a fuzzy OUT waits in events1 and a plain OUT is sent at once.
          // An IN always waits in events1 for ray 3 or the timer.
          if ("OUT".equals(evt1c.getAction())) {
            // send event 1|2
            synchronized (lock) {
              evt2 = events2.poll();
            }
            if (evt2 != null) {
              // change objId to Area2 if action out
              evt1c.setObjId(cfg.getArea2Id());
              evt1c.setDateStart(evt2.getDateStart());
              evt1c.setDateStartEnd(evt2.getDateStartEnd());
              SendEventToCore(evt1c);
            } else if (evt1c.isFuzzy()) {
              synchronized (lock) {
                events1.add(evt1c);
              }
            } else {
              SendEventToCore(evt1c);
            }
          } else {
            synchronized (lock) {
              // put to queue
              events1.add(evt1c);
            }
          }
          // The queue holds the evt1c object itself, so nulling the field afterwards leaves the
          // queued pass in place.
          SendEventToCore(evt1c, "PASS_STOP");
          evt1c = null;

        }
      }
    }
  }

  /**
   * True when both start times exist and are less than treshold ms apart. For example, times 30 ms
   * apart with a treshold of 100 give true, and a missing time gives false.
   */
  private boolean isFuzzyStart(EventModel e, long treshold) {
    if (e.getDateStart() == null || e.getDateStartEnd() == null)
      return false;
    return (e.getDateStartEnd().getTime() - e.getDateStart().getTime()) < treshold;
  }

  /**
   * The same test on the two stop times.
   */
  private boolean isFuzzyStop(EventModel e, long treshold) {
    if (e.getDateStop() == null || e.getDateStopEnd() == null)
      return false;
    return (e.getDateStopEnd().getTime() - e.getDateStop().getTime()) < treshold;
  }

  private boolean isComplete(EventModel e) {
    return (e.getDateStart() != null && e.getDateStartEnd() != null && e.getDateStop() != null
        && e.getDateStopEnd() != null);
  }

  /**
   * Waits the given number of ms, printing and swallowing any interruption.
   */
  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Feeds obj_id 4 and then 5 going ON 500 ms apart, and 5 s later OFF in the same order. With
   * main's config, ray 1 is blocked first, which starts an IN, and ray 2 clears last as an IN
   * expects.
   */
  public static void in12(Controller ctrl) {
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,ON>,obj_id<4>,obj_type<GRAY>"));
    sleep(500);
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,ON>,obj_id<5>,obj_type<GRAY>"));
    sleep(5000);
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<OFF,DISARMED>,obj_id<4>,obj_type<GRAY>"));
    sleep(500);
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<OFF,DISARMED>,obj_id<5>,obj_type<GRAY>"));
  }

  /**
   * in12 with the ids swapped, so ray 2 is blocked first and an OUT starts.
   */
  public static void out12(Controller ctrl) {
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,ON>,obj_id<5>,obj_type<GRAY>"));
    sleep(500);
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,ON>,obj_id<4>,obj_type<GRAY>"));
    sleep(5000);
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<OFF,DISARMED>,obj_id<5>,obj_type<GRAY>"));
    sleep(500);
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<OFF,DISARMED>,obj_id<4>,obj_type<GRAY>"));
  }

  /**
   * Blocks and clears obj_id 1, which is ray 3 in main's config, 500 ms apart.
   */
  public static void pass3(Controller ctrl) {
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<ON>,obj_id<1>,obj_type<GRAY>"));
    sleep(500);
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<OFF>,obj_id<1>,obj_type<GRAY>"));
  }

  public static void main(String[] args) {
    // Builds a config with ray1 as id 4, ray2 as id 5 and ray3 as id 1, areas "1" and "2", a
    // maxDelay of 30000 ms and a fuzzyTreshold of 100 ms.
    Controller ctrl = new Controller(new Controller.Configuration(4, 5, 1, "1", "2", 30000, 100));
    // State init
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state<18>,__slave_id<slave-pc.example>,"
            + "image_state_str<DISARMED|OFF>," + "state<Disarmed,Normal (off)>,blink_state<0>,"
            + "bmps<zone_ir_disarm|zone_ir_attention>,obj_id<1>,obj_type<GRAY>"));
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state<18>,__slave_id<slave-pc.example>,image_state_str<"
            + "DISARMED|OFF>,state<Disarmed,Normal (off)>," + "blink_state<0>,"
            + "bmps<zone_ir_disarm|zone_ir_attention>," + "obj_id<4>,obj_type<GRAY>"));
    ctrl.onReceive(
        new React("WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state<18>,__slave_id<slave-pc.example>,image_state_str<"
            + "DISARMED|OFF>,state<Disarmed,Normal (off)>," + "blink_state<0>,"
            + "bmps<zone_ir_disarm|zone_ir_attention>," + "obj_id<5>,obj_type<GRAY>"));
    // Only id 4 goes ON and then OFF, so the rays are never false together. dateStartEnd stays
    // unset, and the IN ends as PASS_FAIL.
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<ON,DISARMED>," + "obj_id<4>,obj_type<GRAY>"));
    sleep(530);
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,OFF>," + "obj_id<4>,obj_type<GRAY>"));
    sleep(15000);

    // id 5 then id 4 go ON, which starts an OUT. id 4 clears, and 35 ms later id 5 clears last.
    // That 35 ms stop gap is under 100, so the direction stays OUT.
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<ON,DISARMED>," + "obj_id<5>,obj_type<GRAY>"));
    sleep(530);
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<ON,DISARMED>," + "obj_id<4>,obj_type<GRAY>"));
    sleep(1000);
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,OFF>," + "obj_id<4>,obj_type<GRAY>"));
    sleep(35);
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,OFF>," + "obj_id<5>,obj_type<GRAY>"));
    sleep(10000);

    // OUT again, but id 5 clears first and id 4 (ray 1) clears last, as an OUT expects, so no
    // direction check applies.
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<ON,DISARMED>," + "obj_id<5>,obj_type<GRAY>"));
    sleep(530);
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<ON,DISARMED>," + "obj_id<4>,obj_type<GRAY>"));
    sleep(1000);
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,OFF>," + "obj_id<5>,obj_type<GRAY>"));
    sleep(35);
    ctrl.onReceive(new React(
        "WEB2|1|OBJECT_STATE|int_obj_id<1>,image_state_str<DISARMED,OFF>," + "obj_id<4>,obj_type<GRAY>"));
    sleep(1000);

  }
}
