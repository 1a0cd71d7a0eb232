/*
 * Extends the generic module service with converter-specific work. It handles export, import and
 * update of one module output, addressed by module id plus output id. It also supports term search
 * and bulk deletion or enabling of converter modules. Export and search run read-only; every other
 * method rolls back on any Throwable.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.ModuleOutput;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.ModuleBackup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

public interface IConverterModuleService extends IModuleService<ConverterModule, ConverterModuleDto> {

    @Required
    void setDataSetService(IDataSetService dataSetService);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void exportModuleOutput(int id, int outputId, OutputStream out) throws IOException;

    /**
     * Unlike export, this runs in a writable transaction, so an IOException while reading the
     * stream rolls back changes already made.
     */
    @Transactional(rollbackFor = Throwable.class)
    void importModuleOutput(int id, int outputId, InputStream in) throws IOException;

    @Transactional(rollbackFor = Throwable.class)
    ModuleOutput updateModuleOutput(int id, int outputId, ModuleOutput input);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<ConverterModule> findConverterModules(String term);

    @Transactional(rollbackFor = Throwable.class)
    List<ModuleBackup<?>> deleteIndependentConverterModules();

    @Transactional(rollbackFor = Throwable.class)
    void enableDependantConverterModules(long moduleId, boolean enable);
}
