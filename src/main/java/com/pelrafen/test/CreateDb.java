/*
 * Runs the Ant database script at com/pelrafen/db/db_script.xml through DbUpdater, passing null as
 * the second argument.
 */
package com.pelrafen.test;

import com.pelrafen.db.DbUpdater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDb {
    private Logger log = LoggerFactory.getLogger(CreateDb.class);

    public static void main(String[] args) {
        DbUpdater.executeAntProject("com/pelrafen/db/db_script.xml", null);
    }
}
