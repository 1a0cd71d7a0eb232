/*
 * Keeps validator JAR files in a directory and registers the validators found in them for lookup
 * by module id, or by module id and watch-list id. A saved jar gets a package-id prefix, is
 * recorded through the DAO, and is loaded into its own class loader; ServiceLoader then finds its
 * watch-list and rule-module validators. Backup moves a package's jars into a bak subdirectory
 * after unloading them, and restore reloads them, so a failed upload can be rolled back. Service
 * validators come only from the two setters, not from jars. setValidatorsDir must run before any
 * file operation, since every path is built from validatorsDir.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dto.CustomValidatorDto;
import com.lanvovel.nf2sl.service.ICustomValidatorsService;
import com.lanvovel.nf2sl.service.IRuleModuleValidator;
import com.lanvovel.nf2sl.service.IWatchListValidator;
import com.lanvovel.nf2sl.service.exception.RuleSetException;
import com.lanvovel.nf2sl.service.exception.ValidatorException;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.validation.IServiceValidator;
import com.lanvovel.nf2sl.service.validation.IServiceWatchListValidator;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomValidatorsService implements ICustomValidatorsService {
    private static final Log log = LogFactory.getLog(CustomValidatorsService.class);
    /**
     * Keyed by jar file name only, not the full path; a name present here means that jar's
     * validators are registered in the two maps below.
     */
    private final Map<String, ValidatorLibrary> libraries = new HashMap<>();
    /**
     * Entries are not owned per library: a later jar with the same module and watch-list ids
     * replaces the earlier entry, and unloading either jar removes whatever entry holds that key.
     */
    private final Map<WLIdentifier<Integer>, IWatchListValidator> wlValidators = new HashMap<>();
    private final Map<Integer, IRuleModuleValidator> moduleValidators = new HashMap<>();
    private final Map<WLIdentifier<String>, IServiceWatchListValidator> serviceWLValidators = new HashMap<>();
    private final Map<String, IServiceValidator> serviceValidators = new HashMap<>();
    private IPolicyModuleDao policyModuleDao;
    private String validatorsDir;
    private String validatorsDirBak;

    @Override
    public void setPolicyModuleDao(IPolicyModuleDao policyModuleDao) {
        this.policyModuleDao = policyModuleDao;
    }

    @Override
    public void setValidatorsDir(String dir) {
        // Normalises the trailing separator, so on Unix "/opt/val" becomes "/opt/val/" with
        // backups in "/opt/val/bak/"; getValidatorFilePath depends on this separator.
        this.validatorsDir = dir.endsWith(File.separator) ? dir : dir + File.separatorChar;
        this.validatorsDirBak = validatorsDir + "bak" + File.separatorChar;
    }

    @Override
    public String getValidatorsDir() {
        return validatorsDir;
    }

    @Override
    public String getBackupDir() {
        return validatorsDirBak;
    }

    /**
     * Replaces every entry; when two validators share a service name and watch-list id, the later
     * one in the list wins.
     */
    public void setServicesWLValidators(List<IServiceWatchListValidator> validators) {
        serviceWLValidators.clear();
        for(IServiceWatchListValidator v : validators) {
            serviceWLValidators.put(new WLIdentifier<>(v.getServiceName(), v.getWatchListId()), v);
        }
    }

    public void setServiceValidators(List<IServiceValidator> validators) {
        serviceValidators.clear();
        for(IServiceValidator v : validators) {
            serviceValidators.put(v.getServiceName(), v);
        }
    }

    /**
     * forceMkdir also creates missing parents; an IOException, which includes the path existing as
     * a plain file, becomes an unchecked RuleSetException.
     */
    private File getValidatorsDirFile() {
        try {
            File dir = new File(validatorsDir);
            FileUtils.forceMkdir(dir);
            return dir;
        } catch (IOException e) {
            throw new RuleSetException("Validators directory doesn't exist and can't be created");
        }
    }

    private File getValidatorFile(CustomValidatorDto v) {
        File vf = new File(getValidatorFilePath(v));
        // Returns null for a missing file or a directory so callers can skip or warn instead of
        // failing.
        return vf.isFile() ? vf : null;
    }

    private String getValidatorFilePath(CustomValidatorDto v) {
        return validatorsDir + v.getJarName();
    }

    @Override
    public synchronized File saveValidatorFile(int pkgId, File tmpFile) throws IOException {
        File dir = getValidatorsDirFile();
        // The package id is prefixed unless the name already starts with it and a dash. For example,
        // pkgId 7 turns "geo.jar" into "7-geo.jar", while "7-geo.jar" is kept as is.
        String name = tmpFile.getName().startsWith(pkgId + "-") ? tmpFile.getName()
                                                                        : pkgId + "-" + tmpFile.getName();
        File valFile = new File(dir, name);
        // The old jar is unloaded first so its class loader releases the file before deletion; if
        // the delete still fails, the old library stays unloaded and nothing is copied.
        if(valFile.isFile()) {
            unloadValidatorLib(valFile);
            boolean success = valFile.delete();
            if(!success)
                throw new RuleSetException("Validator already exists: " + valFile.getName());
        }
        IOUtils.copyFile(tmpFile, valFile);
        // The DAO record stores the prefixed name, which is the same name later used as the
        // libraries key.
        policyModuleDao.saveValidator(new CustomValidatorDto(pkgId, valFile.getName()));
        return valFile;
    }

    @Override
    public synchronized List<File> backupValidators(int pkgId) throws IOException {
        // Each jar found is unloaded and then moved to the backup directory. If one move fails,
        // that jar is reloaded when it is still in place. The outer catch then restores every
        // backup made so far. DAO records are deleted only after all moves succeed.
        List<CustomValidatorDto> validators = policyModuleDao.getValidatorsByPkgId(pkgId);
        List<File> backups = new ArrayList<>(validators.size());
        try {
            for(CustomValidatorDto v : validators) {
                File f = getValidatorFile(v);
                if(f != null) {
                    unloadValidatorLib(f);
                    try {
                        backups.add(backupValidator(f));
                    } catch(Exception e) {
                        if(f.isFile())
                            loadValidatorLib(f);
                        throw e;
                    }
                } else {
                    log.warn("Validator file not found: " + v.getJarName());
                }
            }
            policyModuleDao.deletePkgValidators(pkgId);
            return backups;
        } catch(Exception e) {
            // Passes null for uploaded files because nothing was uploaded yet; only the backups
            // taken above are put back.
            restoreValidators(null, backups);
            throw e;
        }
    }

    /**
     * Removes the uploaded files before restoring backups, so a backup with the same name as an
     * upload is not blocked by the uploaded copy. unloadValidatorLib only warns when a file was
     * never loaded.
     */
    @Override
    public synchronized void restoreValidators(Collection<File> uploadedFiles, Collection<File> bakFiles) {
        if(uploadedFiles != null) {
            for(File f : uploadedFiles) {
                unloadValidatorLib(f);
                if(f.isFile()) {
                    boolean deleted = f.delete();
                    if(!deleted)
                        log.warn("Rule set upload failed, already uploaded validator " + f.getName()
                                                                                + " can't be deleted");
                }
            }
        }
        if(bakFiles != null) {
            for(File f : bakFiles) {
                // Each backup is restored independently; a failing one is logged and the loop goes
                // on with the rest.
                restoreValidatorBackup(f);
            }
        }
    }

    private File backupValidator(File valFile) throws IOException {
        return IOUtils.backupFile(valFile, validatorsDirBak);
    }

    private void restoreValidatorBackup(File bakFile) {
        try {
            File f = IOUtils.restoreBackup(bakFile, validatorsDir);
            loadValidatorLib(f);
        }catch(Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void loadValidators(int pkgId) {
        List<CustomValidatorDto> validators = policyModuleDao.getValidatorsByPkgId(pkgId);
        load(validators);
    }

    @Override
    public synchronized void unloadAllValidators() {
        // Close failures are logged per library so every library still gets closed; the service
        // validator maps set through the setters are left untouched.
        for(ValidatorLibrary lib : libraries.values()) {
            try {
                lib.close();
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
        libraries.clear();
        wlValidators.clear();
        moduleValidators.clear();
    }

    private void load(List<CustomValidatorDto> validators) {
        for(CustomValidatorDto v : validators) {
            File f = getValidatorFile(v);
            if(f != null) {
                loadValidatorLib(f);
            }
        }
    }

    /**
     * Errors are logged and not rethrown, so callers such as saveValidatorFile go on to delete or
     * replace the file anyway.
     */
    private void unloadValidatorLib(File f) {
        try {
            ValidatorLibrary lib = libraries.remove(f.getName());
            if(lib != null) {
                for (IWatchListValidator v : lib.getWLValidators()) {
                    wlValidators.remove(new WLIdentifier(v.getModuleId(), v.getWatchListId()));
                    if (log.isDebugEnabled())
                        log.debug("Unregister watch list validator " + validatorToString(v));
                }
                for (IRuleModuleValidator v : lib.getModuleValidators()) {
                    moduleValidators.remove(v.getModuleId());
                    if (log.isDebugEnabled())
                        log.debug("Unregister rule module validator " + validatorToString(v));
                }
                lib.close();
            }else {
                log.warn(f.getName() + " is not loaded and can't be unloaded");
            }
        } catch (Exception e) {
            log.error(f.getName() + " validator unload failed", e);
        }
    }

    private void loadValidatorLib(File f) {
        // Loading a name twice throws, unlike every other load failure, which is only logged;
        // load() and loadValidators therefore propagate it to their caller.
        if(libraries.containsKey(f.getName()))
            throw new ValidatorException("Trying to load already loaded validator: " + f.getName());
        try {
            ValidatorLibrary lib = new ValidatorLibrary(f);
            libraries.put(f.getName(), lib);
            for(IWatchListValidator v : lib.getWLValidators()) {
                wlValidators.put(new WLIdentifier<>(v.getModuleId(), v.getWatchListId()), v);
                log.info("Register watch list validator " + validatorToString(v));
            }
            for(IRuleModuleValidator v : lib.getModuleValidators()) {
                moduleValidators.put(v.getModuleId(), v);
                log.info("Register rule module validator " + validatorToString(v));
            }
        } catch (Exception e) {
            // A jar whose class loader or providers fail is skipped: it stays out of libraries,
            // and its validators are not registered.
            log.error(f.getName() + " validator load failed", e);
        }
    }

    @Override
    public synchronized IWatchListValidator getWLValidator(int moduleId, int wlId) {
        return wlValidators.get(new WLIdentifier<>(moduleId, wlId));
    }

    @Override
    public synchronized IRuleModuleValidator getModuleValidator(int moduleId) {
        return moduleValidators.get(moduleId);
    }

    /**
     * Not synchronized: the service maps change only through the setters, not through the jar load
     * and unload paths.
     */
    @Override
    public IServiceWatchListValidator getServiceWLValidator(String svcInternalName, int wlId) {
        return serviceWLValidators.get(new WLIdentifier<>(svcInternalName, wlId));
    }

    @Override
    public IServiceValidator getServiceValidator(String svcInternalName) {
        return serviceValidators.get(svcInternalName);
    }

    private String validatorToString(IWatchListValidator v) {
        return v.getClass().getSimpleName() + ": mId=" + v.getModuleId() + ", wlId=" + v.getWatchListId();
    }

    private String validatorToString(IRuleModuleValidator v) {
        return v.getClass().getSimpleName() + ": mId=" + v.getModuleId();
    }

    /**
     * Wraps one jar in its own URLClassLoader and creates all its providers at construction, so
     * provider errors surface at load time. close() empties the lists and closes the loader so the
     * jar file can be deleted or moved.
     */
    private static class ValidatorLibrary implements Closeable {
        private final URLClassLoader loader;
        private final List<IWatchListValidator> wlValidators = new ArrayList<>();
        private final List<IRuleModuleValidator> moduleValidators = new ArrayList<>();

        public ValidatorLibrary(File f) throws Exception {
            ClassLoader parent;
            try {
                // Falls back to the interface's own class loader if reading the context class
                // loader throws.
                parent = Thread.currentThread().getContextClassLoader();
            } catch (Throwable ex) {
                parent = ICustomValidatorsService.class.getClassLoader();
            }
            this.loader = URLClassLoader.newInstance(new URL[]{f.toURI().toURL()}, parent);
            try {
                ServiceLoader<IWatchListValidator> wlSvcLoader = ServiceLoader.load(IWatchListValidator.class, loader);
                for(IWatchListValidator v : wlSvcLoader)
                    wlValidators.add(v);
                ServiceLoader<IRuleModuleValidator> mSvcLoader = ServiceLoader.load(IRuleModuleValidator.class, loader);
                for(IRuleModuleValidator v : mSvcLoader)
                    moduleValidators.add(v);
            } catch (Throwable t) {
                // Closes the loader when provider iteration fails so the jar is not left held
                // open, then rethrows to the caller.
                loader.close();
                throw t;
            }
        }

        public List<IWatchListValidator> getWLValidators() {
            return wlValidators;
        }

        public List<IRuleModuleValidator> getModuleValidators() {
            return moduleValidators;
        }

        @Override
        public void close() throws IOException {
            wlValidators.clear();
            moduleValidators.clear();
            loader.close();
        }
    }

    /**
     * Composite map key pairing either a module id (Integer) or a service name (String) with a
     * watch-list id. The id must be non-null, since equals and hashCode call it directly.
     */
    private static class WLIdentifier<E> {
        private final E id;
        private final int wlId;

        private WLIdentifier(E id, int wlId) {
            this.id = id;
            this.wlId = wlId;
        }

        private E getId() {
            return id;
        }

        private int getWlId() {
            return wlId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WLIdentifier that = (WLIdentifier) o;

            // Integer and String keys compare as unequal through id.equals, because getClass()
            // cannot tell apart type arguments that are erased.
            return id.equals(that.id) && wlId == that.wlId;
        }

        @Override
        public int hashCode() {
            // For an Integer module id 3 and watch-list id 5, Integer.hashCode gives 3, so the
            // result is 31 * 3 + 5 = 98.
            return 31 * id.hashCode() + wlId;
        }
    }
}
