package com.lanvovel.nf2sl.service.validation;

import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.exception.ServiceException;

/**
 * Interface to be implemented by those that need to validate user Service configuration via UI.
 */
public interface IServiceValidator {

    /**
     * Name of the service whose configuration this validator checks. Unlike watch list validators,
     * it takes no watch list ID.
     */
    String getServiceName();

    /**
     * Runs the validation task on the service parameters.
     * @param svcOld Service descriptor containing old settings
     * @param svcNew Service descriptor containing new settings to be validated against old settings
     * @throws ServiceException if validation fails with specific message for the UI
     */
    void validate(Service svcOld, Service svcNew) throws ServiceException;
}
