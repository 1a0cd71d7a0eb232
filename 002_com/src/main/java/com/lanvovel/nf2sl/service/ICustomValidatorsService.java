package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.service.validation.IServiceValidator;
import com.lanvovel.nf2sl.service.validation.IServiceWatchListValidator;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * An interface for the service that manages the custom validators of modules, IP lists and services.
 */
public interface ICustomValidatorsService {
    
    /**
     * Spring rejects the bean at startup if either required setter is not called.
     */
    @Required
    void setPolicyModuleDao(IPolicyModuleDao policyModuleDao);

    @Required
    void setValidatorsDir(String validatorsDir);

    String getValidatorsDir();

    String getBackupDir();

    /**
     * File operations are outside the database transaction, so a rollback does not undo them.
     */
    @Transactional(rollbackFor = Throwable.class)
    File saveValidatorFile(int dataSetId, File src) throws IOException;

    @Transactional(rollbackFor = Throwable.class)
    List<File> backupValidators(int dataSetId) throws IOException;

    void restoreValidators(Collection<File> backupFiles, Collection<File> validatorFiles);

    /**
     * Runs in a read-only transaction, so loading is not expected to write to the database.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void loadValidators(int dataSetId);

    void unloadAllValidators();

    /**
     * @return  IP list validator or NULL if a validator is not configured or has not been compiled. It
     * must never return a validator that is not up to date.
     */
    IWatchListValidator getWLValidator(int dataSetId, int ipListId);

    /**
     * @return logs module validator or NULL if a validator is not configured or has not been compiled. It
     * must never return a validator that is not up to date.
     */
    IModuleValidator getModuleValidator(int id);

    /**
     * Unlike the data-set lookups, these are keyed by service reference rather than by data-set
     * id.
     */
    IServiceWatchListValidator getServiceWLValidator(String serviceReference, int ipListId);

    IServiceValidator getServiceValidator(String serviceReference);
}
