package com.lanvovel.nf2sl.service.exception;

/**
 * No updater (EDFN) is registered under the given UID.
 */
public class UpdaterNotFoundException extends EntityNotFoundException {

    public UpdaterNotFoundException(String updaterUID) {
        super("Updater not found: " + updaterUID);
    }
}
