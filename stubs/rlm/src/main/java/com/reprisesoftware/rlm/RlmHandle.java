package com.reprisesoftware.rlm;

/**
 * Stand-in for the RLM licence library's handle. No licence library stands behind it: every
 * checkout made with it is refused (see {@link RlmLicense}).
 */
public class RlmHandle {

    public RlmHandle(String licensePath, String path2, String arg, String libName) throws RlmException {
    }

    public void close() {
    }
}
