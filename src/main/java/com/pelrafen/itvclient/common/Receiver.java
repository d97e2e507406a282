/*
 * Adds to the callbacks a lookup that gives an object for a type name.
 */
package com.pelrafen.itvclient.common;

public interface Receiver extends ReceiverBase{
    CObject getReusableObject(String name);
}
