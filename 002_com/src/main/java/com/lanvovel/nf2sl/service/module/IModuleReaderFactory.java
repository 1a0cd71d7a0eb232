/*
 * Creates a metadata reader bound to one file, with one method for each kind of file: policy
 * modules, converter modules and services. Each method may throw FileNotFoundException; the module
 * file providers call the matching method from readModule.
 */
package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.service.module.reader.IModuleMetaInfoReader;
import com.lanvovel.nf2sl.service.module.reader.IServiceMetaInfoReader;

import java.io.File;
import java.io.FileNotFoundException;

public interface IModuleReaderFactory {
    
    IModuleMetaInfoReader<PolicyModuleDto> createNewPolicyReader(File mf) 
                                        throws FileNotFoundException ;
    
    IModuleMetaInfoReader<ConverterModuleDto> createNewConverterReader(File mf) 
                                        throws FileNotFoundException ;
    
    IServiceMetaInfoReader createNewServiceReader(File sf)
                                        throws FileNotFoundException ; 
}
