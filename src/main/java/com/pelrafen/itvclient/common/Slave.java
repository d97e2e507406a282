/*
 * Endpoint with an id that sits between a Transport and a Receiver, both set after construction.
 * As a Receiver it forwards objects to its own receiver and reports connects and disconnects under
 * its own id rather than the one passed in. Each connect first sends a registration event
 * describing the transport. disconnect can send an exit event before closing the transport with
 * blocking set.
 */
package com.pelrafen.itvclient.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slave implements Receiver {

    private Logger log = LoggerFactory.getLogger(Slave.class);

    private String id;
    private Receiver receiver;
    private Transport transport;

    public Slave(String id) {
        this.id = id;
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public String getId() {
        return id;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * connect and isConnected report false while no transport is set; send and sendMsg need one.
     */
    public boolean isConnected() {
        return transport != null && transport.isConnected();
    }

    public boolean connect() {
        return transport != null && transport.connect();
    }

    public void disconnect(boolean sendExit) {
        if (transport != null) {
            if (sendExit)
                sendExitEvent();
            transport.disconnect(true);
        }
    }

    @Override
    public CObject getReusableObject(String name) {
        return receiver.getReusableObject(name);
    }

    @Override
    public void onReceive(CObject obj) {
        receiver.onReceive(obj);
    }

    @Override
    public void onDisconnect(String slaveId) {
        receiver.onDisconnect(id);
    }

    @Override
    public void onConnect(String slaveId) {
        // Registration goes out before the receiver learns of the connection.
        sendRegistrationEvent();
        receiver.onConnect(id);
    }

    public boolean sendMsg(Msg msg) {
        // A slave_id that is already present is kept.
        if (!msg.isParamExist("slave_id"))
            msg.setParam("slave_id", id);
        return send(msg);
    }

    public boolean send(CObject obj) {
        return transport.send(obj);
    }

    private boolean sendRegistrationEvent() {
        if (transport == null) return false;
        Event event = new Event("SLAVE", id, "CONNECTED");
        event.setParam("version", Global.STR_VERSION_DEVELOP);
        event.setParam("TRANSPORT_TYPE", transport.getTransportType());
        event.setParam("TRANSPORT_ID", transport.getTransportId());
        // Keyed by the transport type itself, with the transport's address as the value.
        event.setParam(transport.getTransportType(), transport.getAddress());
        event.setParam("local_connection", transport.isAddressLocal() ? "1" : "0");

        Tss tss = new Tss();
        // The date and time come from a new Tss at the moment of connecting.
        event.setParam("date", tss.date2Str());
        event.setParam("time", tss.time2Str());
        event.setParam("module", "j2se");

        return send(event);
    }

    private boolean sendExitEvent() {
        if (transport == null) return false;
        Event event = new Event("SLAVE", id, "DISCONNECTED");
        event.setParam("TRANSPORT_TYPE", transport.getTransportType());
        event.setParam("TRANSPORT_ID", transport.getTransportId());
        event.setParam("module", "j2se");
        return send(event);
    }

}
