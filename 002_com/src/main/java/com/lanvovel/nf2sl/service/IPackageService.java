/*
 * Declares the contract for managing .zip packages of modules. Spring injects the DAOs, the
 * module, data set, log and validator services, a definition factory and a packages directory
 * through required setters. The transaction annotations decide how each operation runs: reads use
 * read-only transactions, and writes roll back on any Throwable. Delete and install each run in a
 * new transaction of their own.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dao.IConverterModuleDao;
import com.lanvovel.nf2sl.data.dao.IPolicyModuleDao;
import com.lanvovel.nf2sl.data.dto.PackageDto;
import com.lanvovel.nf2sl.service.io.IPackageDefinitionFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Represents essential part of service that works with .zip packages with NetFlow Logic modules.</p>
 * 
 *
 */
public interface IPackageService {

    @Required
    void setPolicyDao(IPolicyModuleDao policyDao);

    @Required
    void setConverterDao(IConverterModuleDao converterDao);

    @Required
    void setPolicyService(IPolicyModuleService policyService);

    @Required
    void setConverterService(IConverterModuleService convertersService);

    @Required
    void setDataSetService(IDataSetService dataSetService);

    @Required
    void setAppLogService(IApplicationLogService appLogService);

    @Required
    void setValidatorsService(ICustomValidatorsService validatorsService);

    @Required
    void setPackageDefinitionFactory(IPackageDefinitionFactory packageDefinitionFactory);

    @Required
    void setPackagesDir(String packagesDir);

    String getPackagesDir();

    /**
     * The 30-second timeout bounds the read of every package, and read-only tells the transaction
     * manager that no writes are expected.
     */
    @Transactional(readOnly = true, rollbackFor=Throwable.class, timeout = 30)
    List<PackageDto> getAllPackages();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    PackageDto getPackage(int packageId);

    /**
     * This method declares no transaction here, unlike enableAndGet below, so it joins a caller's
     * transaction only if one is already active.
     */
    PackageDto enablePackage(int packageId, boolean enable);

    /**
     * Enables or disables the package and returns it.
     *
     * @param packageId unique package identifier
     * @param enable if true, the package will be enabled, otherwise disabled
     * @return the enabled or disabled package if no problems occurred
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    PackageDto enableAndGet(int packageId, boolean enable);

    /**
     * REQUIRES_NEW suspends any caller's transaction, so this delete commits or rolls back on its
     * own, within 30 seconds.
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW, rollbackFor=Throwable.class, timeout = 30)
    void deletePackage(int packageId) throws IOException;

    /**
     * rollbackFor Throwable makes a checked IOException roll back too, which Spring does not do by
     * default.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void uploadPackageBin(String packageName, byte[] packageBin) throws IOException;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    PackageDto uploadPackage(String packageName, InputStream is) throws IOException;

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    Set<Integer> synchronizeAllPackages();

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void removeDeprecatedPackages();

    /**
     * Validates dependencies of all modules grouped by packages.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void validateModulesDependencies();

    /**
     * Like deletePackage, this runs in its own new transaction. A failed install rolls back
     * without undoing the caller's work, and a committed install survives a later rollback by the
     * caller.
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class, timeout = 30)
    PackageDto installPackage(File packageFile, boolean enable, Set<Long> servicesIds);
}
