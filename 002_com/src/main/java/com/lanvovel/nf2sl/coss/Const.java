package com.lanvovel.nf2sl.coss;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants of the COSS protocol.
 */
public final class Const {

    private Const() {
    }

    public static final class Protocol {

        /**
         * Text on the wire is ASCII, one byte per character, as the string TLV lengths assume.
         */
        public static final Charset CHARSET = StandardCharsets.US_ASCII;

        private Protocol() {
        }
    }
}
