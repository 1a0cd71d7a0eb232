/*
 * Contract for reading a list of service descriptions from a source.
 */
package com.lanvovel.nf2sl.service.module.reader;

import com.lanvovel.nf2sl.data.dto.ServiceDto;

import java.util.List;

public interface IServiceMetaInfoReader {
    List<ServiceDto> readServices() throws Exception;
}
