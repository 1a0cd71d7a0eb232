package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.NfoNodeMode;
import com.lanvovel.nf2sl.service.entity.NfoPeer;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Service that updates records that represents state of NFO peers.</p>
 * 
 */
public interface INfoPeerRecordsUpdater {
    /**
     * Both collaborators are marked required and must be injected before peer records are updated.
     */
    @Required
    void setDataSetService(IDataSetService dataSetService);

    @Required
    void setServicesManager(IServicesManager servicesManager);

    /**
     * Processes peer state changes sent by corresponding sensor.
     *
     * @param stateChanges map of peer name and states (current)
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    void updatePeerRecords(Map<String, Boolean> stateChanges);

    /**
     * Sets link of records with the given map of peers and node mode
     *
     * @param peers map of peers where key is name and value is peer object
     * @param mode supplier of the node mode (managing or local)
     */
    void bind(Map<String, NfoPeer> peers, Supplier<NfoNodeMode> mode);

}
