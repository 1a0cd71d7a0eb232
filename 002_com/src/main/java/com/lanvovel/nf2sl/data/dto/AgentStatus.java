package com.lanvovel.nf2sl.data.dto;

/**
 * State of a configurable agent. Only ENABLED and DISABLED are valid states: the others mark an
 * agent whose module, service, watch list or settings are missing or wrong.
 */
public enum AgentStatus {
    ENABLED(true),
    DISABLED(true),
    INVALID(false),
    INVALID_WL(false),
    NO_MODULE(false),
    NO_SERVICE(false),
    NO_WATCH_LIST(false);

    private final boolean valid;

    AgentStatus(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
