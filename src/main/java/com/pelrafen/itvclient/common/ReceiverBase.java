/*
 * Callbacks for a received object and for a connection opening or closing, by id.
 */
package com.pelrafen.itvclient.common;

public interface ReceiverBase {

    void onReceive(CObject obj);

    void onDisconnect(String slaveId);

    void onConnect(String slaveId);

}
