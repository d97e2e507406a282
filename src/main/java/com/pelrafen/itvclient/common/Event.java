/*
 * A Msg that differs only in the name Event it is written under.
 */
package com.pelrafen.itvclient.common;

import java.util.Map;

public class Event extends Msg {
    public Event() {}

    public Event(String sourceType, String sourceId, String action) {
        super(sourceType, sourceId, action);
    }

    @Override
    public String getName() {
        return "Event";
    }

    /**
     * Wraps a React in a plain Msg CORE||DO_REACT. The React's source type, id and action become
     * params, and then its own params are copied, so they can overwrite those three.
     */
    public static Msg getCoreEvent(React react) {
        Msg event = new Msg("CORE", "", "DO_REACT");
        event.setParam("source_type", react.getSourceType());
        event.setParam("source_id", react.getSourceId());
        event.setParam("action", react.getAction());
        for (Map.Entry<String, String> entry : react.getParams().entrySet()) {
            event.setParam(entry.getKey(), entry.getValue());
        }
        return event;
    }
}
