/*
 * Builds a fresh reader for each requested file and passes it the file together with the single
 * executable path given to the constructor. Every reader from one factory therefore uses the same
 * module reader executable, and only the file differs from call to call.
 */
package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.service.module.reader.ConverterModuleMetaInfoReader;
import com.lanvovel.nf2sl.service.module.reader.IModuleMetaInfoReader;
import com.lanvovel.nf2sl.service.module.reader.IServiceMetaInfoReader;
import com.lanvovel.nf2sl.service.module.reader.PolicyModuleMetaInfoReader;
import com.lanvovel.nf2sl.service.module.reader.ServiceMetaInfoReaderImpl;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Implementation of reader factory.
 */
public class ModuleReaderFactoryImpl implements IModuleReaderFactory {

    /**
     * Set once in the constructor and handed unchanged to every reader this factory creates.
     */
    private final String moduleReaderExecPath;
    
    public ModuleReaderFactoryImpl(String moduleReaderExecPath) {
        this.moduleReaderExecPath = moduleReaderExecPath;
    }
    
    /**
     * Any FileNotFoundException comes from the reader constructor, since the factory does nothing
     * but construct the reader.
     */
    @Override
    public IModuleMetaInfoReader<PolicyModuleDto> createNewPolicyReader(File mf)
                                                  throws FileNotFoundException {
        return new PolicyModuleMetaInfoReader(mf, moduleReaderExecPath);
    }

    @Override
    public IModuleMetaInfoReader<ConverterModuleDto> createNewConverterReader(File mf)
                                                     throws FileNotFoundException {
        return new ConverterModuleMetaInfoReader(mf, moduleReaderExecPath);
    }

    @Override
    public IServiceMetaInfoReader createNewServiceReader(File sf)
                                                         throws FileNotFoundException {
        return new ServiceMetaInfoReaderImpl(sf, moduleReaderExecPath);
    }

}
