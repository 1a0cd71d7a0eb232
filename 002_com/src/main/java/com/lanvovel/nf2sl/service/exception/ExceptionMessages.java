/*
 * Collects fixed user-facing error texts as constants on an interface. They cover a busy server
 * during large data loads, a missing watch list, and NFO server states such as not connected, not
 * started, unknown, already started or starting.
 */
package com.lanvovel.nf2sl.service.exception;

public interface ExceptionMessages {

  public static final String NFI_BUSY = "NetFlow Optimizer is busy while loading a big data set. Do not restart NFO. Check the blue message for status and try again later.";

  public static final String AGENT_WL_NOT_FOUND = "Watch list not found.";

  public static final String SVR_KEEP_ALIVE_FAILED = "NFO server is not connected, can't send keep alive message.";

  public static final String SVR_MODULES_INFO_REQ_FAILED = "NFO server is not connected, modules info can't be requested.";

  public static final String SVR_OIDS_REQ_FAILED = "NFO server is not started, SNMP OIDs can't be requested.";

  public static final String SVR_UNKNOWN = "NFO server isn't found in database but running.";

  public static final String SVR_ALREADY_STARTED = "NFO server is already started, please stop it first or restart.";

  /**
   * This message and OPS_SVR_IS_STARTING both report a starting server; they differ only in
   * whether the data set itself or its operations are dropped.
   */
  public static final String DS_SVR_IS_STARTING = "NFO server is staring, drop data set";

  public static final String OPS_SVR_IS_STARTING = "NFO server is staring, drop data set operations";

}
