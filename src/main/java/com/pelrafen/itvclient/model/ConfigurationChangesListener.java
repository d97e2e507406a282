/*
 * Callbacks that Configuration calls after it creates, replaces or deletes an object or changes
 * its state.
 */
package com.pelrafen.itvclient.model;

/**
 * Receives configuration changes.
 * */

public interface ConfigurationChangesListener {

    public void onObjectStateChanged(BaseObject object);
    public void onObjectChanged(BaseObject oldObject, BaseObject newObject);
    public void onObjectDeleted(BaseObject object);
    public void onObjectCreated(BaseObject object);
    
    
}
