/*
 * Handles a server's configuration request on a COSS connection and builds the reply. The setters
 * inject the services and the request builder, and then initialize binds the connection, its
 * context, the source address and the current license. processRequest reads the PCE identifier and
 * the requested type ids from the incoming TLVs and records the server's address. It then
 * assembles a response of configuration values, license strings, enabled log servers, modules and
 * service parameters. The server entity reaches the context only in afterResponse, which also
 * moves the state to WAIT_CONF_ACK; a failure instead clears the context's server and stores an
 * error message.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.IConfigurationRequestHandler;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.ITlvRequestBuilder;
import com.lanvovel.nf2sl.coss.PceConfigurationException;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.ITlvObjectVisitor;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.TlvObjectVisitorAdapter;
import com.lanvovel.nf2sl.coss.io.tlv.ByteArrayTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int64TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ListUInt16TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.StringTlvObject;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IConverterModuleService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IServicesManager;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.PceServer;
import com.lanvovel.nf2sl.service.entity.PolicyModuleProxy;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.ServiceProxy;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.impl.LicenseService;
import com.lanvovel.nf2sl.service.util.DtoUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationRequestHandler implements IConfigurationRequestHandler {

    private static final Log log = LogFactory.getLog(ConfigurationRequestHandler.class);

    private ICossConnection cossConnection;

    private IConnectionContext context;

    private IConfigurationService configService;

    private IPolicyModuleService policyService;

    private IConverterModuleService converterService;

    private IServicesManager serviceManager;

    private ITlvRequestBuilder requestBuilder;

    private InetAddress sourceAddress;

    /**
     * Gets the PCE id and socket address during processRequest, and reaches the context only
     * through afterResponse.
     */
    private IPceServer server;

    /**
     * Read once in initialize and reused for every license TLV and every module permission check
     * in the response.
     */
    private License license;

    @Override
    public void setConfigService(IConfigurationService configService) {
        this.configService = configService;
    }

    @Override
    public void setPolicyService(IPolicyModuleService policyService) {
        this.policyService = policyService;
    }

    @Override
    public void setConverterService(IConverterModuleService converterService) {
        this.converterService = converterService;
    }

    @Override
    public void setServiceManager(IServicesManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    @Override
    public void setRequestBuilder(ITlvRequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    @Override
    public void initialize(ICossConnection cossConnection, InetAddress sourceAddress) {
        this.cossConnection = cossConnection;
        this.context = cossConnection.getConnectionContext();
        this.sourceAddress = sourceAddress;
        this.license = LicenseService.getInstance().getLicense();
        // A new server entity is created on each initialize, so nothing from an earlier request
        // carries over.
        this.server = new PceServer();

        // An unexpected state is only logged; the handler still goes on.
        if (context.getServerState() != ServerState.WAIT_CONF_REQUEST) {
            log.warn("Unexpected server state: " + context.getServerState());
        }
    }

    @Override
    public DataRecord processRequest(DataRecord record) throws Exception {
        try {
            // Cleared first so that an error message from an earlier failed request does not
            // outlive a successful one.
            context.setErrorMessage(null);
            return configure(record);
        } catch (Exception ex) {
            //clean up runtime data associated with current configuration request
            context.setServer(null);

            // When the exception has no message, its class name is used instead. For example, a
            // bare NullPointerException yields "...configuration failed:
            // java.lang.NullPointerException".
            context.setErrorMessage("NetFlow Optimizer server configuration failed: "
                + (ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage()));

            // Rethrown so the caller still sees the failure after the context has been updated.
            throw ex;
        }
    }

    @Override
    public void afterResponse() throws Exception {
        // Only at this point does the context see the server built during processRequest, so a
        // failed request never publishes a half-filled entity.
        context.setServer(server);
        context.setServerState(ServerState.WAIT_CONF_ACK);
    }

    private DataRecord configure(DataRecord record) throws Exception  {
        // Parsing must come first because it sets the server's PCE id, which the response step
        // logs.
        Set<Integer> typeIds = handleConfigurationRequest(record);
        if (typeIds == null) {
            throw new PceConfigurationException("No configuration parameters are requested.");
        }

        updateServerEntity();

        return buildConfigurationResponse();
    }

    private Set<Integer> handleConfigurationRequest(DataRecord record) throws Exception {
        ConfigurationRequestProcessor configProcessor = new ConfigurationRequestProcessor();
        // Visits every TLV in the record's value; the raw List cast assumes that value is a list
        // of TLV objects.
        acceptAll(configProcessor, (List)record.getValue());

        // isEmpty treats both null (no type-1 TLV arrived) and an empty string as missing.
        if (StringUtils.isEmpty(configProcessor.getPceId())) {
            throw new PceConfigurationException("PCE identifier isn't provided");
        }

        server.setPceId(configProcessor.getPceId());
        log.info("Receive configuration request from " + configProcessor.getPceId());
        return configProcessor.getTlvTypeIds();
    }

    private DataRecord buildConfigurationResponse() {
        log.debug("Sending configuration response...");
        // The decrypted configuration is used because its values are copied straight into the
        // response TLVs.
        Configuration config = configService.getConfigurationDecrypted();
        DataRecord respRecord = new DataRecord(5);
        List<TlvObject<?>> objList = new ArrayList<TlvObject<?>>();
        objList.add(new ByteArrayTlvObject(7, config.getNfSrcId()));
        objList.add(new Int32TlvObject(8, config.getStatLogInterval()));
        objList.add(new ByteArrayTlvObject(15, config.getSyslogHdrFormatFlags()));
        // The JSON flags are widened with Long.valueOf to fill a 64-bit TLV.
        objList.add(new Int64TlvObject(56, Long.valueOf(config.getJsonFormatFlags())));
        objList.add(new Int32TlvObject(33, config.getDefaultConverterFlags()));
        objList.add(new StringTlvObject(46, license.getProduct()));
        objList.add(new StringTlvObject(47, license.getCustomer()));
        objList.add(new StringTlvObject(48, license.getIssued()));
        objList.add(new StringTlvObject(49, license.getExpiration()));
        objList.add(new StringTlvObject(50, license.getOptions()));

        log.info(config);

        // The fixed configuration and license TLVs go first. Then come log servers, converter
        // modules, policy modules and finally service parameters, and the list is sent to the
        // server in this order.
        addLogServers(config, objList);

        loadConverterModules(objList);

        loadPolicyModules(objList);

        initServicesCustomParams(objList);

        respRecord.setValue(objList);
        // Set only after every part of the response has been built, so an exception above leaves
        // this flag unchanged.
        context.setKeepAliveSrvRestartEnabled(config.isKeepAliveSrvRestartEnabled());

        log.info("Send configuration response to " + server.getPceId());
        return respRecord;
    }

    private void addLogServers(Configuration config, List<TlvObject<?>> objList) {
        // The configured list first passes through TlvRequestBuilder.reduceLogServers, and only
        // the enabled entries of its result become TLVs.
        List<LogServerDto> servers = TlvRequestBuilder.reduceLogServers(config.getLogServers());
        for (LogServerDto logServer : servers) {
            if (logServer.isEnabled()) {
                objList.add(requestBuilder.buildAddLogServerTlv(logServer));
            }
        }
    }

    private void loadPolicyModules(List<TlvObject<?>> objList) {
        for (PolicyModuleDto dto : policyService.getEnabledModules()) {
            // A disallowed enabled module throws and aborts the whole response. processRequest
            // then clears the context's server and records the error.
            if (!license.isModuleAllowed(dto.getModuleId())) {
                throw new LicenseException("License violation: module " + dto.getModuleId() + " is not allowed");
            }

            File mf = policyService.getModuleFileProvider().getModuleFile(dto);
            // A module whose file cannot be found is skipped with a warning rather than failing
            // the request.
            if (mf != null) {
                objList.add(requestBuilder.policyModuleLoadReq(
                    PolicyModuleProxy.proxy(DtoUtils.dtoToPolicy(dto))));

                log.info("Load policy "+dto.getModuleId()+" "+dto.getVersion()+" "+mf.getName()+"\n"+dto.getCustomParams()+"\n"+dto.getCronPolicies());
            } else {
                log.warn("Module file not found, ignore it: "+dto.getName());
            }
        }
    }

    private void loadConverterModules(List<TlvObject<?>> objList) {
        for (ConverterModuleDto dto : converterService.getEnabledModules()) {
            File mf = converterService.getModuleFileProvider().getModuleFile(dto);
            if (mf != null) {
                objList.add(requestBuilder.converterModuleLoadReq(
                    DtoUtils.dtoToConverter(dto)));

                log.info("Load converter "+dto.getModuleId()+" "+dto.getVersion()+" "+mf.getName()+"\n"+dto.getCustomParams());
            } else {
                log.warn("Module file not found, ignore it: "+dto.getName());
            }
        }
    }

    private void initServicesCustomParams(List<TlvObject<?>> objList) {
        List<Service> services = serviceManager.getAllServices();
        for (Service svc : services) {
            // Every service from the manager is sent through policyModuleLoadReq, wrapped by
            // ServiceProxy. No enabled or license check applies to services here.
            objList.add(requestBuilder.policyModuleLoadReq(ServiceProxy.proxy(svc)));
            log.info("Service " + svc.getInternalName() + "\n" + svc.getCustomParams());
        }
    }

    private void acceptAll(ITlvObjectVisitor<Void, Void> visitor, List<? extends TlvObject<?>> tlvList) throws Exception {
        for (TlvObject<?> obj : tlvList) {
            try {
                obj.accept(visitor, null);
            } catch (UnsupportedOperationException ex) {
                log.warn("Unexpected TLV type: " + obj.getTypeId(), ex);
            }
        }
    }

    private void updateServerEntity() {
        // The port is the connection's default PCE port, not the port the request came from.
        server.setSocketAddress(new InetSocketAddress(sourceAddress, cossConnection.getDefaultPcePort()));
    }

    /**
     * Keeps only two things from the request: the type-1 string as the PCE id, and the type-25
     * list of requested type ids. Other TLV types fall through to the adapter.
     */
    private static class ConfigurationRequestProcessor extends TlvObjectVisitorAdapter<Void, Void> {
        private final Set<Integer> tlvTypeIds = new HashSet<Integer>();
        private String pceId = null;

        @Override
        public Void visitString(StringTlvObject tlv, Void data) {
            switch (tlv.getTypeId()) {
                case 1:
                    // If several type-1 TLVs arrive, the last one wins.
                    pceId = tlv.getValue();
                    break;
            }
            return null;
        }

        @Override
        public Void visitListUInt16(ListUInt16TlvObject tlv, Void data) {
            switch (tlv.getTypeId()) {
                case 25:
                    // Values go into a set, so duplicates collapse and several type-25 TLVs merge
                    // into one set. The raw Collection cast assumes the list holds integers.
                    tlvTypeIds.addAll((Collection) tlv.getValue());
                    break;
            }

            return null;
        }

        public Set<Integer> getTlvTypeIds() {
            // Returns the live set, which is empty when no type-25 TLV was received.
            return tlvTypeIds;
        }

        public String getPceId() {
            return pceId;
        }
    }
}
