/*
 * Checks string framing in NativeUtils, the reuse of an AudioFrame, and that both socket
 * transports can connect, be disconnected and connect again. The transports test listens on a
 * loopback ServerSocket and gives the transports its port minus SocketTransport.SOCKET_PORT_SHIFT,
 * so that their connect arrives at that socket.
 */
package com.pelrafen.itvclient.common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * How the objects that the core and the application exchange are framed, and the socket
 * transports that carry them.
 */
public class TransportTest {

    @Test
    public void aStringOf255BytesTakesTheLongerForm() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 255-character string comes first, so reading next right after it checks that the
        // reader took exactly the bytes of the longer form.
        NativeUtils.writeMFCString(out, StringUtils.repeat('x', 255));
        NativeUtils.writeMFCString(out, "next");
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(255, NativeUtils.readMFCString(in).length());
        assertEquals("next", NativeUtils.readMFCString(in));
    }

    /**
     * Five ints, then the data size, then that many zero bytes.
     */
    private static byte[] audio(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            NativeUtils.writeInt(out, i);
        }
        NativeUtils.writeInt(out, size);
        out.write(new byte[size]);
        return out.toByteArray();
    }

    @Test
    public void aReusedAudioFrameWritesOnlyItsOwnData() throws Exception {
        AudioFrame frame = new AudioFrame();
        // The same frame reads an 8-byte frame and then a 4-byte one; the output must reflect only
        // the second.
        frame.read(new ByteArrayInputStream(audio(8)), 1);
        frame.read(new ByteArrayInputStream(audio(4)), 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.write(out);
        // the object's header and name, then the frame as it was read
        assertEquals(16 + audio(4).length, out.size());
    }

    /** A transport whose link is idle disconnects, and connects again on the next connect. */
    @Test(timeout = 30000)
    public void transportsDisconnectFromAnIdleLinkAndConnectAgain() throws Exception {
        // Port 0 takes any free port; the socket plays the core.
        try (ServerSocket core = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The transports add the shift back, so they reach the socket that was opened.
            int port = core.getLocalPort() - SocketTransport.SOCKET_PORT_SHIFT;
            Slave slave = new Slave("test");
            // The receiver ignores every callback, since only connecting and disconnecting are
            // under test.
            slave.setReceiver(new Receiver() {
                public CObject getReusableObject(String name) {
                    return null;
                }

                public void onReceive(CObject obj) {
                }

                public void onDisconnect(String slaveId) {
                }

                public void onConnect(String slaveId) {
                }
            });
            // The BufferedTransport sends through a SocketTransport that refers back to it, so the
            // two are built in this order.
            BufferedTransport buffered = new BufferedTransport(slave);
            buffered.setTransport(new SocketTransport(buffered, "127.0.0.1", port));
            // Each transport connects twice, so a connect after a disconnect is checked too.
            for (Transport transport : new Transport[] {buffered, new TransportSocket(slave, "127.0.0.1", port)}) {
                for (int i = 0; i < 2; i++) {
                    transport.connect();
                    // accept returns only once the transport has reached the socket; the link is
                    // closed after the disconnect.
                    try (Socket link = core.accept()) {
                        transport.disconnect(true);
                    }
                }
            }
        }
    }
}
