/*
 * A Msg written under the name React, which can also be built from the pipe-separated text form.
 */
package com.pelrafen.itvclient.common;

public class React extends Msg {
    public React() {}

    public React(String sourceType, String sourceId, String action) {
        super(sourceType, sourceId, action);
    }

    public React(String str) {
        super(str);
    }

    @Override
    public String getName() {
        return "React";
    }
}
