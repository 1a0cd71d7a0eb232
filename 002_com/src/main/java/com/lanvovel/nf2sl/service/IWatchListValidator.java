package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

/**
 * Validator of one watch list of a rule or converter module, shipped in a module package jar and
 * found through ServiceLoader (META-INF/services/com.lanvovel.nf2sl.service.IWatchListValidator).
 */
public interface IWatchListValidator {

    int getModuleId();

    /**
     * Several validators may share one module id; this id tells which watch list each one checks.
     */
    int getWatchListId();

    /**
     * @param ds data set to be assigned to the watch list
     * @throws WatchListException if validation fails, with a message for the UI
     */
    void validate(DataSetDto ds) throws WatchListException;

    /**
     * @return true if beforeSave must be called before the validated data set is saved
     */
    default boolean supportBeforeSave() {
        return false;
    }

    /**
     * Called after validation, just before dsNew is saved; it may change the records of dsNew.
     *
     * @param dsOld the stored data set, or null for a new one
     * @param dsNew the data set to be saved
     */
    default void beforeSave(DataSetDto dsOld, DataSetDto dsNew) {
    }
}
