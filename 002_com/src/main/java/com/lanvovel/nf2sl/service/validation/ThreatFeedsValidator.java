package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.IWatchListValidator;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.ArrayList;

/**
 * Base of the threat feed watch list validators (address, feed name[, reputation]). Records of
 * one address aren't rejected as duplicates: subclasses merge them in beforeSave, so one record
 * per address is saved.
 */
public abstract class ThreatFeedsValidator implements IWatchListValidator {

    @Override
    public void validate(DataSetDto ds) throws WatchListException {
    }

    @Override
    public boolean supportBeforeSave() {
        return true;
    }

    /**
     * Drops the commented (disabled) records, which take no part in the merge.
     */
    @Override
    public void beforeSave(DataSetDto dsOld, DataSetDto dsNew) {
        if (dsNew.getDataRecords() != null) {
            dsNew.setDataRecords(new ArrayList<>(dsNew.getDataRecords()));
            dsNew.getDataRecords().removeIf(r -> r.isComment());
        }
    }
}
