/*
 * Keeps native module library files in a module directory and mirrors them into the database
 * through moduleDao. setModuleDir must run first: it adds the trailing separator that the path
 * building below relies on, and it creates the bak subdirectory. Subclasses supply readModule and
 * synchronizeModule. synchronizeDatabaseAndModuleDir scans the directory and calls
 * synchronizeModule for each library file, then deletes database SDK modules that have no file and
 * saves the rest. correlateModuleTemplate checks a module's template fingerprint and swaps in the
 * stored template.
 */
package com.lanvovel.nf2sl.service.module;

import com.lanvovel.nf2sl.data.dao.IModuleDao;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.service.entity.ITemplateAware;
import com.lanvovel.nf2sl.service.exception.ModuleDefenitionException;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.lanvovel.nf2sl.service.util.TemplateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * work with file system via native java read/write operations
 */
public abstract class AbstractModuleFileProvider<D extends ModuleDto> extends AbstractServiceManager implements IModuleFileProvider<D> {

    /**
     * Fixed at construction to NativeUtils.LIBRARY_EXT; synchronizeDatabaseAndModuleDir only picks
     * files whose names end with it.
     */
    protected final String moduleExtension;
    protected String moduleDir;
    protected String backupDir;
    protected IModuleDao<D >moduleDao;
    protected IModuleReaderFactory readerFactory;
    
    public AbstractModuleFileProvider() {
        moduleExtension = NativeUtils.LIBRARY_EXT;
    }
    
    @Override
    public String getModuleDir() {
        return moduleDir;
    }

    @Override
    public String getBackupDir() {
        return backupDir;
    }

    @Override
    public void setModuleDir(String moduleDir) {
        // Adds the separator when it is missing, so 'mods' becomes 'mods/' on Unix, and plain
        // string concatenation with file names below yields valid paths.
        this.moduleDir = moduleDir.endsWith(File.separator) ? moduleDir : moduleDir + File.separator;
        
        File moduleDirFile = new File(this.moduleDir);
        // A creation failure is only logged and the field is still set, so a missing directory
        // only shows up later, in the file operations.
        if (!moduleDirFile.isDirectory() && !moduleDirFile.mkdirs()) {
            log.error(this.moduleDir + " mkdirs failed");
        }
        
        // Backups go to a bak subdirectory, e.g. 'mods/bak/'; since it is a directory, the isFile
        // filter in the scan never treats it as a module.
        backupDir = this.moduleDir + "bak" + File.separator;
        
        File backupDirFile = new File(backupDir);
        if (!backupDirFile.isDirectory() && !backupDirFile.mkdirs()) {
            log.error(backupDir + " mkdirs failed");
        }
    }

    /**
     * returns parser module extension
     * @return implementation specific module extension
     */
    @Override
    public String getModuleExtension() {
        return moduleExtension;
    }
    
    @Override
    public void setModuleDao(IModuleDao<D> moduleDao) {
        this.moduleDao = moduleDao;
    }
    
    @Override
    public void setReaderFactory(IModuleReaderFactory readerFactory) {
        this.readerFactory = readerFactory;
    }
    
    @Override
    public File getModuleFile(D m) {
        File mf = new File(getModuleFilePath(m));
        // Returns null instead of a File when the path is missing or is a directory; backupModule
        // and deleteModuleFile use that null as their not-found signal.
        return mf.isFile() ? mf : null;
    }
    
    @Override
    public String getModuleFilePath(D m) {
        // Needs setModuleDir to have run first, because it relies on moduleDir already ending with
        // the separator.
        return moduleDir + m.getFileName();
    }
    
    /**
     * Backups module in directory defined by backupDir field.<p/>
     * backedup name format: [module name].[current timestamp], 
     * where timestamp in ms since 1970-01-01 00:00:00.000
     * @param m module to backup
     * @return {@code java.io.File} descriptor of backup file
     * @throws IOException if a backup with the same timestamp already exists or the module can't be moved.
     */
    @Override
    public File backupModule(D m) throws IOException {
        // get module file from a file system
        File oldModule = getModuleFile(m);
        if ( oldModule != null) {
            // For a module file named x, backed up when currentTimeMillis is 12345, the target is
            // bak/x.12345; two backups in the same millisecond would share a name, hence the
            // existence check.
            File backup = new File(backupDir, 
                                   oldModule.getName() + '.' + System.currentTimeMillis());
            if (backup.exists()) throw new IOException("Previous backup with the same timestamp already exists.");
            // renameTo moves the file, so after success the module is absent from moduleDir until
            // restoreFromBackup moves it back.
            if (oldModule.renameTo(backup))
                log.info("Module backed up: " + backup.getAbsolutePath());
            else throw new IOException("Module backup failed.");
            return backup;
        } 
        // Null means there was no module file to back up; restoreFromBackup accepts that null and
        // does nothing.
        return null;
    }
    
    /**
     * Restores parser from backup
     * @param backup
     */
    @Override
    public void restoreFromBackup(File backup, String fileName) {
        
        // Does nothing for a null or missing backup; each failure below is only logged, never
        // thrown.
        if (backup != null && backup.isFile()) {
            File oldModule = new File(moduleDir, fileName);
            // Refuses to overwrite, so a module file already present under that name is kept and
            // the backup stays in bak.
            if (oldModule.isFile()) {
                log.warn("Can't restore backup, due to module with the same name already exists.");
            } else if (backup.renameTo(oldModule)) {
                log.debug("Backup restored: " + oldModule.getAbsolutePath());
            } else {
                log.warn("Can't restore backup, due to backup can't be renamed.");
            }
        
        }
    }
    
    @Override
    public void deleteModuleFile(D m) throws IOException {
        File mf = getModuleFile(m);
        if (mf != null) {
            if (!mf.delete()) {
                throw new IOException("Module library can't be removed due to internal server error.");
            }
            if (log.isDebugEnabled()) log.debug(mf.getAbsolutePath() + " successfully deleted.");
        } else {
            // A missing file is logged but not thrown, so deleting a module whose file is already
            // gone still returns normally.
            log.warn("Module file not found and can't be removed: " + m.getName());
        }
    }
    
    /**
     * Synchronizes database and on-disk presentation of SDK modules.
     * Should be called after changes into SDK module directory.
     */
    @Override
    public synchronized void synchronizeDatabaseAndModuleDir() {
        
        File dir = new File(moduleDir);
        
        if (dir.isDirectory()) {
            // listFiles yields null instead of an array when the directory can't be listed; the
            // method then returns before touching the database.
            File[] mFiles = dir.listFiles();
            
            if (mFiles == null) {
                log.warn("No modules were found, due to module folder is empty");
                return;
            }
            
            // Starts with every SDK module id in the database. Ids of modules matched to files are
            // removed from it, and the ids that remain are deleted below.
            Set<Long> sdkModules = new HashSet<>(moduleDao.findAllSdkModulesIds());
            List<D> modules = new ArrayList<>(sdkModules.size());
            
            for (File mf : mFiles) {
                if (mf.isFile() && mf.getName().endsWith(moduleExtension)) {
                    try {
                        // A failing file is logged and skipped; its id is never removed from
                        // sdkModules, so the matching database row is deleted in the next loop.
                        D dto = synchronizeModule(mf);
                        // Records the actual on-disk name, which getModuleFilePath later joins to
                        // moduleDir.
                        dto.setFileName(mf.getName());
                        
                        modules.add(dto);
                        sdkModules.remove(dto.getId());
                    } catch (Exception e){
                        log.warn("Can't save module: " + e.getMessage(), e);
                    }
                }
            }
            
            //remove sdk modules, which doen't exist anymore
            for (Long id : sdkModules) {
                if (log.isDebugEnabled())
                    log.debug("Remove sdk module: " + id);
                moduleDao.deleteModule(id);
            }
            
            // Runs after the deletions and before any save; all saves are held back until every
            // file has been read.
            moduleDao.setTempUniqueFields();
            
            //tempUniqueFields should be unique, so we must save them immediately
            for (D dto : modules) {
                moduleDao.saveOrUpdateModule(dto);
            }
            
        } else {
            log.warn("No modules were found, due to module folder doesn't exist");
        }
        
    }


    /**
     * Fills in a missing template fingerprint, then throws ModuleDefenitionException when it
     * differs from the module's own fingerprint (two nulls count as equal). Otherwise the template
     * is replaced by what correlateTemplate returns: a stored template with the same fingerprint,
     * the module template saved under a name made unique from name, or null for an IPFIX template
     * with no fields or an unknown field. A module without a template is left alone.
     */
    protected void correlateModuleTemplate(ITemplateAware module, String name) {
        TemplateDto tmpl = module.getTemplate();
        if (module.getTemplate() != null) {
            
            if (tmpl.getFingerprint() == null) {
                tmpl.setFingerprint(TemplateUtils.calcStringFingerprint(tmpl));
            }
            
            // Fingerprint in module meta info might not match with fingerprint
            // of the native module template, so in this case
            // start an exception here
            if (!StringUtils.equals(tmpl.getFingerprint(), module.getFingerprint()))
                throw new ModuleDefenitionException("Fingerprints are different. Expected: " 
                                                    + tmpl.getFingerprint()
                                                    + ", actual: " + module.getFingerprint());
            
            tmpl = correlateTemplate(tmpl, name);
            module.setTemplate(tmpl);
        } 
    }
}
