/*
 * Holds one ApiBgSubscription row (id, start date and a data string) as a plain bean. The mapper
 * fills it through its setters on select and reads it through its getters on insert, and
 * @XmlRootElement lets JAXB marshal it.
 */
package com.pelrafen.ApiBg.dao;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ApiBgSubscriptionSql {

    private Date fromDate;
    private String subscriptionId;
    private String data;
    
    public void setFromDate( Date fromDate ) {
        this.fromDate = fromDate;
    }
    
    public void setSubscriptionId( String subscriptionId ) {
        this.subscriptionId = subscriptionId;
    }

    public void setData( String data ) {
        this.data = data;
    }
    
    public Date getFromDate() {
        return fromDate;
    }
    
    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getData() {
        return data;
    }

}
