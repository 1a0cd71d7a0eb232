package com.lanvovel.nf2sl.service;

/**
 * Defaults of the server configuration. The arrays are shared: users clone them before changing
 * their copy.
 */
public final class ConfigConst {

    /**
     * NetFlow v9 source ID of the NFO server, 4 bytes.
     */
    public static final byte[] NF_SRC_ID_DEFAULT = {0, 0, 0, 1};

    /**
     * Syslog header format flags, three 4-byte words: original flow messages (byte 3), module
     * generated messages (byte 7) and common flags (byte 11). By default both message kinds carry
     * the NFO timestamp (0x02) and host name (0x40) in the header.
     */
    public static final byte[] SL_HDR_FORMAT_FLAGS_DEFAULT = {0, 0, 0, 0x42, 0, 0, 0, 0x42, 0, 0, 0, 0};

    private ConfigConst() {
    }
}
