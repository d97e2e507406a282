/*
 * Carries in and out totals for two objects over a time range, serialized as an XML root or as
 * JSON. The range dates are written by CustomDateSerializer and are left out of JSON when null.
 */
package com.pelrafen.counter.model;

import com.pelrafen.archive.CustomDateSerializer;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
public class SumModel {

	private Date from;
	private Date to;
	/**
	 * Counters start at zero and grow by one per add call as getSum in CounterResource walks the
	 * matching events; the setters overwrite them.
	 */
	private int a1In;
	private int a1Out;
	private int a2In;
	private int a2Out;
	
	@JsonSerialize(using=CustomDateSerializer.class, include=JsonSerialize.Inclusion.NON_NULL)
	public Date getFrom() {
		return from;
	}
	public void setFrom(Date from) {
		this.from = from;
	}
	@JsonSerialize(using=CustomDateSerializer.class, include=JsonSerialize.Inclusion.NON_NULL)
	public Date getTo() {
		return to;
	}
	public void setTo(Date to) {
		this.to = to;
	}
	public int getA1In() {
		return a1In;
	}
	public void setA1In(int a1In) {
		this.a1In = a1In;
	}
	public void addA1In() {
		this.a1In++;
	}
	public int getA1Out() {
		return a1Out;
	}
	public void setA1Out(int a1Out) {
		this.a1Out = a1Out;
	}
	public void addA1Out() {
		this.a1Out++;
	}
	public int getA2In() {
		return a2In;
	}
	public void setA2In(int a2In) {
		this.a2In = a2In;
	}
	public void addA2In() {
		this.a2In++;
	}
	public int getA2Out() {
		return a2Out;
	}
	public void setA2Out(int a2Out) {
		this.a2Out = a2Out;
	}
	public void addA2Out() {
		this.a2Out++;
	}
}
