package com.reprisesoftware.rlm;

/**
 * Stand-in for the RLM licence library's exception: a message and the RLM status code.
 */
public class RlmException extends Exception {

    private final int code;

    public RlmException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
