/*
 * Audio frame object made of five int fields and a sized byte payload, all little-endian through
 * NativeUtils. read fills the fields from an object body and reuses the payload buffer when it is
 * large enough, so dataSize, not data.length, is the payload length. write emits the common header
 * and then the same layout.
 */
package com.pelrafen.itvclient.common;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AudioFrame extends CObject {
    public int chanel;
    public int pos;
    public int len;
    public int samplerate;
    public int leftright;
    public int dataSize;

    @Override
    public String getName(){
        return "AudioFrame";
    }

    @Override
    public short getVersion(){
        return 1;
    }


    public byte[] data;        //Variable array data [datalen]


    @Override
    public void read(InputStream in, int version) throws IOException {
        this.chanel = NativeUtils.readInt(in);
        this.pos = NativeUtils.readInt(in);
        this.len = NativeUtils.readInt(in);
        this.samplerate = NativeUtils.readInt(in);
        this.leftright = NativeUtils.readInt(in);
        // Only the first dataSize bytes of a reused buffer belong to this frame
        dataSize = NativeUtils.readInt(in);
        // A negative size cannot be a byte count and is rejected before any allocation.
        if (dataSize < 0) {
            throw new IOException("Invalid audio data size: " + dataSize);
        }
        // A buffer that is absent or too small is replaced; a zero size leaves an existing buffer
        // untouched.
        if (this.data == null || this.data.length < dataSize) {
            this.data = readData(in, dataSize);
        } else if (dataSize > 0) {
            // readFully throws EOFException if the stream ends before dataSize bytes.
            new DataInputStream(in).readFully(this.data, 0, dataSize);
        }
    }

    /**
     * Reads exactly size bytes and grows the buffer as data arrives, so a huge size from a damaged
     * stream is not allocated up front. For size 20000 the buffer starts at 8192, doubles to
     * 16384, then is capped at 20000; the returned array is exactly size long, and empty for 0.
     */
    private static byte[] readData(InputStream in, int size) throws IOException {
        byte[] buf = new byte[Math.min(size, 8192)];
        int total = 0;
        while (total < size) {
            if (total == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min((long) size, 2L * buf.length));
            }
            int n = in.read(buf, total, buf.length - total);
            if (n <= 0) {
                throw new EOFException("Audio data ends after " + total + " of " + size + " bytes");
            }
            total += n;
        }
        return buf;
    }

    @Override
    public void write(OutputStream out) throws IOException {
// super store: [(short)MFC_OBJ_DELIM][version][length(char)]["OBJ NAME"]
        super.write(out);

        NativeUtils.writeInt(out, chanel);
        NativeUtils.writeInt(out, pos);
        NativeUtils.writeInt(out, len);
        NativeUtils.writeInt(out, samplerate);
        NativeUtils.writeInt(out, leftright);
        if (this.data == null) {
            NativeUtils.writeInt(out, 0);
        } else {
            NativeUtils.writeInt(out, dataSize);
            // Only dataSize bytes are written, since a reused buffer may be longer.
            out.write(this.data, 0, dataSize);
        }

    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(getName()).append(" : ")
                .append("chanel<").append(chanel).append(">,")
                .append("pos<").append(pos).append(">,")
                .append("len<").append(len).append(">,")
                .append("samplerate<").append(samplerate).append(">,")
                .append("leftright<").append(leftright).append(">,")
                .append("datalen<").append(data == null ? 0 : dataSize).append(">");
        return sb.toString();
    }


}
