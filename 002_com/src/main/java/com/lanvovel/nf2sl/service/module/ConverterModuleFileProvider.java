/*
 * Synchronizes converter module libraries: readModule gets a converter reader from the reader
 * factory, and synchronizeModule merges its result into the stored module with the same native
 * module id, or into a new SDK module. The module template and each converter's template are then
 * checked and correlated through correlateModuleTemplate.
 */
package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.service.module.reader.IModuleMetaInfoReader;

import java.io.File;
import java.util.Date;

import org.apache.commons.collections.CollectionUtils;

public class ConverterModuleFileProvider extends AbstractModuleFileProvider<ConverterModuleDto> {

    @Override
    public ConverterModuleDto synchronizeModule(File file) throws Exception{
        
        ConverterModuleDto moduleNew = readModule(file);
        ConverterModuleDto moduleOld = moduleDao.getModuleByNativeModuleId(moduleNew.getModuleId());
        
        if (moduleOld == null) {
            
            // A module seen for the first time gets a creation date and the sdk flag, which puts
            // it among findAllSdkModulesIds in later scans.
            moduleOld = new ConverterModuleDto();
            moduleOld.setModuleId(moduleNew.getModuleId());
            moduleOld.setCreateDate(new Date());
            moduleOld.setSdk(true); // define sdk module
        }
        
        moduleOld.setName(moduleNew.getName());
        moduleOld.setFingerprint(moduleNew.getFingerprint());
        
        moduleOld.setTemplate(moduleNew.getTemplate());

        moduleOld.setVersion(moduleNew.getVersion());
        moduleOld.setConverters(moduleNew.getConverters());
        
                
        // A fingerprint mismatch throws here; during a directory scan that exception is logged and
        // the file is skipped.
        correlateModuleTemplate(moduleOld, "Converter template " + moduleOld.getModuleId());
        
        if (CollectionUtils.isNotEmpty(moduleOld.getConverters()))
            for (ConverterDto cvt : moduleOld.getConverters()) {
                correlateModuleTemplate(cvt, "Converter template " + cvt.getId());
            }
        
        
        return moduleOld;
    }
    
    
    @Override
    public ConverterModuleDto readModule(File file) throws Exception {
        IModuleMetaInfoReader<ConverterModuleDto> reader = readerFactory.createNewConverterReader(file);
        
        return reader.readModule();
    }


    @Override
    public String formatModuleName(ConverterModuleDto dto, int n) {
        // mapLibraryName adds the platform's prefix and suffix; for example, module id 7 and n 2
        // give libt_7_c_2.so on Linux or t_7_c_2.dll on Windows.
        return System.mapLibraryName("t_" + dto.getModuleId() + "_c_" + n);
    }

    
    
}
