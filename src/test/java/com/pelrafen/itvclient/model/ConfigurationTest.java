/*
 * Builds a Configuration from a SETUP message before each test, then feeds it ADD_RIGHTS and
 * ADD_OBJECTS, and records each listener callback as a string in changes so that tests can check
 * which notifications fired and in what order. Tests query objects, users and rights, or pass
 * OBJECT_STATE and CREATE_, UPDATE_ and DELETE_ messages to OnEvent and check the state ids that
 * result. Each message is a pipe-separated header ending in its type, then key<value> pairs, where
 * indexed keys such as OBJECT.id.0 go with a count key.
 */
package com.pelrafen.itvclient.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrafen.itvclient.common.React;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The configuration that the core sends (SETUP, ADD_RIGHTS, ADD_OBJECTS) and the state rules that
 * OBJECT_STATE goes through.
 */
public class ConfigurationTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> changes = new ArrayList<String>();
    private Configuration cfg;

    @Before
    public void receiveConfiguration() {
        // SETUP carries the version and one video server, with id 7, slave id VIDEO1 and web port
        // 8090.
        cfg = new Configuration(new React("WEB2|1|SETUP|product<P>,version<4.8>,token<t1>,HTTP.id.count<1>,HTTP.id.0<7>,"
                + "HTTP.name.0<Video>,HTTP.slave_id.0<VIDEO1>,HTTP.web_port.0<8090>"), new ConfigurationChangesListener() {
            public void onObjectStateChanged(BaseObject o) {
                changes.add("state " + o.getId() + " " + o.getState().getId());
            }

            public void onObjectChanged(BaseObject oldObject, BaseObject newObject) {
                changes.add("changed " + newObject.getId());
            }

            public void onObjectDeleted(BaseObject o) {
                changes.add("deleted " + o.getId());
            }

            public void onObjectCreated(BaseObject o) {
                changes.add("created " + o.getId());
            }
        });
        // Three persons: operator with a password, Guard with only a Windows login, and nopassword
        // with neither.
        cfg.addRights(new React("WEB2|1|ADD_RIGHTS|id<1>,PERSON.login.count<3>,PERSON.id.0<1>,PERSON.login.0<operator>,"
                + "PERSON.pwd.0<#-312456890>,PERSON.win.0<>,PERSON.id.1<2>,PERSON.login.1<Guard>,PERSON.pwd.1<>,PERSON.win.1<guard>,"
                + "PERSON.id.2<3>,PERSON.login.2<nopassword>,PERSON.pwd.2<>,PERSON.win.2<>"));
        // Five objects: camera 1 has a microphone and presets 1,2, and macro 5 is hidden; RIGHTS 1
        // lists a type, an id and a number for CAM 1 and GRAY 1.
        cfg.addObjects(new React("WEB2|1|ADD_OBJECTS|OBJECT.id.count<5>,OBJECT.type.0<CAM>,OBJECT.id.0<1>,OBJECT.name.0<Entrance>,"
                + "OBJECT.region_id.0<1>,OBJECT.mic_id.0<3>,OBJECT.telemetry_presets.0<1,2>,OBJECT.type.1<CAM>,OBJECT.id.1<2>,"
                + "OBJECT.name.1<Yard>,OBJECT.type.2<GRAY>,OBJECT.id.2<1>,OBJECT.name.2<Door>,OBJECT.type.3<GRELE>,OBJECT.id.3<1>,"
                + "OBJECT.name.3<Siren>,OBJECT.type.4<MACRO>,OBJECT.id.4<5>,OBJECT.name.4<Lights>,MACRO.hidden.4<1>,"
                + "RIGHTS.id.count<1>,RIGHTS.id.0<1>,RIGHTS.value.0<CAM|1|9 GRAY|1|1>"));
    }

    @Test
    public void holdsTheObjectsUsersAndRightsThatTheCoreSent() {
        assertEquals(5, cfg.getObjects().size());
        assertEquals("4.8", cfg.getVersion());
        assertFalse("no disable parameter is enabled", cfg.disabled);
        assertEquals(8090, cfg.getVideoserver().getPort());
        // The video servers are keyed by their id, and their host is the slave id.
        assertEquals("VIDEO1", cfg.getVideoservers().get("7").getHost());

        Camera cam = (Camera) cfg.getObject("CAM:1");
        assertEquals("Entrance", cam.getName());
        // A camera starts disconnected until a state arrives.
        assertEquals("disconnected", cam.getState().getId());
        // The microphone id 3 is given as MIC:3.
        assertEquals("MIC:3", cam.getMicId());
        assertEquals(Arrays.asList("1", "2"), cam.getPresets());
        assertTrue(cfg.getAction("5").isHidden());

        // a user without password and Windows login is left out
        assertEquals(2, cfg.getUsers().size());
        // Users are found regardless of case.
        User operator = cfg.getUser("OPERATOR");
        assertEquals("#-312456890", operator.getPassword());
        assertFalse(operator.isUseWindowsAuth());
        assertTrue(cfg.getUser("guard").isUseWindowsAuth());
        // The user made from login Guard is named guard.
        assertEquals("guard", cfg.getUser("GUARD").getName());

        Rights rights = operator.getRights();
        // The number 9 for CAM 1 gives VIEW and HISTORY but not CONTROL, and CAM 2 has no entry,
        // so it gets nothing.
        assertTrue(rights.hasPermissions("CAM", "1", Rights.VIEW | Rights.HISTORY));
        assertFalse(rights.hasPermissions("CAM", "1", Rights.CONTROL));
        assertFalse(rights.hasPermissions("CAM", "2", Rights.VIEW));
        // Rights objects are announced as created, just like cameras.
        assertTrue(changes.contains("created RIGHTS:1") && changes.contains("created CAM:2"));
    }

    @Test
    public void objectStateMovesACameraToTheStateTheRulesPick() {
        BaseObject cam = cfg.getObject("CAM:1");
        // Both flags together choose alarmed_recording, and the full state keeps the string as it
        // came.
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<CAM>,obj_id<1>,image_state<0>,image_state_str<ALARMED,RECORDING>"));
        assertEquals("alarmed_recording", cam.getState().getId());
        assertEquals("ALARMED,RECORDING", cam.getState().getFullState());
        assertEquals(Arrays.asList("state CAM:1 alarmed_recording"), changes.subList(changes.size() - 1, changes.size()));

        int notified = changes.size();
        // A state equal to the current one fires no notification.
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<CAM>,obj_id<1>,image_state<0>,image_state_str<ALARMED,RECORDING>"));
        assertEquals("the same state is no change", notified, changes.size());

        // image_state -1 gives disabled, whatever the state string says.
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<CAM>,obj_id<1>,image_state<-1>,image_state_str<ARMED>"));
        assertEquals("disabled", cam.getState().getId());
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<CAM>,obj_id<1>,image_state<0>,image_state_str<DISARMED>"));
        assertEquals("connected", cam.getState().getId());
        // the camera's other rule set does not apply to rays
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<CAM>,obj_id<2>,image_state<0>,image_state_str<ALARMED|ARMED>"));
        // With | in place of a comma, CAM:2 ends up alarmed.
        assertEquals("alarmed", cfg.getObject("CAM:2").getState().getId());
    }

    @Test
    public void rayAndRelayRulesTellSimilarStatesApart() {
        BaseObject ray = cfg.getObject("GRAY:1");
        // Each pair is a state string and the state id the ray must take; DISARMED,ON and
        // DISARMED,CONFIRMED end in different states.
        String[][] cases = {{"ARMED", "armed"}, {"ALARMED", "alarmed"}, {"DISARMED", "connected"},
            {"DISARMED,ON", "connectedAlarmed"}, {"DISARMED,CONFIRMED", "connected"}, {"CONFIRMED_ALARM", "confirmedAlarmed"},
            {"DETACHED", "disconnected"}};
        for (String[] c : cases) {
            cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<GRAY>,obj_id<1>,image_state_str<" + c[0] + ">"));
            assertEquals(c[0], c[1], ray.getState().getId());
        }
        // no state string, or one that no rule matches: the ray keeps its state
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<GRAY>,obj_id<1>"));
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<GRAY>,obj_id<1>,image_state_str<ON>"));
        assertEquals("disconnected", ray.getState().getId());
        BaseObject relay = cfg.getObject("GRELE:1");
        // ON gives a relay on, but with DETACHED added the relay is disabled.
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<GRELE>,obj_id<1>,image_state_str<ON>"));
        assertEquals("on", relay.getState().getId());
        cfg.OnEvent(new React("WEB2|1|OBJECT_STATE|obj_type<GRELE>,obj_id<1>,image_state_str<ON,DETACHED>"));
        assertEquals("disabled", relay.getState().getId());
    }

    @Test
    public void changesFromTheCoreCreateUpdateAndDeleteObjects() {
        // CREATE_GRAY takes its name from name, while UPDATE_CAM below takes it from objname.
        cfg.OnEvent(new React("WEB2|1|CREATE_GRAY|id<2>,name<Window>,region_id<1>"));
        assertEquals("Window", cfg.getObject("GRAY:2").getName());
        cfg.OnEvent(new React("WEB2|1|UPDATE_CAM|id<2>,objname<Back yard>,region_id<1>"));
        assertEquals("Back yard", cfg.getObject("CAM:2").getName());
        cfg.OnEvent(new React("WEB2|1|DELETE_CAM|id<2>"));
        assertNull(cfg.getObject("CAM:2"));
        assertEquals(Arrays.asList("created GRAY:2", "changed CAM:2", "deleted CAM:2"), changes.subList(changes.size() - 3, changes.size()));
        // OnEvent returns false for a message type it does not handle.
        assertFalse(cfg.OnEvent(new React("WEB2|1|SOMETHING_ELSE|id<2>")));
    }
}
