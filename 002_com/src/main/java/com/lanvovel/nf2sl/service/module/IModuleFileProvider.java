package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.data.dao.IModuleDao;
import com.lanvovel.nf2sl.data.dao.ITemplateDao;
import com.lanvovel.nf2sl.data.dto.ModuleDto;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * work with file system via native java read/write operations
 */
public interface IModuleFileProvider<D extends ModuleDto> {

    String getModuleDir();
    
    String getBackupDir(); 
    
    /**
     * Sets module home directory. Creates backup subdirectories.
     * 
     * @param moduleDir
     */
    @Required
    void setModuleDir(String moduleDir);

    /**
     * returns parser module extension
     * @return
     */
    String getModuleExtension();

    @Required
    void setModuleDao(IModuleDao<D> moduleDao);
    
    /**
     * Sets template dao
     * 
     * @param templateDao
     */
    @Required
    void setTemplateDao(ITemplateDao templateDao);
    
    @Required
    void setReaderFactory(IModuleReaderFactory readerFactory);
    
    /** 
     * Synchronizes database with preloaded on-disk sdk modules:
     * loads modules from the disk into database.<p/>
     * Should be used as module loader during maintenance.
     * @param file native module library file
     * @return appropriate module instance
     * @throws Exception
     */
    @Transactional(readOnly=false,
                   rollbackFor={Throwable.class})
    D synchronizeModule(File file) throws Exception;
    
    
    /**
     * Only parses the module's meta info. The database is not touched.
     */
    D readModule(File file) throws Exception ;
    
    /**
     * Null when no regular file exists at the module path.
     */
    File getModuleFile(D module);
    
    /**
     * Returns module location path
     * @param m module
     * @return module path
     */
    String getModuleFilePath(D m);
    
    /**
     * Returns formated module name, that is a system specific library
     * name built from the module id and the given number
     * @param m
     * @return formated module name
     */
    String formatModuleName(D m, int version);

    /**
     * Method moves file to backup directory.<p/>
     * File stored in backup directory with renamed name: suffix is timestamp in ms,
     * where timestamp in ms since 1970-01-01 00:00:00.000
     * @param m module
     * @return {@code java.io.File} descriptor of backup file
     * @throws IOException if can't be backed up due to internal server error.
     */
    File backupModule(D m) throws IOException ;

    /**
     * Restores module, which was previously backed up.
     * @param backup
     */
    void restoreFromBackup(File backup, String fileName) ;

    /** 
     * Removes module file from the file system
     * @param m module whose file is deleted
     * @throws IOException if module file can't be removed due to internal server error.
     */
    void deleteModuleFile(D m) throws IOException;

    
    @Deprecated
    @Transactional(readOnly=false,
                   rollbackFor={Throwable.class})
    void synchronizeDatabaseAndModuleDir();
    
}
