/*
 * Carries the action and type values of an event request filter and exposes them through getters;
 * Jackson leaves empty values out when writing it.
 */
package com.pelrafen.ApiBg.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
class ApiBgEventRequestFilter {

    private String action;
    private String type;

    ApiBgEventRequestFilter() {
    }

    public String getAction() {
        return action;
    }

    public String getType() {
        return type;
    }
}
