/*
 * Runs the same connection and packet loop as SocketTransport, with these differences: failed
 * attempts are spaced 15 seconds apart, callbacks receive the transport id instead of null, and an
 * exception from onReceive is logged without dropping the connection. connect() starts a worker
 * thread on run(). send() writes from the caller's thread, and disconnect() closes the socket
 * itself, with connObjectsLock guarding the exchange of socket and streams.
 */
package com.pelrafen.itvclient.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportSocket extends Transport {
    private Logger log = LoggerFactory.getLogger(TransportSocket.class);

    /**
     * Added to port for the TCP port dialed, so 2212 becomes 22212.
     */
    public static final int SOCKET_PORT_SHIFT = 20000;

    private String id;

    private String host;

    private int port;

    private volatile boolean doRun;

    // A thread runs only once, so each connect after a disconnect runs this on a new one
    private Thread worker;

    /**
     * The Slave becomes the receiver for every callback, and id is the unshifted port as text.
     */
    public TransportSocket(Slave slave, String host, int port) {
        super(slave);
        this.host = host;
        this.port = port;
        this.id = Integer.toString(port);
    }

    public String getTransportType() {
        return "SOCKET";
    }

    public String getTransportId() {
        return id;
    }

    public String getAddress() {
        return host;
    }

    public boolean isAddressLocal() {
        boolean result = false;
        try {
            result = isThisMyIpAddress(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            log.error("Error resolving address:" + host, e);
        }
        return result;
    }

    public static boolean isThisMyIpAddress(InetAddress addr) {
        // Check if the address is a valid special local or loop back
        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
            return true;

        // Check if the address is defined on any interface
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /**
     * Returns true without waiting for the connection. A worker that is still alive is reused once
     * doRun is set again.
     */
    public boolean connect() {
        if (!isConnected()) {
            doRun = true;
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this);
                worker.start();
            }
        }
        return true;
    }

    /**
     * Socket and stream are taken together under the lock, so a failed write closes the socket
     * that owned that stream. The worker's read then fails, and the worker cleans up and
     * reconnects.
     */
    public boolean send(CObject obj) {
        if (!isConnected())
            return false;

        Socket _s = null;
        try {
            OutputStream _os = null;

            synchronized (connObjectsLock) {
                _s = socket;
                _os = os;
            }
            obj.write(_os);
            return true;
        } catch (IOException e) {
            log.error("Sending object: " + obj.toString(), e);
            _close(_s);
            return false;
        }
    }

    public void disconnect(boolean wait) {
        doRun = false;
        // Closing the socket ends a read blocked on an idle connection
        synchronized (connObjectsLock) {
            _close(socket);
        }
        if (wait && worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                log.debug("", e);
            }
        }
    }

    /**
     * One helper serves the socket and both streams. Close errors are only logged at debug and
     * never propagate.
     */
    private void _close(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception e) {
            log.debug("Error while closing", e);
        }
    }

    public void run() {
        CObject obj = null;
        long lastConnectionTry = 0;

        long GAP_BETWEEN_CONNECTION_TRIES_MS = 15000;

        while (doRun) {

            if (socket == null) {
                try {
                    lastConnectionTry = System.currentTimeMillis();
                    Socket _socket = new Socket(host, port + SOCKET_PORT_SHIFT);
                    synchronized (connObjectsLock) {
                        socket = _socket;
                        is = socket.getInputStream();
                        os = socket.getOutputStream();

                    }
                    // An exception from onConnect goes to the catch below, which closes the new
                    // socket and its streams.
                    receiver.onConnect(id);
                } catch (Exception e) {
                    _close(is);
                    _close(os);
                    _close(socket);
                    log.warn("Couldn't connect to server " + host + ":" + port, e);
                    // Sleeps the rest of the 15 s gap counted from the start of the attempt, and
                    // skips sleeping when 100 ms or less remain. A refusal after 2 s waits 13 s.
                    long sleep = GAP_BETWEEN_CONNECTION_TRIES_MS - (System.currentTimeMillis() - lastConnectionTry);
                    if (doRun == true && sleep > 100) {
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception ee) {
                            log.warn("", ee);
                        }
                    }
                }

            }
            if (socket != null) {
                try {
                    while (doRun) {
                        int bt = 0;
                        int errCounter = 0;
                        int counter = 0;
                        // Resyncs on a run of 0xff bytes and stops at the first byte after it,
                        // which becomes the low version byte. More than 1000 bytes read before
                        // that, the 0xff ones included, throws StreamCorruptedException.
                        for (; ; ) {
                            if (!doRun) break;
                            // нашли начало пакета
                            if ((bt = is.read()) == 0xff) counter++;
                                // это может быть остаток от предыдущей порции
                            else if (counter > 0) break;
                            if (++errCounter > 1000) {
                                log.warn("TS:Invalid stream format. Corrupted? id=" + id);
                                throw new StreamCorruptedException("TS:Invalid stream format");
                            }
                        }
                        // Reads a little-endian version, then a one-byte name length and a
                        // discarded type byte before the object name.
                        int version = (bt | (is.read() << 8));
                        int length = is.read();
                        bt = is.read(); // skipping type. yet unknown usage.
                        String objName = NativeUtils.readString(is, length);

                        // A null object from the receiver ends the connection as a corrupted
                        // stream.
                        if ((obj = receiver.getReusableObject(objName)) != null) {
                            obj.read(is, version);

                        } else {
                            log.warn("TS:Object name id null. EOF or stream is corrupted. object name=" + objName + "id=" + id);
                            throw new StreamCorruptedException("TS:Invalid stream format");
                        }

                        // Receiver failures are contained here, so one bad message does not drop
                        // the connection. Only read and decode errors reach the outer catch.
                        try {
                            receiver.onReceive(obj);
                        } catch (Exception e) {
                            log.error("TS:Receiver generated a error while processing a message", e);
                        }
                    }
                } catch (Exception e) {
                    log.warn("TS:Error while reading stream " + host + ":" + port, e);
                } finally {

                    // закрываем сокет
                    _close(is);
                    _close(os);
                    _close(socket);
                    // onDisconnect runs before socket is cleared, so isConnected() still returns
                    // true during the callback.
                    receiver.onDisconnect(id);
                    socket = null;
                }
            }
        }
    }

    /**
     * Lock for handing socket, is and os between the worker and send or disconnect.
     */
    private final Object connObjectsLock = new Object();
    private Socket socket;
    private InputStream is;
    private OutputStream os;
}
