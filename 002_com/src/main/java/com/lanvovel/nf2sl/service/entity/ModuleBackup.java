/*
 * Holds the state needed to undo the replacement of a module file. backup() asks the file provider
 * to back up the DTO's current file and records its old name. Callers then record the new module
 * file and the parsed definition. restore() deletes that new file and has the provider put the
 * backup back under the old name. Failures during restore are logged, not thrown.
 */
package com.lanvovel.nf2sl.service.entity;

import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.service.io.ModuleDefinition;
import com.lanvovel.nf2sl.service.module.IModuleFileProvider;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModuleBackup<D extends ModuleDto> {

    private static final Log log = LogFactory.getLog(ModuleBackup.class);

    /**
     * Null until backup() gets a file from the provider; restore() copies back only when it is
     * set.
     */
    private File backupFile;
    private String oldFileName;
    private final D dto;
    private File moduleFile;
    private ModuleDefinition definition;
    private final IModuleFileProvider<D> fileProvider;

    public ModuleBackup(D dto, IModuleFileProvider<D> fileProvider) {
        this.dto = dto;
        this.fileProvider = fileProvider;
    }

    /**
     * Returns false when the provider returns no backup file; restore() then still deletes any new
     * module file.
     */
    public boolean backup() throws IOException {
        oldFileName = dto.getFileName();
        backupFile = fileProvider.backupModule(dto);
        return backupFile != null;
    }

    public void restore() {
        // A failed delete is only logged, and restoring from the backup still goes ahead.
        if (moduleFile != null && !moduleFile.delete()) {
            log.warn("Backup: new module file deletion failed " + moduleFile.getPath());
        }
        if (backupFile != null) {
            try {
                fileProvider.restoreFromBackup(backupFile, oldFileName);
            } catch (Exception e) {
                log.warn("Backup restore failed: " + e.getMessage(), e);
            }
        }
    }

    public D getDto() {
        return dto;
    }

    public File getModuleFile() {
        return moduleFile;
    }

    public void setModuleFile(File moduleFile) {
        this.moduleFile = moduleFile;
    }

    public ModuleDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ModuleDefinition definition) {
        this.definition = definition;
    }

    public File getBackupFile() {
        return backupFile;
    }

}
