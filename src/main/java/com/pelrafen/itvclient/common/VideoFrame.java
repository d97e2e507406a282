/*
 * Decodes a video frame message from a stream: header fields in a fixed order, then dataSize bytes
 * of image data and, for version 2, a subtitles string. The data array is kept between reads and
 * only replaced when too small, so consumers must use dataSize, not data.length, as the payload
 * length.
 */
package com.pelrafen.itvclient.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class VideoFrame extends CObject {
    /**
     * Largest first allocation in readGrowing, 1 MiB.
     */
    private static final int READ_CHUNK = 1 << 20;
    DateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss SSS");
    public String slaveId;
    public int chan;
    public String fileId;
    public GregorianCalendar calendar = new GregorianCalendar();
    public int delay;
    public int sequenceNumber;
    public int fileTotalCount;
    public boolean color;
    public int width;
    public int height;
    public int format;
    public int dataSize;
    public byte[] data;
    public String subtitles;


    public String getName() {
        return "VideoFrame";
    }

    public short getVersion() {
        return 2;
    }

    public void read(InputStream in, int version) throws IOException {
        slaveId = NativeUtils.readMFCString(in);
        chan = NativeUtils.readInt(in);
        fileId = NativeUtils.readMFCString(in);
        // Six shorts are passed in set(year, month, date, hour, minute, second) order, and an int
        // for milliseconds follows.
        calendar.set(NativeUtils.readShort(in), NativeUtils.readShort(in), NativeUtils.readShort(in), NativeUtils.readShort(in), NativeUtils.readShort(in), NativeUtils.readShort(in));
        calendar.set(Calendar.MILLISECOND, NativeUtils.readInt(in));
        delay = NativeUtils.readInt(in);
        sequenceNumber = NativeUtils.readInt(in);
        fileTotalCount = NativeUtils.readInt(in);
        color = NativeUtils.readBoolean(in);
        width = NativeUtils.readInt(in);
        height = NativeUtils.readInt(in);
        format = NativeUtils.readInt(in);
        dataSize = NativeUtils.readInt(in);

        if (dataSize < 0) {
            throw new StreamCorruptedException("VF:Invalid data size " + dataSize);
        }

        if (data == null || data.length < dataSize) {
            // Leaves 1024 bytes of slack so slightly larger later frames can reuse the array. Near
            // Integer.MAX_VALUE the slack is dropped so the sum cannot overflow int.
            int capacity = dataSize > Integer.MAX_VALUE - 1024 ? dataSize : dataSize + 1024;
            data = readGrowing(in, dataSize, capacity);
            System.out.println("VF : " + data.length);
        } else if (dataSize > 0) {
            // The frame fits the existing array and is read in place. A zero size reads nothing.
            NativeUtils.readBigBuf(in, data, 0, dataSize);
        }

        // For other versions subtitles is not read and keeps whatever this object already held.
        if (version == 2)
            subtitles = NativeUtils.readMFCString(in);
    }

    /**
     * Grows the buffer as bytes arrive instead of allocating the declared size at once. It starts
     * at min(capacity, 1 MiB), doubles up to capacity each time it fills, and reads only up to
     * size. With size 3,000,000 and capacity 3,001,024 it reads 1,048,576, grows to 2,097,152,
     * reads 1,048,576, grows to 3,001,024 and reads the last 902,848.
     */
    private static byte[] readGrowing(InputStream in, int size, int capacity) throws IOException {
        byte[] buf = new byte[Math.min(capacity, READ_CHUNK)];
        int off = 0;
        while (off < size) {
            if (off == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min((long) buf.length * 2, capacity));
            }
            int n = Math.min(buf.length, size) - off;
            NativeUtils.readBigBuf(in, buf, off, n);
            off += n;
        }
        // Pads the result to capacity. For example, size 1,048,576 ends with a full 1 MiB buffer,
        // which is copied to 1,049,600 bytes.
        if (buf.length < capacity) {
            buf = Arrays.copyOf(buf, capacity);
        }
        return buf;
    }

    public void write(OutputStream out) throws IOException {
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(getName()).append(" : ").
                append("slaveId<").append(slaveId).append(">,").
                append("chan<").append(chan).append(">,").
                append("fileId<").append(fileId).append(">,").
                append("date<").append(df.format(calendar.getTime())).append(">,").
                append("delay<").append(delay).append(">,").
                append("sequenceNumber<").append(sequenceNumber).append(">,").
                append("fileTotalCount<").append(fileTotalCount).append(">,").
                append("color<").append(color).append(">,").
                append("width<").append(width).append(">,").
                append("height<").append(height).append(">,").
                append("format<").append(format).append(">,").
                append("dataSize<").append(dataSize).append(">,").
                append("subtitles<").append(subtitles).append(">");

        return sb.toString();
    }
}
