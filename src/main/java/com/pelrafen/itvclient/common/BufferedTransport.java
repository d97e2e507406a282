/*
 * Puts a queue and a worker thread between an underlying Transport and this transport's receiver.
 * Control calls and sends pass straight to the underlying transport, which is set once through
 * setTransport and must be set before any of them. Incoming objects are queued, and so are connect
 * and disconnect callbacks, as Events with an empty source type. The worker drains the queue in
 * batches and turns those events back into onConnect and onDisconnect on the receiver. connect
 * starts a worker when one is needed, and disconnect stops it, optionally waiting.
 */
package com.pelrafen.itvclient.common;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferedTransport extends Transport implements Receiver {

    private Logger log = LoggerFactory.getLogger(BufferedTransport.class);

    private Transport transport;
    private volatile boolean doRun;
    // A thread runs only once, so each connect after a disconnect runs this on a new one
    private Thread worker;
    /**
     * Unbounded; run warns and drops objects when it grows too long.
     */
    private Queue<CObject> queue = new LinkedBlockingQueue<>();

    public BufferedTransport(Receiver receiver) {
        super(receiver);
    }

    public void setTransport(Transport transport) {
        if(this.transport == null){
            this.transport = transport;
        }else{
            throw new IllegalArgumentException("Underlying transport could initialize only one time");
        }
    }

    @Override
    public String getTransportType() {
        return transport.getTransportType();
    }

    @Override
    public String getTransportId() {
        return transport.getTransportId();
    }

    @Override
    public String getAddress() {
        return transport.getAddress();
    }

    @Override
    public boolean isAddressLocal() {
        return transport.isAddressLocal();
    }

    @Override
    public boolean connect() {
        // A worker starts only if the transport is not connected and no worker is alive, so
        // repeated connect calls do not add threads.
        if (!isConnected()) {
            doRun = true;
            if (worker == null || !worker.isAlive()) {
                worker = new Thread(this);
                worker.start();
            }
        }
        transport.connect();
        // Returns true whatever the underlying connect did.
        return true;
    }

    @Override
    public void disconnect(boolean blocked) {
        transport.disconnect(blocked);
        // Cleared after the underlying disconnect; a blocked disconnect's join waits for the
        // current batch to drain and for any 100 ms sleep to end.
        doRun = false;
        if (blocked && worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                log.debug("", e);
            }
        }
    }

    @Override
    public boolean send(CObject obj) {
        return transport.send(obj);
    }

    @Override
    public boolean isConnected() {
        return transport.isConnected();
    }

    @Override
    public CObject getReusableObject(String name) {
        return receiver.getReusableObject(name);
    }

    @Override
    public void onReceive(CObject obj) {
        queue.add(obj);
    }

    @Override
    public void onDisconnect(String slaveId) {
        queue.add(new Event("", slaveId, "DISCONNECTED"));
    }

    @Override
    public void onConnect(String slaveId) {
        queue.add(new Event("", slaveId, "CONNECTED"));
    }

    @Override
    public void run() {
        // Polls every 100 ms while the queue is empty rather than blocking on it.
        long GAP_BETWEEN_EMPTY_CHECKS_MS = 100;
        long MAX_QUEUE_LENGTH = 300;
        long WARN_QUEUE_LENGTH = 200;
        while (doRun) {
            if (queue.isEmpty()) {
                if (doRun) {
                    try {
                        Thread.sleep(GAP_BETWEEN_EMPTY_CHECKS_MS);
                    } catch (Exception e1) {
                        log.warn("", e1);
                    }
                }
            } else {
                boolean queueOverflow = false;

                int qsize = queue.size();
                // The size is checked once per batch. At 200 or more it warns; above 300 every
                // object in the batch except connection events is dropped, including objects added
                // while draining.
                if (qsize >= WARN_QUEUE_LENGTH) {
                    log.warn("Queue length is "+ qsize);
                    if (qsize > MAX_QUEUE_LENGTH) {
                        queueOverflow = true;
                        log.error("Queue length is too high! Check CPU load. Deleting objects from the input queue. This is gonna break the program logic.");
                    }
                }

                while (!queue.isEmpty()) {
                    CObject cobj = queue.remove();
                    if (cobj instanceof Event) {
                        Event evt = (Event) cobj;
                        // Connection events are delivered before the overflow check, so they are
                        // never dropped.
                        if (StringUtils.isEmpty(evt.getSourceType())) {
                            if ("CONNECTED".equals(evt.getAction())) {
                                receiver.onConnect(evt.getSourceId());
                                continue;
                            } else if ("DISCONNECTED".equals(evt.getAction())) {
                                receiver.onDisconnect(evt.getSourceId());
                                continue;
                            }
                        }
                    }
                    if (queueOverflow) {
                        //preventing queue overflow
                        log.warn("Deleting object deom queue: " + cobj.toString());
                        continue;
                    }
                    // Each delivery taking over 500 ms is logged as slow.
                    long tse = System.currentTimeMillis();
                    receiver.onReceive(cobj);
                    tse = System.currentTimeMillis() - tse;
                    if (tse > 500) {
                        log.warn("Message processing took too long. " + tse + "ms. " + cobj.toString());
                    }
                }
            }
        }
    }
}
