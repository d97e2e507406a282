/*
 * Little-endian encoding of shorts and ints, plus length-prefixed strings and counts, used by the
 * wire objects. Strings are encoded in the core's configured code page, or in the platform default
 * when there is none. Lengths use growing forms: one byte, or 0xFF then a short, or 0xFF then
 * 0xFFFF then an int.
 */
package com.pelrafen.itvclient.common;

import com.pelrafen.AppCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class NativeUtils {
    public final static short MFC_OBJ_DELIM = -1;
    public static short readShort(InputStream is) throws IOException {
        // The low byte comes first, so 0x1234 is read from 34 12.
        return (short)(is.read() | (is.read() << 8));
    }

    public final static void writeShort(OutputStream out, final short v) throws IOException {
        // write keeps the low eight bits of its int, so each call emits one byte.
        out.write(v);
        out.write(v >>> 8);
    }

    public final static int readInt(InputStream in) throws IOException {
        return in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
    }

    public final static void writeInt(OutputStream out, final int v) throws IOException {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }

    public final static boolean readBoolean(InputStream in) throws IOException {
        return readInt(in) != 0;
    }

    /**
     * Stops early without error if the stream ends, leaving the rest of buf as it was.
     */
    public final static void readBigBuf(InputStream is, byte[] buf, int offset, int count) throws IOException {
        int readed = 0;
        int total=0;
        while ((total != count) && ((readed = is.read(buf, offset + total, count - total)) > 0)) {
            total += readed;
        }
    }

    public final static String readString(InputStream is, int length) throws IOException {
        // A negative length gives null; a stream that ends early gives the bytes read so far.
        if( length < 0 ){
            return null;
        }
        // Capacity is capped so that a large length does not allocate before any bytes arrive.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
        while (length > 0) {
            int b = is.read();
            if (b < 0) {
                break;
            }
            bos.write(b);
            length--;
        }
        bos.flush();
        String result = new String(bos.toByteArray(), codePage());
        bos.close();
        return result;
    }

    /**
     * The core's code page, which strings are read and written in. Outside the web application
     * there is no AppCore, and the default code page is used.
     */
    private static Charset codePage() {
        AppCore core = AppCore.getInstance();
        // A code page name the JVM does not know also falls back to the default.
        Charset charset = (core == null) ? null : Charset.availableCharsets().get( core.getMetadataStorage().getCodePage() );
        if( null == charset ){
            charset = Charset.defaultCharset();
        }
        return charset;
    }

    public final static void writeMFCString(OutputStream out, final String string) throws IOException {
        // length prefix counts encoded bytes, not chars
        byte[] bytes = string.getBytes(codePage());
        int length = bytes.length;
        // 0xFF and 0xFFFF are the markers of the longer forms
        if( length >= 255 ){
            out.write(0xFF);
            if( length >= 65535 ){
                writeShort(out, (short) 0xFFFF);
                writeInt(out, length);
                out.write(bytes);
            }
            else{
                writeShort(out, (short)length);
                out.write(bytes);
            }
        }else if (length > 0){
            out.write(length);
            out.write(bytes);
        }
        else{
            out.write(0);
        }
    }

    public final static String readMFCString(InputStream in) throws IOException {
        int length = in.read();
        if(length == 0xFF){ length = readShort(in);
            // readShort returns 32768 to 65534 as negatives, so those are masked back to unsigned;
            // -1 alone means a four-byte length follows.
            if( length == (short) 0xFFFF ){ length = readInt(in); }
            else if(length < 0){ length = length & 0xFFFF; }
        }
        return readString(in, length);
    }

    public final static void writeMFCElementsCount(OutputStream out, final int val) throws IOException {
        // Counts from 65535 up take FF FF plus an int; smaller ones take a two-byte count, so 3 is
        // written as 03 00.
        if(val >= 0xFFFF){
            out.write(0xFF);
            out.write(0xFF);
            writeInt(out, val);
        }
        else{
            writeShort(out, (short)val);
        }
    }

    public final static int readMFCElementsCount(InputStream in) throws IOException {
        short i = readShort(in);
        return i == -1 ? readInt(in) : i & 0xFFFF;
    }

}
