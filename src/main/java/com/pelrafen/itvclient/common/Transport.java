/*
 * Abstract base for transports that deliver CObject traffic to a Receiver. It extends Thread, so
 * an implementation can be the Runnable its own worker thread runs.
 */
package com.pelrafen.itvclient.common;

public abstract class Transport extends Thread {

    public Transport(Receiver rec) {
        receiver = rec;
    }

    public abstract String getTransportType();

    public abstract String getTransportId();

    public abstract String getAddress();

    public abstract boolean isAddressLocal();

    public abstract boolean connect();

    public abstract void disconnect(boolean wait);

    public abstract boolean send(CObject obj);

    public abstract boolean isConnected();

    protected Receiver receiver;

}
