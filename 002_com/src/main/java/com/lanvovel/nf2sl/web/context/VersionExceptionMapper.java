/*
 * Maps version exceptions to status 505, with the base class's default element and logging.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.service.exception.VersionException;

import javax.ws.rs.ext.Provider;

@Provider
public class VersionExceptionMapper extends AbstractExceptionMapper<VersionException> {
    @Override
    public int getCode(VersionException e) {
        return  505; // HTTP version not supported
    }
}
