package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.service.impl.LicenseService;

/**
 * The implementation of the task that checks for license violations.
 *
 */
public class LicenseExpirationTask implements ILicenseExpirationTask {

    @Override
    public void run() {
        // Uses the shared LicenseService instance rather than an injected bean.
        LicenseService.getInstance().checkLicenseViolation();
    }
}
