package com.lanvovel.nf2sl.coss.metainfo;

/**
 * Meta info that can't be parsed.
 */
public class RecordFormatException extends RuntimeException {

    public RecordFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
