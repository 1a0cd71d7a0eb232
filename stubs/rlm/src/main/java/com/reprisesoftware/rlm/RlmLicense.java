package com.reprisesoftware.rlm;

/**
 * Stand-in for the RLM licence library's licence checkout. It always refuses: the constructor
 * throws {@link RlmException} with code -1 (no licence), so no instance ever exists and the
 * getters below are never reached.
 */
public class RlmLicense {

    private static final int NO_LICENSE = -1;

    public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
        throw new RlmException("No license for " + product + " " + version, NO_LICENSE);
    }

    public void checkin() {
        throw new IllegalStateException();
    }

    public String getLFPath() {
        throw new IllegalStateException();
    }

    public String getExpiration() {
        throw new IllegalStateException();
    }

    public String getIssued() {
        throw new IllegalStateException();
    }

    public String getProduct() {
        throw new IllegalStateException();
    }

    public String getCustomer() {
        throw new IllegalStateException();
    }

    public String getOptions() {
        throw new IllegalStateException();
    }

    public int daysToExpiration() {
        throw new IllegalStateException();
    }
}
