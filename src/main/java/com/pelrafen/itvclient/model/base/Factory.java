/*
 * Builds a single shared registry of ObjectClass definitions keyed by id, where each State carries
 * a Condition that decides from an incoming Msg whether that state applies. The constructor calls
 * one builder method per object kind and stores each result under oc.getId(). getInstance creates
 * the Factory lazily, and the two public getters read the map. Most builders delegate to getState,
 * which matches an OBJECT_STATE message of a given obj_type whose image_state_str contains a
 * substring. The camera builder instead matches whole tokens through getStateCam, and the Ray and
 * Rele builders write their own Conditions. Every Condition only reads the message and final
 * arguments, so states can be tested against a message in any order.
 */
package com.pelrafen.itvclient.model.base;

import com.pelrafen.itvclient.common.Msg;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Its constructor is protected, so code outside the package that is not a subclass obtains the
 * shared instance through getInstance.
 */
public class Factory {

  /**
   * Maps each class id to its ObjectClass. HashMap.put replaces an existing entry, so a builder
   * returning an id already present would overwrite the earlier definition; ids are expected to be
   * distinct.
   */
  private Map<String, ObjectClass> objectClasses = new HashMap<String, ObjectClass>();

  /**
   * Registration order matters only for duplicate ids, where the last put wins. Each builder call
   * is followed at once by a put of its result under its own id.
   */
  protected Factory() {
    ObjectClass oc = getCameraObjectClass();
    objectClasses.put(oc.getId(), oc);
    
    oc = getRayObjectClass();
    objectClasses.put(oc.getId(), oc);
    
    oc = getReleObjectClass();
    objectClasses.put(oc.getId(), oc);
    
    oc = getStreamingServerObjectClass();
    objectClasses.put(oc.getId(), oc);
    
    oc = getSlaveObjectClass();
    objectClasses.put(oc.getId(), oc);
    
    oc = getCustomObjectClass();
    objectClasses.put(oc.getId(), oc);      
    
    oc = getOrionProRelayS2KSP1ObjectClass(); 
    objectClasses.put(oc.getId(), oc);
    oc = getOrionProPultObjectClass(); 
    objectClasses.put(oc.getId(), oc);
    oc = getOrionProPartObjectClass(); 
    objectClasses.put(oc.getId(), oc);
    oc = getOrionProS2kObjectClass(); 
    objectClasses.put(oc.getId(), oc);
    oc = getOrionProZoneS2KKDLObjectClass(); 
    objectClasses.put(oc.getId(), oc);
    oc = getOrionProS2kReaderObjectClass(); 
    objectClasses.put(oc.getId(), oc);

    oc = getOrionProUo4sObjectClass();
    objectClasses.put(oc.getId(), oc);
    oc = getOrionProUo4sRelayObjectClass();
    objectClasses.put(oc.getId(), oc);
    oc = getOrionProUo4sZoneObjectClass();
    objectClasses.put(oc.getId(), oc);    
    
    oc = getOrionProSignal20ObjectClass(); 
    objectClasses.put(oc.getId(), oc);    
    oc = getOrionProRelaySignal20ObjectClass(); 
    objectClasses.put(oc.getId(), oc);    
    oc = getOrionProZoneSignal20ObjectClass(); 
    objectClasses.put(oc.getId(), oc);   
    
    oc = getMacroObjectClass();
    objectClasses.put(oc.getId(), oc);    
    
    // The rights and user classes get null in place of the State the other classes receive and no
    // addState calls, so they carry no conditions from this class.
    oc = new ObjectClass(ObjectClass.RIGHTS_ID, null);
    objectClasses.put(oc.getId(), oc);
    oc = new ObjectClass(ObjectClass.USER_ID, null);
    objectClasses.put(oc.getId(), oc);
  }
  
  private static Factory _factory = null;

  /**
   * Creates the Factory on the first call and returns that same instance afterwards. Every builder
   * therefore runs at that first call.
   */
  public static Factory getInstance() {
    if (_factory == null) {
      _factory = new Factory();
    }
    return _factory;
  }

  /**
   * Returns null for an id that was never registered, as HashMap.get does.
   */
  public ObjectClass getObjectClass(String id) {
    return objectClasses.get(id);
  }
  
  /**
   * Returns the map's live values view, so iteration follows HashMap ordering rather than
   * registration order.
   */
  public Collection<ObjectClass> getObjectClasses() {
    return objectClasses.values();
  }

  /**
   * Camera state with an empty description; delegates to the five-argument overload.
   */
  private static State getStateCam(final int importance, final String id, final State.Type type, final String[] sttTgt) {
    return getStateCam(importance, id, type, "", sttTgt);
  }  
  
  /**
   * Builds a camera State whose Condition requires an OBJECT_STATE action, obj_type "CAM", and
   * every token in sttTgt among the image_state_str tokens. Matching is by whole token, so "ARMED"
   * does not match inside "DISARMED" or "ALARMED".
   */
  private static State getStateCam(final int importance, final String id, final State.Type type, final String description,
    final String[] sttTgt) {
    return new State(importance, id, type, description,
        new Condition() {
          public boolean isTrue(Msg msg) {
            if (!"OBJECT_STATE".equals(msg.getAction()))
              return false;
            if (!"CAM".equals(msg.getParam("obj_type")))
              return false;
            
            // StringUtils.split treats both ',' and '|' as separators and drops empty tokens. For
            // a missing parameter it returns null, and ArrayUtils.contains on null is false, so
            // the state fails unless sttTgt is empty.
            String[] sttCur = StringUtils.split(msg.getParam("image_state_str"),",|");

            // All targets must be present. For "ALARMED|RECORDING", alarmed ({ALARMED}) and
            // alarmed_recording ({ALARMED, RECORDING}) both match, while armed fails because no
            // token equals "ARMED".
            for (String e : sttTgt) {
              if (!ArrayUtils.contains(sttCur, e)) {                
                return false;
              }
            }
            
            return true;
          }
        });
  }
      
  private ObjectClass getCameraObjectClass() {
    // disabled reads the numeric image_state instead of the string tokens and applies when that
    // value is negative; for example, -1 matches and 0 does not.
    State disabled = new State(100, "disabled", State.Type.NORMAL,
        new Condition() {
          public boolean isTrue(Msg msg) {
            if (!"OBJECT_STATE".equals(msg.getAction()))
              return false;
            if (!"CAM".equals(msg.getParam("obj_type")))
              return false;
            if (msg.getParamInt("image_state") >= 0)
              return false;
            return true;
          }
        });
    
    // disconnected is built first because it is both the State passed to the ObjectClass
    // constructor and the first one added; it requires the token "DETACHED".
    State disconnected = getStateCam(90, "disconnected", State.Type.ALARM, "Camera disconnected", new String[] { "DETACHED" });

    ObjectClass objectClass = new ObjectClass(ObjectClass.CAMERA_ID, disconnected);
    objectClass.addState(disconnected);
    objectClass.addState(disabled);    
    
    State alarmed = getStateCam(70, "alarmed", State.Type.ALARM, "Camera alarm", new String[] { "ALARMED" });
    objectClass.addState(alarmed);    
    // The _rec variants add "RECORDING" to the required tokens and get importance 5 above their
    // base state (75 vs 70, 65 vs 60). A message with "ARMED,RECORDING" therefore matches both
    // armed (60) and armed_recording (65).
    State alarmed_rec = getStateCam(75, "alarmed_recording", State.Type.ALARM, "Camera alarm", new String[] { "ALARMED", "RECORDING" });
    objectClass.addState(alarmed_rec);
    
    // connected and armed share importance 60 and differ only in the required token, "DISARMED" or
    // "ARMED".
    State connected = getStateCam(60, "connected", State.Type.NORMAL, new String[] { "DISARMED" });
    objectClass.addState(connected );
    State connected_rec = getStateCam(65, "connected_recording", State.Type.NORMAL, new String[] { "DISARMED", "RECORDING" });
    objectClass.addState(connected_rec);

    
    State armed = getStateCam(60, "armed", State.Type.NORMAL, new String[] { "ARMED" });
    objectClass.addState(armed);
    State armed_rec = getStateCam(65, "armed_recording", State.Type.NORMAL, new String[] { "ARMED", "RECORDING"});
    objectClass.addState(armed_rec);
    
    return objectClass;
  }
  
  private ObjectClass getRayObjectClass() {
    
    // detached checks only the action, so any DELETE message matches whatever its obj_type, unlike
    // every other Ray state.
    State detached = new State(100, "detached", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"DELETE".equals(msg.getAction())) return false;          
          return true;
        }
    });
    
    // detached is both the constructor's State and the first state added; disconnected, added
    // next, also has importance 100.
    ObjectClass objectClass = new ObjectClass(ObjectClass.RAY_ID, detached);
    objectClass.addState(detached);

    State disconnected = new State(100, "disconnected", State.Type.ALARM, "Ray disconnected",
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction())) return false;       
          if(!"GRAY".equals(msg.getParam("obj_type"))) return false;
          // The Ray conditions search the raw string with lastIndexOf rather than splitting it
          // into tokens. A missing image_state_str reads as empty and matches none.
          return (StringUtils.defaultString(msg.getParam("image_state_str")).lastIndexOf("DETACHED") >= 0);
        }
      });
    objectClass.addState(disconnected);
    
    State connected = new State(90, "connected", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction())) return false;
          if(!"GRAY".equals(msg.getParam("obj_type"))) return false;
          String state = StringUtils.defaultString(msg.getParam("image_state_str"));
          // "connected" and "connectedAlarmed" share importance 90. They are told apart only by
          // whether the string holds the token "ON" ("CONFIRMED" contains ON, not the token).
          if ((state.lastIndexOf("DISARMED") >= 0) && !ArrayUtils.contains(StringUtils.split(state, ",|"), "ON")) {
            return true;
          } else {
            return false;
          }
        }
      });
    objectClass.addState(connected);

    // Mirrors connected with the same DISARMED substring test but requires the token "ON".
    // "DISARMED,ON" lands here, and plain "DISARMED" lands in connected.
    State connectedAlarmed = new State(90, "connectedAlarmed", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction())) return false;
          if(!"GRAY".equals(msg.getParam("obj_type"))) return false;
          String state = StringUtils.defaultString(msg.getParam("image_state_str"));
          return ((state.lastIndexOf("DISARMED") >= 0) && ArrayUtils.contains(StringUtils.split(state, ",|"), "ON")); 
        }
      });
    objectClass.addState(connectedAlarmed);    

    // Because "DISARMED" contains "ARMED" but not "ALARMED", a string like "DISARMED" passes this
    // test as well as the connected test.
    State armed = new State(80, "armed", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction())) return false;
          if(!"GRAY".equals(msg.getParam("obj_type"))) return false;
          String state = StringUtils.defaultString(msg.getParam("image_state_str"));
          // "ALARMED" also contains "ARMED", so it is excluded first
          return (state.lastIndexOf("ALARMED") < 0) && (state.lastIndexOf("ARMED") >= 0);
        }
      });
    objectClass.addState(armed);    
    
    // alarmed, armed, confirmed and confirmedAlarmed all use importance 80. Of these four, alarmed
    // is the only one typed ALARM and given a description.
    State alarmed = new State(80, "alarmed", State.Type.ALARM, "Ray alarmed", 
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction())) return false;
          if(!"GRAY".equals(msg.getParam("obj_type"))) return false;
          String state = StringUtils.defaultString(msg.getParam("image_state_str"));
          return (state.lastIndexOf("ALARMED") >= 0);
        }
      });
    objectClass.addState(alarmed);

    // "CONFIRMED_ALARM" contains "CONFIRMED", so it is excluded here to leave that value to
    // confirmedAlarmed.
    State confirmed = new State(80, "confirmed", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction())) return false;
          if(!"GRAY".equals(msg.getParam("obj_type"))) return false;
          String state = StringUtils.defaultString(msg.getParam("image_state_str"));
          return ((state.lastIndexOf("CONFIRMED_ALARM") < 0) && (state.lastIndexOf("CONFIRMED")>=0));
        }
      });
    objectClass.addState(confirmed);    

    State confirmedAlarmed = new State(80, "confirmedAlarmed", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction())) return false;
          if(!"GRAY".equals(msg.getParam("obj_type"))) return false;
          String state = StringUtils.defaultString(msg.getParam("image_state_str"));
          // This is an exact equality test, unlike the substring tests around it.
          // "CONFIRMED_ALARM,ON" matches neither this state nor confirmed, because confirmed
          // rejects anything holding CONFIRMED_ALARM.
          return "CONFIRMED_ALARM".equals(state);
        }
      });
    objectClass.addState(confirmedAlarmed);
        
    return objectClass;
  }
  
  private ObjectClass getReleObjectClass() {
    // disabled is the only Rele state that guards against a null image_state_str before searching
    // it; it matches DETACHED anywhere in the string.
    State disabled = new State(100, "disabled", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction()))
            return false;
          if(!"GRELE".equals(msg.getParam("obj_type")))
            return false;
          String imgState = msg.getParam("image_state_str");
          if(imgState == null)
            return false;
          return imgState.indexOf("DETACHED") >= 0;
      }
    });

    // on and off compare the whole image_state_str with "ON" or "OFF", so a value such as
    // "ON,DETACHED" matches only disabled.
    State stateON = new State(90, "on", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction()))
            return false;
          if(!"GRELE".equals(msg.getParam("obj_type")))
            return false;
          if(!"ON".equals(msg.getParam("image_state_str")))
            return false;
          return true;
        }
      });

    State stateOFF = new State(90, "off", State.Type.NORMAL,
      new Condition() {
        public boolean isTrue(Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction()))
            return false;
          if(!"GRELE".equals(msg.getParam("obj_type")))
            return false;
          if(!"OFF".equals(msg.getParam("image_state_str")))
            return false;
          return true;
        }
      });
      
    // Unlike most builders here, the State passed to the constructor (off) is not the first one
    // added; disabled is added before it.
    ObjectClass objectClass = new ObjectClass(ObjectClass.RELE_ID, stateOFF);
    objectClass.addState(disabled);
    objectClass.addState(stateON);
    objectClass.addState(stateOFF);
              
    return objectClass;
  }
  
  /**
   * Both states come from getState, so they match OBJECT_STATE messages whose obj_type equals the
   * class id and whose image_state_str contains "NORMAL" or "DISABLE".
   */
  private ObjectClass getStreamingServerObjectClass(){
    final String objClassName = ObjectClass.STREAMING_SERVER_ID;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName, "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName,"DISABLE"));
    
    return objectClass;
  }
  
  private ObjectClass getSlaveObjectClass(){
    // The obj_type compared by getState is the same constant used as the class id, as in all the
    // getState-based builders below.
    State defState = getState(90, "connected", State.Type.NORMAL, ObjectClass.SLAVE, "NORMAL");
    ObjectClass objectClass = new ObjectClass(ObjectClass.SLAVE, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disconnectes", State.Type.NORMAL, ObjectClass.SLAVE, "DISABLE"));

    return objectClass;
  }
  
  private ObjectClass getCustomObjectClass(){
    State defState = getState(90, "normal", State.Type.NORMAL, ObjectClass.CUSTOM_OBJECT, "NORMAL");
    ObjectClass objectClass = new ObjectClass(ObjectClass.CUSTOM_OBJECT, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, ObjectClass.CUSTOM_OBJECT, "DISABLE"));

    return objectClass;
  }
            
  /**
   * failed shares importance 90 with the constructor State normal, and disabled at 100 is the
   * highest here.
   */
  private ObjectClass getOrionProRelayS2KSP1ObjectClass(){
    State defState = getState(90, "normal", State.Type.NORMAL, ObjectClass.ORION_PRO_RELAY_S2000_SP1_ID, "NORMAL");
    ObjectClass objectClass = new ObjectClass(ObjectClass.ORION_PRO_RELAY_S2000_SP1_ID, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, ObjectClass.ORION_PRO_RELAY_S2000_SP1_ID, "DISABLE"));
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, ObjectClass.ORION_PRO_RELAY_S2000_SP1_ID, "FAILED"));    
    return objectClass;
  }
  
  private ObjectClass getOrionProPultObjectClass(){
    State defState = getState(90, "normal", State.Type.NORMAL, ObjectClass.ORION_PRO_PULT, "NORMAL");
    ObjectClass objectClass = new ObjectClass(ObjectClass.ORION_PRO_PULT, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, ObjectClass.ORION_PRO_PULT, "DISABLE"));
    // cracked is the only ALARM state here, at 95, which lies between normal and failed (90) and
    // disabled (100).
    objectClass.addState(getState(95, "cracked", State.Type.ALARM, ObjectClass.ORION_PRO_PULT, "CRACK"));    
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, ObjectClass.ORION_PRO_PULT, "FAILED"));    
    return objectClass;
  }  
  
  private ObjectClass getOrionProPartObjectClass(){
    final String ocname = ObjectClass.ORION_PRO_PART;
    
    // Under substring matching, an image_state_str of "DISARM" also contains "ARM", so such a
    // message satisfies both disarmed and armed, which share importance 90.
    State defState = getState(90, "disarmed", State.Type.NORMAL, ocname, "DISARM");
    ObjectClass objectClass = new ObjectClass(ocname, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, ocname, "DISABLE"));
    objectClass.addState(getState(95, "alarmed", State.Type.ALARM, ocname, "ALARM"));    
    objectClass.addState(getState(90, "armed", State.Type.NORMAL, ocname, "ARM"));    
    return objectClass;
  }

  private ObjectClass getOrionProUo4sObjectClass() {
    final String objClassName = ObjectClass.ORION_PRO_UO_4S;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName, "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName, "DISABLE"));
    objectClass.addState(getState(95, "cracked", State.Type.ALARM, objClassName, "CRACK"));    
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, objClassName, "FAILED"));    
    return objectClass;
  }

  private ObjectClass getOrionProUo4sRelayObjectClass() {
    final String objClassName = ObjectClass.ORION_PRO_RELAY_UO_4S;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName, "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName, "DISABLE"));
    objectClass.addState(getState(90 , "failed", State.Type.NORMAL, objClassName, "FAILED"));    
    return objectClass;
  }

  private ObjectClass getOrionProUo4sZoneObjectClass() {
    final String objClassName = ObjectClass.ORION_PRO_ZONE_UO_4S;
    
    // The zone classes start from an unknown state matching "UNKNOWN" and give alarmed importance
    // 110, the highest here. disarmed (100) outranks armed (90) even though a "DISARM" value
    // contains "ARM" and matches both.
    State defState = getState(90, "unknown", State.Type.NORMAL, objClassName, "UNKNOWN");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    // The six-argument getState attaches a description; in this class only alarmed and fire
    // receive one.
    objectClass.addState(getState(110, "alarmed", State.Type.ALARM, "Rele alarmed", objClassName, "ALARM"));
    objectClass.addState(getState(90, "armed", State.Type.NORMAL, objClassName, "ARM"));
    objectClass.addState(getState(100, "disarmed", State.Type.NORMAL, objClassName, "DISARM"));
    objectClass.addState(getState(90, "fire", State.Type.ALARM, "Rele fire", objClassName, "FIRE"));
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, objClassName , "FAILED"));
    objectClass.addState(getState(90, "disabled", State.Type.NORMAL, objClassName , "DISABLE"));
    return objectClass;
  }
  
  private ObjectClass getOrionProS2kObjectClass(){
    final String objClassName = ObjectClass.ORION_PRO_S2000_KDL;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName, "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName,"DISABLE"));
    objectClass.addState(getState(95, "cracked", State.Type.ALARM, objClassName,"CRACK"));
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, objClassName,"FAILED"));
    
    return objectClass;
  }
  
  private ObjectClass getOrionProS2kReaderObjectClass(){
    final String objClassName = ObjectClass.ORION_PRO_READER_S2000_KDL;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName , "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName,"DISABLE"));
    // closed and alarmed are both ALARM states at 95. closed looks for "ACCESS_CLOSE" as a
    // substring.
    objectClass.addState(getState(95, "closed", State.Type.ALARM, objClassName,"ACCESS_CLOSE"));

    objectClass.addState(getState(95, "alarmed", State.Type.ALARM, objClassName,"ALARM"));
    
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, objClassName,"FAILED"));
    return objectClass;
  }  
  
  private ObjectClass getOrionProZoneS2KKDLObjectClass(){
    State defState = getState(90, "unknown", State.Type.NORMAL, ObjectClass.ORION_PRO_ZONE_S2000_KDL, "UNKNOWN");
    ObjectClass objectClass = new ObjectClass(ObjectClass.ORION_PRO_ZONE_S2000_KDL, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(110, "alarmed", State.Type.ALARM, "Rele alarmed", ObjectClass.ORION_PRO_ZONE_S2000_KDL, "ALARM"));
    objectClass.addState(getState(90, "armed", State.Type.NORMAL, ObjectClass.ORION_PRO_ZONE_S2000_KDL, "ARM"));
    objectClass.addState(getState(100, "disarmed", State.Type.NORMAL, ObjectClass.ORION_PRO_ZONE_S2000_KDL, "DISARM"));
    objectClass.addState(getState(90, "fire", State.Type.ALARM, "Rele fire", ObjectClass.ORION_PRO_ZONE_S2000_KDL, "FIRE"));
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, ObjectClass.ORION_PRO_ZONE_S2000_KDL, "FAILED"));
    objectClass.addState(getState(90, "disabled", State.Type.NORMAL, ObjectClass.ORION_PRO_ZONE_S2000_KDL, "DISABLE"));
    return objectClass;
  }

  private ObjectClass getOrionProSignal20ObjectClass(){
    final String objClassName = ObjectClass.ORION_PRO_SIGNAL_20;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName, "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName, "DISABLE"));
    objectClass.addState(getState(95, "cracked", State.Type.ALARM, objClassName, "CRACK"));
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, objClassName, "FAILED"));
    
    return objectClass;    
  }  
  
  private ObjectClass getOrionProZoneSignal20ObjectClass(){
    final String objClassName = ObjectClass.ORION_PRO_ZONE_SIGNAL_20;
    
    State defState = getState(90, "unknown", State.Type.NORMAL, objClassName , "UNKNOWN");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    // In this zone, armed and disarmed are ALARM-typed at 95 while alarmed and fire sit at 96. A
    // DISARM message again matches both armed and disarmed through the shared "ARM" substring.
    objectClass.addState(getState(95, "armed", State.Type.ALARM, objClassName,"ARM"));
    objectClass.addState(getState(95, "disarmed", State.Type.ALARM, objClassName,"DISARM"));
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName,"DISABLE"));
    objectClass.addState(getState(96, "alarmed", State.Type.ALARM, objClassName,"ALARM"));
    objectClass.addState(getState(96, "fire", State.Type.ALARM, objClassName,"FIRE"));
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, objClassName,"FAILED"));
    return objectClass;
  }  

  private ObjectClass getOrionProRelaySignal20ObjectClass(){
    final String objClassName = ObjectClass.ORION_PRO_RELAY_SIGNAL_20;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName, "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName, "DISABLE"));
    objectClass.addState(getState(90, "failed", State.Type.NORMAL, objClassName, "FAILED"));
    
    return objectClass;    
  }
  
  private ObjectClass getMacroObjectClass(){
    final String objClassName = ObjectClass.MACRO;
    
    State defState = getState(90, "normal", State.Type.NORMAL, objClassName, "NORMAL");
    ObjectClass objectClass = new ObjectClass(objClassName, defState);
    objectClass.addState(defState);
    objectClass.addState(getState(100, "disabled", State.Type.NORMAL, objClassName, "DISABLE"));
    return objectClass;
  }
  
  /**
   * Shortcut that fills the description with an empty string.
   */
  private static State getState(final int importance, final String id, final State.Type type, final String objectType, final String condition){
      return getState(importance, id, type, "", objectType, condition);
  }

  /**
   * Generic builder used by every class builder except those for camera, Ray and Rele. The
   * anonymous Condition closes over the final objectType and condition arguments.
   */
  private static State getState(final int importance, final String id, final State.Type type,
      final String description, final String objectType, final String condition){
    return new State(importance, id, type, description, 
      new Condition(){
          public boolean isTrue (Msg msg) {
          if(!"OBJECT_STATE".equals(msg.getAction()))
              return false;
          // objectType is the receiver of equals, so it must not be null; a message without
          // obj_type simply fails this test.
          if(!objectType.equals(msg.getParam("obj_type")))
            return false;
          // A missing image_state_str fails the state here rather than being read as an empty
          // string.
          String imgState = msg.getParam("image_state_str");
          if(imgState == null)
            return false;
          // contains is a plain substring test that ignores separators and order. "FAILED|DISABLE"
          // therefore matches both the failed and disabled states of a class.
          return imgState.contains(condition);
        }
      });
  }
  
}
