/*
 * Declares what the management side can ask of a server over the COSS connection. It can request
 * static configuration, server info, runtime statistics and SNMP OIDs, push license,
 * configuration, log-server and module changes, send module state, and check liveness. Every
 * method can fail with IOException. The configuration and log-server updates also declare
 * ConfigurationModificationException, and the liveness and OID calls declare
 * UnexpectedServerStatusException.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetOpsDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.SnmpOidDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.RuntimeStats;
import com.lanvovel.nf2sl.service.exception.ServiceException;
import com.lanvovel.nf2sl.service.exception.UnexpectedServerStatusException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ICossOutputService {

    /**
     * Returns the static configuration as a map from integer key to string value.
     */
    Map<Integer, String> requestStaticConfiguration() throws IOException;

    ServerInfo requestServerInfo() throws IOException;

    /**
     * Varargs, so callers may pass any number of StatsType values, including none.
     */
    RuntimeStats requestConfigRuntimeStatistics(StatsType...statsTypes) throws IOException;

    void updateLicense(License license) throws IOException;

    /**
     * Takes the old configuration first and the new one second.
     * ITlvRequestBuilder.updateConfigurationReq takes them in the reverse order, so the arguments
     * need swapping when passed on to it.
     */
    void updateConfiguration(Configuration oldConfig, Configuration newConfig) throws IOException, ConfigurationModificationException;

    /**
     * Here the new list comes first and the old list second, unlike updateConfiguration.
     */
    void updateLogServers(List<LogServerDto> newServers, List<LogServerDto> oldServers) throws IOException, ConfigurationModificationException;

    void loadConverterModule(ConverterModule converterModule) throws IOException;

    void loadPolicyModule(IConfigurableModule policyModule) throws IOException;

    void unloadConverterModule(ConverterModule converterModule) throws IOException;

    void unloadPolicyModule(IConfigurableModule policyModule) throws IOException;

    void updateModule(IConfigurableModule oldModule, IConfigurableModule newModule) throws IOException;

    void updateModuleWatchList(IConfigurableModule module, DataSetDto newDataSet, WatchListDto oldWatchList, boolean isNewDataSet) throws IOException;

    void sendWatchListOps(IConfigurableModule module, WatchListDto watchList, List<DataSetOpsDto> ops) throws IOException;

    void setContentPoliciesRank(List<ContentPolicyRank> ranks) throws IOException;

    boolean isAlive() throws IOException, UnexpectedServerStatusException;

    List<SnmpOidDto> requestOIDs() throws IOException, ServiceException, UnexpectedServerStatusException;

    /**
     * userParam is a boxed Integer, so callers can pass null where a primitive could not.
     */
    void sendModuleState(int moduleType, int moduleId, StateAction stateAction, byte[] moduleState, byte[] data, Integer userParam) throws IOException;
}
