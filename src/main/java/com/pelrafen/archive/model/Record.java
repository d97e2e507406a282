/*
 * Holds one recording interval; Jackson writes both bounds as RFC 3339 strings through
 * CustomDateSerializer and leaves out a null bound. WebServerWrapper.getRecords widens an interval
 * through setTo when it merges a close neighbour.
 */
package com.pelrafen.archive.model;

import com.pelrafen.archive.CustomDateSerializer;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One stretch of recording in a camera's archive.
 */
@XmlRootElement
public class Record {

  private Date from;
  private Date to;

  public Record() {
  }

  public Record(final Date from, final Date to) {
    this.from = from;
    this.to = to;
  }

  @JsonSerialize(using = CustomDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
  public Date getFrom() {
    return from;
  }

  public void setFrom(final Date from) {
    this.from = from;
  }

  @JsonSerialize(using = CustomDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
  public Date getTo() {
    return to;
  }

  public void setTo(final Date to) {
    this.to = to;
  }
}
