/*
 * Base of all wire objects: write emits the common header of delimiter -1, version, name length
 * and name bytes, and subclasses append their body; their read methods read only that body.
 */
package com.pelrafen.itvclient.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// store: [(short)MFC_OBJ_DELIM][version][length(char)]
public abstract class CObject {

    public abstract String getName();
    public abstract short getVersion();

    public void write(OutputStream out) throws IOException {
        NativeUtils.writeShort(out, NativeUtils.MFC_OBJ_DELIM);
        NativeUtils.writeShort(out, getVersion());

        //store class name ...
        out.write(getName().length());
        out.write(0);
        out.write(getName().getBytes());

    }

    public abstract void read(InputStream in, int versionInt) throws IOException;

}
