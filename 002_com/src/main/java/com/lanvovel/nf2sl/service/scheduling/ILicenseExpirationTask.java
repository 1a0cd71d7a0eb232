package com.lanvovel.nf2sl.service.scheduling;

/**
 * Task that checks for license violations.
 *
 */
public interface ILicenseExpirationTask extends Runnable {

}
