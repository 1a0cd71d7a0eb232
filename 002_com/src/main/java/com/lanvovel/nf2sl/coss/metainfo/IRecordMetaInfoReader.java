package com.lanvovel.nf2sl.coss.metainfo;

import com.lanvovel.nf2sl.coss.TlvObjectMetaInfo;

/**
 * Reads the meta info of one record or section type.
 */
public interface IRecordMetaInfoReader {

    /**
     * The record or section type id the meta info belongs to.
     */
    int readTypeId();

    /**
     * The next TLV meta info, or null when all have been read.
     */
    TlvObjectMetaInfo getNextRecordMetadata();
}
