/*
 * Declares a two-call contract for starting and stopping a database.
 */
package com.lanvovel.nf2sl.service;

public interface IDatabaseController {

    void startDatabase();

    void stopDatabase();

}
