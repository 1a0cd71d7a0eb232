/*
 * Declares the builder that turns configuration entities and DTOs into TLV objects for messages
 * sent to the server. Request methods return either a list of TLVs or a single TLV, and the caller
 * adds either kind to its outgoing record. ConfigurationRequestHandler uses buildAddLogServerTlv,
 * converterModuleLoadReq and policyModuleLoadReq to assemble its configuration response.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.TlvSectionObject;
import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.DataSetOpsDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.License;

import java.util.List;

public interface ITlvRequestBuilder {

    void setMaxTlvSize(long size);
    List<TlvObject<?>> keepAliveRequest(int validityPeriod);
    List<TlvObject<?>> staticConfigurationReq();
    List<TlvObject<?>> serverInfoReq();
    List<TlvObject<?>> runtimeStatisticsReq();
    /**
     * Overload of the no-argument form that lets the caller choose which statistics types to
     * request.
     */
    List<TlvObject<?>> runtimeStatisticsReq(StatsType...statsTypes);
    List<TlvObject<?>> snmpOIDsInfoReq();
    List<TlvObject<?>> licenseInfoReq(License license);
    /**
     * The new configuration comes first here and the old one second, the opposite of
     * ICossOutputService.updateConfiguration.
     */
    List<TlvObject<?>> updateConfigurationReq(Configuration newConfig, Configuration oldConfig);
    List<TlvObject<?>> updateLogServersReq(List<LogServerDto> newServers, List<LogServerDto> oldServers, boolean removeExisting);
    /**
     * Builds one section for one log server; the configuration handler calls it once per enabled
     * server.
     */
    TlvSectionObject buildAddLogServerTlv(LogServerDto server);
    TlvObject<?> converterModuleLoadReq(ConverterModule converter);
    TlvObject<?> converterModuleUnloadReq(ConverterModule converter);
    /**
     * Also receives ServiceProxy instances, because services are passed in as IConfigurableModule
     * too.
     */
    TlvObject<?> policyModuleLoadReq(IConfigurableModule policyModule);
    TlvObject<?> policyModuleUnloadReq(IConfigurableModule policyModule);
    TlvObject<?> contentPoliciesPrioritiesReq(List<ContentPolicyRank> ranks);
    /**
     * As with updateConfigurationReq, the new module is the first argument.
     */
    TlvObject<?> moduleUpdateReq(IConfigurableModule newModule, IConfigurableModule oldModule);
    List<TlvObject<?>> moduleUpdateWatchListReq(IConfigurableModule module, DataSetDto oldDataSet, WatchListDto oldWatchList);
    List<TlvObject<?>> moduleResetWatchListReq(IConfigurableModule module, WatchListDto oldWatchList);
    TlvObject<?> watchListOpsReq(IConfigurableModule module, WatchListDto oldWatchList, List<DataSetOpsDto> ops);

    List<TlvObject<?>> stateResponse(int moduleType, int moduleId, StateAction stateAction, byte[] moduleState, byte[] data, Integer userParam);
}
