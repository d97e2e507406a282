/*
 * Wraps a subscription response body with a status string for JSON or XML output. The
 * request-based constructor builds the body from the request and sets the status to "success". The
 * no-argument constructor and the setters let a deserialiser fill the object. getId forwards to
 * the body and is kept out of JSON.
 */
package com.pelrafen.ApiBg.model;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public class ApiBgSubscriptionData {

    private ApiBgSubscriptionResponseData data;
    private String status;
    
    public ApiBgSubscriptionData() {
    }

    public ApiBgSubscriptionData(ApiBgSubscriptionRequest newEvent) {
        data = new ApiBgSubscriptionResponseData(newEvent);
        status = "success";
    }

    public void setData(ApiBgSubscriptionResponseData data) {
        this.data = data;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public ApiBgSubscriptionResponseData getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }
    @JsonIgnore
    public String getId() {
        // Requires data to be set; after the no-argument constructor with no setData call, this
        // throws NullPointerException.
        return data.getId();
    }

    /**
     * Falls back to Object's default text if Jackson serialisation fails.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.toString();
    }
}
