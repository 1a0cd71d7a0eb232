/*
 * Declares the policy module service, which extends the generic module service and also reacts to
 * server and license events. Its collaborators, and its lists of policy-module and watch-list
 * listeners, are injected through setters marked @Required. Queries run in read-only transactions
 * and changes run in writable ones, and any Throwable rolls the transaction back.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.PolicyModule;

import java.util.List;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

public interface IPolicyModuleService extends IModuleService<PolicyModule, PolicyModuleDto>, IServerListener, ILicenseListener{
    @Required
    void setServicesManager( IServicesManager servicesManager );

    @Required
    void setConverterService( IConverterModuleService converterService );

    /**
     * Receives the IPolicyModuleListener beans; each callback on them runs in its own new
     * transaction, so one failing listener does not roll back the caller.
     */
    @Required
    void setListeners( List<IPolicyModuleListener> listeners );

    @Required
    void setWatchListListeners( List<IWatchListListener> listeners );

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    boolean isEnabled( int id );

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    WatchListDto getWatchList(long moduleId, int wlId);

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void sendContentPoliciesRank();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<ContentPolicyRank> getAllContentPolicies();

    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    List<ContentPolicyRank> findContentPoliciesByFingerprint(String fingerprint);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void updateContentPolicies(List<ContentPolicyRank> policies);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void assignDataSetToWatchList(int moduleId, int wlId, DataSetDto dataSet);

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void deleteDataSet( long id );

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void deleteUnusedWatchListTemplates();
    
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    void sendRanksAndWLs();

    /**
     * Re-declared from ILicenseListener so that license changes run in a writable transaction that
     * rolls back on any Throwable.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void onLicenseChanged( License license );

}
