/*
 * Describes one alarm event: an action (ALARM_EVENT unless changed), a unique id, a formatted
 * time, a camera code and a list of parameter code/value pairs. Callers set the fields, add
 * parameters one at a time with addParam, and read the event back through the getters. It can also
 * be read as the multi-line text built by serialize, which toString returns.
 */
package com.pelrafen.ApiBg.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ApiBgSubscriptionEvent {

    private String time;
    private ApiBgEventParams params;
    private String uniqueUUId;
    private int cameraCode;
    private String action = "ALARM_EVENT";
    
    public ApiBgSubscriptionEvent() {
        // Creating the parameter list here means addParam and getParams never see null.
        params = new ApiBgEventParams();
    }

    public String getAction() {
        return action;
    }
    
    public void setAction(String _action) {
        this.action = _action;
    }
    
    public String getUniqueUUId() {
        return uniqueUUId;
    }

    public void setUniqueUUId(String uniqueUUId) {
        this.uniqueUUId = uniqueUUId;
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe to share.
     * The US locale fixes English day and month abbreviations, while the zone comes from the JVM
     * default.
     */
    public void setTime(java.util.Date time) {
        String strDateFormat = "E MMM d HH:mm:ss z yyyy";
        DateFormat dateFormat = new SimpleDateFormat(strDateFormat, Locale.US);
        this.time = dateFormat.format(time);
    }

    /**
     * Stamps the event with the current time.
     */
    public void setTime() {
        setTime(new java.util.Date());
    }

    public String getTime() {
        return time;
    }
    
    public ApiBgEventParams getParams() {        
        return params;
    }

    public int getCameraCode() {
        return cameraCode;
    }

    public void setCameraCode(int cameraCode) {
        this.cameraCode = cameraCode;
    }

    public void addParam(String apiBgEventParamCode,String param) {
        params.add(new ApiBgEventParam(apiBgEventParamCode,param));
    }
    
    /**
     * Writes each field on its own line, separated by the platform line separator. Fields never
     * set print as "null", and cameraCode prints as 0. The 500-character initial capacity only
     * sizes the buffer.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder(500);
        sb.append("SubscriptionEvent(").append(System.lineSeparator())
                .append("action=")
                .append(action)
                .append(",").append(System.lineSeparator())
                .append("uniqueUUId=")
                .append(uniqueUUId)
                .append(",").append(System.lineSeparator())
                .append("time=")
                .append(time)
                .append(",").append(System.lineSeparator())
                .append("params=Params(").append(System.lineSeparator())
                .append("additionalDataString=").append(System.lineSeparator())
                .append(params.getAdditionalDataString().toString())
                .append(System.lineSeparator())
                .append("),").append(System.lineSeparator())
                .append("cameraCode=")
                .append(cameraCode)
                .append(System.lineSeparator())
                .append(")")
                .append(System.lineSeparator());
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return serialize();
    }
}
