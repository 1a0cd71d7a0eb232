/*
 * Shared base for readers that turn a parsed module description into a typed module object, adding
 * version reading on top of the inherited element helpers.
 */
package com.lanvovel.nf2sl.service.module.reader;

import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.service.entity.IVersionAware;

import java.io.File;
import java.io.FileNotFoundException;

import org.w3c.dom.Element;

public abstract class AbstractModuleMetaInfoReader<M extends ModuleDto>
        extends AbstractMetaInfoReader implements IModuleMetaInfoReader<M> {

    protected AbstractModuleMetaInfoReader(File file, String moduleReaderExecPath) throws FileNotFoundException {
        super(file, moduleReaderExecPath);
    }

    /**
     * Copies the text of the parent's version child into any version-aware object, so converters
     * and policy modules read version the same way.
     */
    protected void readVersion(IVersionAware module, Element parent) {
        module.setVersion(getElementValue(parent, "version"));
    }
}
