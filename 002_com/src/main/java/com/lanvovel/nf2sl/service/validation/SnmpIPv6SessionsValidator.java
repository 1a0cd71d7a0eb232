/*
 * Sets only watch-list id 6; all other behaviour comes from AbstractSnmpDevicesValidator.
 */
package com.lanvovel.nf2sl.service.validation;

public class SnmpIPv6SessionsValidator extends AbstractSnmpDevicesValidator {

    @Override
    public int getWatchListId() {
        return 6;
    }

}
