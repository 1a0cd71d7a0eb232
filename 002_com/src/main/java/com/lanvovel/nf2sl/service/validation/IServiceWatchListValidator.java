package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

/**
 * Interface to be implemented by those that need to validate user Service configuration.
 * Service configuration prevalidation isn't mandatory.
 */
public interface IServiceWatchListValidator {

    String getServiceName();

    /**
     * Several validators may share one service name. This ID tells which watch list of that
     * service each one checks.
     */
    int getWatchListId();

    /**
     * Runs the validation task on the service parameters.
     * @param ds DataSet containing service watch list entries to be validated
     * @throws WatchListException if validation fails with specific message for the UI
     */
    void validate(DataSetDto ds) throws WatchListException;

    /**
     * Called when the watch list's module is deleted; nothing to do by default.
     */
    default void onDelete() {
    }
}
