/*
 * Holds one day's archive records under a Date id, written as XML through JAXB and as JSON through
 * Jackson, and toString gives the Jackson JSON form.
 */
package com.pelrafen.archive.model;

import com.pelrafen.archive.CustomDateSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
public class Day {

  private Date id;
  private List<com.pelrafen.archive.model.Record> records;

  public Day() {
    records = new ArrayList<com.pelrafen.archive.model.Record>();
  }

  /**
   * Copies the given list into the new ArrayList made by this(), so later changes to the caller's
   * list do not reach this Day.
   */
  public Day(final Date date, final List<Record> list) {
    this();
    id = date;
    records.addAll(list);
  }

  /**
   * CustomDateSerializer writes the id, and Jackson leaves it out of the JSON when it is null.
   */
  @JsonSerialize(using = CustomDateSerializer.class, include = JsonSerialize.Inclusion.NON_NULL)
  public Date getId() {
    return id;
  }

  public void setId(final Date date) {
    id = date;
  }

  @XmlElement
  public List<com.pelrafen.archive.model.Record> getRecords() {
    return records;
  }

  @Override
  public String toString() {
    final ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(this);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    // If Jackson fails, the stack trace is printed and the default Object form is returned
    // instead.
    return super.toString();
  }
}
