/*
 * Contract for reading one module description into a typed module object.
 */
package com.lanvovel.nf2sl.service.module.reader;

import com.lanvovel.nf2sl.data.dto.ModuleDto;

public interface IModuleMetaInfoReader<M extends ModuleDto> {

    M readModule() throws Exception;

}
