/*
 * Immutable snapshot of a peer's applied config tag and its last apply failure. Each with or clear
 * method returns a new record instead of changing this one. Input is trimmed so that blank strings
 * are stored as null, which lets isEmpty treat a state holding only blanks as empty.
 */
package com.lanvovel.nf2sl.service.entity;

import org.apache.commons.lang3.StringUtils;

public record NfoPeerConfigState(String currentConfigTag,
                                 String configApplyFailedTag,
                                 String configApplyFailedMessage) {

    public static NfoPeerConfigState empty() {
        return new NfoPeerConfigState(null, null, null);
    }

    /**
     * The failure fields are left untouched; for example "  " becomes null and " v2 " becomes
     * "v2".
     */
    public NfoPeerConfigState withCurrentConfigTag(String value) {
        return new NfoPeerConfigState(
                StringUtils.trimToNull(value),
                configApplyFailedTag,
                configApplyFailedMessage
        );
    }

    public NfoPeerConfigState withConfigApplyFailure(String failedTag, String failedMessage) {
        return new NfoPeerConfigState(
                currentConfigTag,
                StringUtils.trimToNull(failedTag),
                StringUtils.trimToNull(failedMessage)
        );
    }

    public NfoPeerConfigState clearConfigApplyFailure() {
        return new NfoPeerConfigState(
                currentConfigTag,
                null,
                null
        );
    }

    public boolean isEmpty() {
        return currentConfigTag == null
                && configApplyFailedTag == null
                && configApplyFailedMessage == null;
    }
}
