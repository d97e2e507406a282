/*
 * Keeps a TCP connection to host at port plus 20000 on a worker thread, retrying every 5 seconds
 * after a failure, and decodes incoming packets into objects passed to the receiver. connect()
 * starts the worker on run(). send() writes from the caller's thread, and disconnect() clears
 * doRun and closes the input stream so the worker exits. The socket and its streams are published
 * under connObjectsLock, and isConnected() only reports whether a socket is currently held.
 */
package com.pelrafen.itvclient.common;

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

public class SocketTransport extends Transport {
    private Logger log = LoggerFactory.getLogger(SocketTransport.class);

    /**
     * Added to port to get the TCP port dialed, so 2212 connects to 22212.
     */
    public static final int SOCKET_PORT_SHIFT = 20000;

    private String id;
    private String host;
    private int port;
    /**
     * Written by connect and disconnect on other threads and read by the worker, hence volatile.
     */
    private volatile boolean doRun;
    // A thread runs only once, so each connect after a disconnect runs this on a new one
    private Thread worker;

    public SocketTransport(Receiver receiver, String host, int port) {
        super(receiver);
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
     * Returns true at once and leaves the connecting to the worker, doing nothing if a socket is
     * already held. A worker that is still alive is reused, so setting doRun again lets it keep
     * looping rather than starting a second thread.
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
     * On an IOException the socket is closed, which makes the worker's pending read fail, so run()
     * clears the connection, calls onDisconnect and reconnects. send itself only returns false.
     */
    public boolean send(CObject obj) {
        if (!isConnected()) return false;
        try {
            OutputStream _os = null;
            synchronized (connObjectsLock) {
                _os = os;
            }
            obj.write(_os);
            return true;
        } catch (IOException e) {
            log.warn("Error while sending object: " + obj.toString(), e);
            Socket _socket = null;
            synchronized (connObjectsLock) {
                _socket = socket;
            }
            if (_socket != null) {
                try {
                    _socket.close();
                } catch (IOException e_) {
                    log.warn("Exception while closing socket: ", e_);
                }
            }
        }
        return false;
    }

    /**
     * Clears the flag and closes the connection, which ends a blocked read(); a thread in a connect
     * attempt leaves when that call returns. With wait set, join() blocks until run() exits.
     */
    public void disconnect(boolean wait) {
        doRun = false;
        synchronized (connObjectsLock) {
            _close(is);
        }
        if (wait && worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                log.debug("", e);
            }
        }
    }

    private void _close(InputStream s) {
        try {
            if (s != null)
                s.close();
        } catch (Exception e) {
            log.debug("Error while closing input stream", e);
        }
    }

    private void _close(OutputStream s) {
        try {
            if (s != null)
                s.close();
        } catch (Exception e) {
            log.debug("Error while closing output stream", e);
        }
    }

    /**
     * Each pass either makes one connection attempt or reads packets until the connection fails,
     * and passes repeat while doRun holds.
     */
    public void run() {
        CObject obj = null;
        long lastConnectionTry = 0;
        long GAP_BETWEEN_CONNECTION_TRIES_MS = 5000;

        while (doRun) {

            if (socket == null) {
                try {
                    log.info("Trying to connect to " + host + ":" + (port + SOCKET_PORT_SHIFT));
                    lastConnectionTry = System.currentTimeMillis();
                    Socket _socket = new Socket(host, port + SOCKET_PORT_SHIFT);
                    synchronized (connObjectsLock) {
                        socket = _socket;
                        is = socket.getInputStream();
                        os = socket.getOutputStream();
                    }
                    // An exception from onConnect lands in the catch below, so the new connection
                    // is dropped as a failed attempt.
                    receiver.onConnect(null);
                } catch (Exception e) {
                    _close(is);
                    _close(os);
                    socket = null;
                    log.warn("Couldn't connect to server " + host + ":" + port, e);
                }
                if (doRun && socket == null) {
                    try {
                        // Waits the rest of the 5 s gap counted from the start of the attempt, so
                        // a refusal after 1 s waits about 4 s more.
                        Thread.sleep(GAP_BETWEEN_CONNECTION_TRIES_MS - (System.currentTimeMillis() - lastConnectionTry));
                    } catch (Exception e) {
                        log.warn("", e);
                    }
                }
            }
            if (socket != null) {
                try {
                    while (doRun) {
                        int bt = 0;
                        int errCounter = 0;
                        int counter = 0;
                        // Resyncs on a packet start by reading until one or more 0xff bytes are
                        // followed by another byte, which stays in bt as the low version byte.
                        // Each byte read before that counts in errCounter, and more than 1000 ends
                        // the connection. For ff ff 02 it stops with bt = 2 and errCounter = 2.
                        for (; ; ) {
                            if (!doRun) break;
                            // нашли начало пакета
                            if ((bt = is.read()) == 0xff) counter++;
                                // это может быть остаток от предыдущей порции
                            else if (counter > 0) break;
                            if (++errCounter > 1000) {
                                log.warn("ST:Invalid stream format. Corrupted? id=" + id);
                                throw new StreamCorruptedException("ST:Invalid stream format");
                            }
                        }
                        // Version is little-endian, so 02 00 gives 2. It is followed by a one-byte
                        // name length and a type byte that is discarded.
                        int version = (bt | (is.read() << 8));
                        int length = is.read();
                        bt = is.read(); // skipping type. yet unknown usage.
                        String objName = NativeUtils.readString(is, length);

                        // A null object from the receiver is treated as a corrupted stream.
                        if ((obj = receiver.getReusableObject(objName))!=null) {
                            obj.read(is, version);
                        } else {
                            log.warn("ST:Object name id null. EOF or stream is corrupted. object name=" + objName);
                            throw new StreamCorruptedException("ST:Invalid stream format");
                        }
                        // An exception from onReceive is not caught here, so it also closes the
                        // connection and leads to a reconnect.
                        receiver.onReceive(obj);
                    }
                } catch (Exception e) {
                    log.warn("ST:Error while reading stream " + host + ":" + port, e);
                } finally {
                    // закрываем сокет
                    _close(is);
                    _close(os);
                    // Closing a socket's stream also closes the socket, so clearing the field is
                    // enough for the next pass to reconnect.
                    socket = null;
                }
                try {
                    // Guarded against any Throwable so a failing callback cannot stop the
                    // reconnect loop.
                    receiver.onDisconnect(null);
                } catch (Throwable t) {
                    log.error("ST:Error in receiver.onDisconnect(null) method", t);
                }
            }
        }
        log.info("ST:Stopping transport for " + host + ":" + (port + SOCKET_PORT_SHIFT));
    }

    /**
     * Guards socket, is and os where send, disconnect and the connect step touch them. The read
     * loop uses them without it.
     */
    private final Object connObjectsLock = new Object();
    private Socket socket;
    private InputStream is;
    private OutputStream os;
}
