package com.pelrafen.itvclient.common;

import com.pelrafen.itvclient.model.Camera;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test implements Receiver {

    private Logger log = LoggerFactory.getLogger(Slave.class);

    private Slave s;

    void connect(String id, String ip, int port) {

        s = new Slave(id);
        s.setReceiver(this);
        BufferedTransport buffTr = new BufferedTransport(s);
        buffTr.setTransport(new SocketTransport(s, ip, port));
        s.setTransport(buffTr);
        s.connect();
    }

    public CObject getReusableObject(String name) {
        if (name != null) {
            try {
                // Other names are looked up as classes in this package and built with their no-arg
                // constructor, so "Event" gives a new Event. Any failure is logged and falls
                // through to the null return, as "VideoFrame" does.
                return "VideoFrame".equals(name) ? null : (CObject) Class.forName("com.pelrafen.itvclient.common." + name).newInstance();
            } catch (Exception e) {
                log.warn("Error instantiating class " + name, e);
            }
        }
        log.warn("Class name is null. EOF?");
        return null;
    }

    public void onReceive(CObject obj) {
        if (obj instanceof Event) {
            OnEvent((Event) obj);
        } else if (obj instanceof React) {
            OnReact((React) obj);
        }
    }

    public void onDisconnect(String slaveId) {
        log.info("Disconected");
    }

    public void onConnect(String slaveId) {
        log.info("Conected");
    }

    void OnReact(React r) {
        log.info("C->S " + r.toString());
        String pres = r.getParam("CAM.telemetry_presets.0");
        Camera.parsePresets(pres);
    }

    void OnEvent(Event e) {
        log.info("C->S " + e.toString());
    }


    public static void main(String[] params) {

        String _id = "";

        try {
            // _id is still empty here, so the suffix branch adds nothing and the id is the
            // upper-cased local host name.
            _id = InetAddress.getLocalHost().getHostName().toUpperCase(Locale.ENGLISH) + ("".equals(_id) ? "" : ("." + _id));
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        }
        Test test = new Test();

        test.connect(_id, "127.0.0.1", 2212);
    }

}
