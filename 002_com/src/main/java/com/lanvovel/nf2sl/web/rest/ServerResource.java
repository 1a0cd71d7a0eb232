/*
 * Serves the REST resource at /server, which exposes the current PCE server record and its status,
 * the static and editable configuration, flow measurements, license usage, runtime and system
 * statistics, NetFlow devices, server start, stop and restart, and preview messages per log
 * server. Most paths have two GET handlers: one returns an XML or JSON element and one returns a
 * CSV download, and JAX-RS picks between them by the requested media type. Each handler delegates
 * to a Spring-injected service and wraps the result through ElementUtils, CollectionsFactory or
 * HrefUtils. Configuration writes run under the connection context's lock, and server responses
 * embed the same status and static config that their own endpoints return.
 */
package com.lanvovel.nf2sl.web.rest;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.data.dto.FlowMeasurement;
import com.lanvovel.nf2sl.data.dto.LicenseUsageDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IFlowMeasurementService;
import com.lanvovel.nf2sl.service.IModuleStateService;
import com.lanvovel.nf2sl.service.IOutputService;
import com.lanvovel.nf2sl.service.IServerService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.IStatisticsService;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.NetFlowDevice;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.LicenseUsageStat;
import com.lanvovel.nf2sl.service.entity.NfoMessage;
import com.lanvovel.nf2sl.service.entity.StaticConfigurationObject;
import com.lanvovel.nf2sl.service.exception.EntityNotFoundException;
import com.lanvovel.nf2sl.web.entity.ConfigElement;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.PceServerElement;
import com.lanvovel.nf2sl.web.entity.ServerStatus;
import com.lanvovel.nf2sl.web.entity.StatisticsList;
import com.lanvovel.nf2sl.web.entity.SystemStatisticsList;
import com.lanvovel.nf2sl.web.param.DateParam;
import com.lanvovel.nf2sl.web.util.CollectionsFactory;
import com.lanvovel.nf2sl.web.util.ElementUtils;
import com.lanvovel.nf2sl.web.util.HrefUtils;
import com.lanvovel.output.preview.PreviewConfigurator;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

@Component
@Path("/server")
public class ServerResource extends NfiResource {

	//spring
	private IServerStaticConfig serverConfig;
	private IServerService serverService;
	private IConfigurationService configurationService;
	private IFlowMeasurementService measurementService;
	private IStatisticsService statisticsService;
	private ISystemStatsAware systemStatsAware;
	private IModuleStateService stateService;
	/**
	 * Only used for preview messages, where its configurator is cast to PreviewConfigurator.
	 */
	private IOutputService previewOutputService;

	@Required
	public void setServerConfig(IServerStaticConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	@Required
	public void setServerService(IServerService serverService) {
		this.serverService = serverService;
	}

	@Required
	public void setConfigurationService(IConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	@Required
	public void setMeasurementService(IFlowMeasurementService measurementService) {
		this.measurementService = measurementService;
	}
	
	@Required
	public void setStatisticsService(IStatisticsService statisticsService) {
		this.statisticsService = statisticsService;
	}

	@Required
	public void setSystemStatsAware(ISystemStatsAware systemStatsAware) {
		this.systemStatsAware = systemStatsAware;
	}

	@Required
	public void setStateService(IModuleStateService stateService) {
		this.stateService = stateService;
	}

	@Required
	public void setPreviewOutputService(IOutputService previewOutputService) {
		this.previewOutputService = previewOutputService;
	}

	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public PceServerElement getServer() {
		// Goes through toSvrElement, so a non-null server comes back with its status and static
		// configuration attached.
		return toSvrElement(serverService.getCurrentPceServer());
	}

	@GET
	@Path("status")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ServerStatus getStatus() {
		// Both values are read from the same connection context that updateConfigurationPatch
		// locks, but this read takes no lock.
		IConnectionContext context = configurationService.getConnectionContext();
		ServerState state = context.getServerState();
		int pid = context.getPID();

		ServerStatus status = new ServerStatus();
		// A pid of -1 means no process id, so the field stays unset. For example, pid -1 and a
		// null state give a ServerStatus with neither pid nor state set.
		if (pid != -1) {
			status.setPid(pid);
		}
		if (state != null) {
			status.setState(state.toString());
		}
		return status;
	}

	@GET
	@Path("static-config")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<StaticConfigurationObject> getStaticConfiguration() {
		List<StaticConfigurationObject> staticConfs = configurationService.getStaticConfiguration();
		// The list is wrapped together with a self href built from the current request URI.
		return new ListElement<>(HrefUtils.getStaticConfigHref(uriInfo), staticConfs);
	}

	@GET
	@Path("static-config")
	@Produces("text/csv")
	public Response exportStaticConfiguration() {
		byte[] data = configurationService.exportStaticConfiguration();

		// The base name and extension are passed apart from the bytes, so the CSV body comes
		// straight from the service.
		return export("nfi_static_config", "csv", data);
	}

	@GET
	@Path("measurements")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<FlowMeasurement> getMeasurements(@QueryParam("afterDate") DateParam afterDate,
			@QueryParam("beforeDate") DateParam beforeDate) {
		// A measurements read can push license usage to the license manager as a side effect,
		// whenever updateDateUnit reports true.
		if (measurementService.updateDateUnit()) {
			measurementService.sendLicenseUsageToLicenseManager(true);
		}
		// Each optional date bound is unwrapped by getParamValue before it reaches the service.
		List<FlowMeasurement> measurements = measurementService.getFlowMeasurement(getParamValue(afterDate),
				getParamValue(beforeDate));
		return CollectionsFactory.getMeasurementsCollection(uriInfo, measurements);
	}

	@GET
	@Path("measurements")
	@Produces("text/csv")
	public Response exportMeasurements() {
		byte[] data = measurementService.exportFlowMeasurement();

		return export("nfi_measurements", "csv", data);
	}

	@GET
	@Path("license_usage")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<LicenseUsageDto> getLicenseUsage(@QueryParam("afterDate") DateParam afterDate) {
		List<LicenseUsageDto> list = measurementService.getLicenseUsage(getParamValue(afterDate));
		return CollectionsFactory.getLicenseUsageCollection(uriInfo, list);
	}
	
	@GET
	@Path("license_usage_stat")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public LicenseUsageStat getLicenseUsageStat(@Context HttpServletRequest request, @QueryParam("afterDate") DateParam afterDate) {
		
		// getLocalAddr gives the IP address of the interface that received the request, and that
		// address is passed into the statistic.
		return measurementService.getLicenseUsageStat(getParamValue(afterDate), request.getLocalAddr());
	}	
	
	@GET
	@Path("license_usage_stat")
	@Produces("text/csv")
	public Response exportLicenseUsageStat(@Context HttpServletRequest request, @QueryParam("afterDate") DateParam afterDate) {
		// Uses the same afterDate filter and local address as the JSON view, so the CSV matches
		// getLicenseUsageStat for the same request.
		byte[] data = measurementService.exportLicenseUsageStat(getParamValue(afterDate), request.getLocalAddr());

		return export("nfo_lic_usage", "csv", data);
	}		

	@GET
	@Path("license_usage_sum")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<LicenseUsageSum> getLicenseUsageSum(@QueryParam("afterDate") DateParam afterDate) {
		List<LicenseUsageSum> list = measurementService.getLicenseUsageSum(getParamValue(afterDate));
		return CollectionsFactory.getLicenseUsageSumCollection(uriInfo, list);
	}
	
	@GET
	@Path("license_usage_sum")
	@Produces("text/csv")
	public Response exportLicenseUsageSum() {
		// This export takes no date filter, unlike getLicenseUsageSum.
		byte[] data = measurementService.exportLicenseUsageSum();

		return export("nfo_lic_usage_sum", "csv", data);
	}	

	@GET
	@Path("config")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigElement getConfig() {
		Configuration config = configurationService.getConfiguration();
		return configToElement(config);
	}

	@GET
	@Path("config")
	@Produces("text/csv")
	public Response exportConfig() {
		byte[] data = configurationService.exportConfiguration();

		return export("nfi_config", "csv", data);
	}

	@PUT
	@Path("config")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigElement updateConfiguration(ConfigElement configElm) throws IOException {
		// PUT delegates to the PATCH handler, so a full update also merges onto the stored
		// configuration instead of replacing it.
		return updateConfigurationPatch(configElm);
	}

	@PATCH
	@Path("config")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ConfigElement updateConfigurationPatch(ConfigElement configElm) throws IOException {
		IConnectionContext context = configurationService.getConnectionContext();
		// The lock is taken before the old configuration is read, so the read, merge and write
		// happen in one locked section, and finally releases it even when the update throws.
		context.lock();
		try {
			Configuration configOld = configurationService.getConfiguration();
			// Fields in the incoming element are merged onto configOld to build the configuration
			// to store.
			Configuration config = ElementUtils.elementToEntity(configElm, configOld);
			// The old configuration goes in alongside the new one, so the service gets both
			// versions of the change.
			configurationService.updateConfiguration(config, configOld);

			// Static server settings are stored only when serverConfig reports that they changed.
			checkServerConfigUpdated();
			// These null-to-old copies run after updateConfiguration, so they affect only the
			// response element and show the old log servers and environment variables instead of
			// empty values.
			if (config.getLogServers() == null) {
				config.setLogServers(configOld.getLogServers());
			}
			if (config.getEnvironmentVariables() == null) {
				config.setEnvironmentVariables(configOld.getEnvironmentVariables());
			}
			// configToElement also sets the restart-required flag, so the response shows whether
			// this change needs a restart.
			return configToElement(config);
		} finally {
			context.unlock();
		}
	}

	@GET
	@Path("statistics")
	@Produces("text/csv")
	public Response exportRuntimeStatistics() {
		byte[] data = statisticsService.exportRuntimeStatistics();
		return export("nfi_svr_stat", "csv", data);
	}

	@GET
	@Path("statistics")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public StatisticsList getRuntimeStatistics() {
		// Statistics reach the list as the service's string form, not as typed values.
		return new StatisticsList(statisticsService.getRuntimeStatisticsAsString());
	}

	@GET
	@Path("systemStatistics")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public SystemStatisticsList getSystemStatistics() {
		return new SystemStatisticsList(systemStatsAware.getSystemStatistics());
	}

	@GET
	@Path("devices")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<NetFlowDevice> getDeviceStatistics() {
		// Devices come from the module state service and are wrapped with their own self href.
		return new ListElement<>(HrefUtils.getDeviceStatsHref(uriInfo), stateService.getNetFlowDevices());
	}

	@GET
	@Path("devices")
	@Produces("text/csv")
	public Response exportDeviceStatistics() {
		byte[] data = stateService.exportNetFlowDevices();
		return export("nf_devices", "csv", data);
	}

	@POST
	@Path("control/start")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public PceServerElement startServer() {
		// The element for the started server carries status and static config, because the server
		// passed to toSvrElement is non-null.
		IPceServer server = serverService.start();
		return toSvrElement(server);
	}

	@POST
	@Path("control/restart")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public PceServerElement restartServer() {
		// Same enrichment as start, applied to the server that restart returns.
		IPceServer server = serverService.restart();
		return toSvrElement(server);
	}

	@POST
	@Path("control/stop")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public PceServerElement stopServer() {
		serverService.stop();
		// Passing null skips status and static config, so the response holds only what
		// entityToElement builds for a null server.
		return toSvrElement(null);
	}

	@GET
	@Path("preview/{logServerId}/messages")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public ListElement<NfoMessage> getPreviewMessages(@PathParam("logServerId") long logServerId) {
		// A missing configurator becomes EntityNotFoundException. Any configurator that is not a
		// PreviewConfigurator fails the cast before that check.
		PreviewConfigurator config = (PreviewConfigurator) previewOutputService.getConfigurator(logServerId);
		if (config == null) {
			throw new EntityNotFoundException("Preview not found");
		}
		// Each raw preview message is wrapped in an NfoMessage. Stream.toList returns an
		// unmodifiable list.
		return CollectionsFactory.getNfoMessagesCollection(uriInfo, logServerId, config.getMessages().stream().map(NfoMessage::new).toList());
	}

	private void checkServerConfigUpdated() {
		if (serverConfig.wasConfigUpdated()) {
			serverConfig.storeConfiguration();
		}
	}

	/**
	 * Calls the public getStatus and getStaticConfiguration handlers directly, so the embedded
	 * data matches what the status and static-config endpoints return.
	 */
	private PceServerElement toSvrElement(IPceServer server) {
		PceServerElement elm = ElementUtils.entityToElement(server, uriInfo);
		if (server != null) {
			elm.setStatus(getStatus());
			elm.setStaticConfiguration(getStaticConfiguration());
		}
		return elm;
	}

	private ConfigElement configToElement(Configuration config) {
		ConfigElement confElm = ElementUtils.entityToElement(config);
		// The flag comes from the static server config, so it reflects the state after any store
		// done in checkServerConfigUpdated.
		confElm.setServerRestartRequired(serverConfig.isRestartRequired());
		return confElm;
	}
}
