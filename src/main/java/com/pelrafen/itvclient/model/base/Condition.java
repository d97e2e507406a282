/*
 * Abstract test on a Msg: each subclass answers through isTrue and shares one class logger.
 */
package com.pelrafen.itvclient.model.base;

import com.pelrafen.itvclient.common.Msg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Condition {
	
	protected static Logger log = LoggerFactory.getLogger(Condition.class);
	
	public abstract boolean isTrue(Msg msg);

}
