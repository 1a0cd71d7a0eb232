/*
 * Converts between service-layer entities or DTOs and the web-layer element objects, in both
 * directions, using only static methods that keep no shared state. Outgoing conversions attach
 * link collections built from the request's UriInfo through HrefUtils, and they mask password
 * values before anything is exposed. Incoming conversions either build a fresh DTO or start from a
 * base object (a cloned default configuration, or a user seeded from the current user) and overlay
 * only the fields the client actually sent. The cron helpers change the agent passed in and return
 * that same instance, so callers can chain them.
 */
package com.lanvovel.nf2sl.web.util;

import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.entity.IUser;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.SnmpOidSet;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.entity.User;
import com.lanvovel.nf2sl.service.exception.ServerConfigurationException;
import com.lanvovel.nf2sl.service.util.DtoUtils;
import com.lanvovel.nf2sl.service.util.WatchListUtils;
import com.lanvovel.nf2sl.web.entity.ConfigElement;
import com.lanvovel.nf2sl.web.entity.DataSetElement;
import com.lanvovel.nf2sl.web.entity.LicenseElement;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.PceServerElement;
import com.lanvovel.nf2sl.web.entity.SnmpOidSetElement;
import com.lanvovel.nf2sl.web.entity.UserElement;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ElementUtils {

	/**
	 * Builds the server element. A null server still yields an element with measurement,
	 * licence-usage and licence-usage-sum links, but it has no id, address, port or statistics
	 * link.
	 */
	public static PceServerElement entityToElement(IPceServer server, UriInfo uriInfo) {
		PceServerElement elm = new PceServerElement();
		if (server != null) {
			elm.setId(server.getId());
			elm.setPceId(server.getPceId());
			// Address and port stay unset when the server has no socket address. When one exists,
			// the address is the host-address string taken from it.
			if (server.getSocketAddress() != null) {
				elm.setAddress(server.getSocketAddress().getAddress().getHostAddress());
				elm.setPort(server.getSocketAddress().getPort());
			}
			// Only a non-null server gets the statistics link. The three links below are added in
			// every case.
			elm.setStatistics(new ListElement(HrefUtils.getStatisticsHref(uriInfo)));
		}
		elm.setMeasurements(new ListElement(HrefUtils.getMeasurementsHref(uriInfo)));
		elm.setLicenseUsage(new ListElement(HrefUtils.getLicenseUsageHref(uriInfo)));
		elm.setLicenseUsageSums(new ListElement(HrefUtils.getLicenseUsageSumHref(uriInfo)));
		return elm;
	}

	/**
	 * The expand flag chooses between a full view and a summary. With expand, the template, field
	 * options and the data records themselves are included. Without it, the records collection is
	 * still built from the id and total, but it carries no items, so the total count is reported
	 * without any record content.
	 */
	public static DataSetElement entityToElement(DataSetDto dto, UriInfo uriInfo, boolean expand) {
		DataSetElement elm = new DataSetElement();
		elm.setId(dto.getId());
		elm.setName(dto.getName());
		if (expand) {
			if (dto.getTemplate() != null) {
				elm.setTemplate(dto.getTemplate().getOriginTemplate());
				elm.setFieldOptions(dto.getTemplate().getFieldOptions());
			}
			// Runs before the records are placed in the element so the element only ever holds
			// masked values. It changes the DTO's own records in place and is called even when the
			// template is null.
			WatchListUtils.hidePasswords(dto.getDataRecords(), dto.getTemplate());
			elm.setDataRecords(CollectionsFactory.getDataRecordsCollection(uriInfo, dto.getId(), dto.getTotal(), dto.getDataRecords()));
		} else {
			elm.setDataRecords(CollectionsFactory.getDataRecordsCollection(uriInfo, dto.getId(), dto.getTotal(), null));
		}
		// A null or empty module list leaves the element's rule modules unset rather than empty.
		// Each DTO is turned into a PolicyModule and given its watch-list href before it is added.
		if (CollectionUtils.isNotEmpty(dto.getModules())) {
			List<PolicyModule> ruleModules = new ArrayList<PolicyModule>(dto.getModules().size());
			for (PolicyModuleDto pmDto : dto.getModules()) {
				PolicyModule pm = DtoUtils.dtoToPolicy(pmDto);
				HrefUtils.setWatchListsHref(uriInfo, pm);
				ruleModules.add(pm);
			}
			elm.setRuleModules(ruleModules);
		}
		// Converters follow the same pattern as rule modules: they are skipped when null or empty,
		// and otherwise each one is converted and given a watch-list href.
		if (CollectionUtils.isNotEmpty(dto.getConverters())) {
			List<ConverterModule> cvtModules = new ArrayList<ConverterModule>(dto.getConverters().size());
			for (ConverterModuleDto cvtDto : dto.getConverters()) {
				ConverterModule cvt = DtoUtils.dtoToConverter(cvtDto);
				HrefUtils.setWatchListsHref(uriInfo, cvt);
				cvtModules.add(cvt);
			}
			elm.setConverterModules(cvtModules);
		}
		// Service hrefs are set on the DTO's service collection itself, and that same collection
		// is then handed to the element.
		HrefUtils.setSvcWatchListsHref(uriInfo, dto.getServices());
		elm.setServices(dto.getServices());
		elm.setEditable(dto.isEditable());
		elm.setSlotCount(dto.getSlotCount());
		elm.setModifiedDate(dto.getModifiedDate());
		elm.setUser(dto.getUser());
		return elm;
	}

	/**
	 * Reverses the data-set conversion without any href handling. Fields missing from the element
	 * are simply left at the new DTO's defaults.
	 */
	public static DataSetDto elementToEntity(DataSetElement element) {
		DataSetDto dto = new DataSetDto();
		dto.setId(element.getId());
		dto.setName(element.getName());
		// The template is rebuilt from both the template and the field options, but only when a
		// template was sent. Field options on their own are dropped.
		if (element.getTemplate() != null) {
			dto.setTemplate(new WatchListTemplate(element.getTemplate(), element.getFieldOptions()));
		}
		if (CollectionUtils.isNotEmpty(element.getRuleModules())) {
			List<PolicyModuleDto> modules = new ArrayList<PolicyModuleDto>(element.getRuleModules().size());
			for (PolicyModule pm : element.getRuleModules()) {
				modules.add(DtoUtils.policyToDto(pm));
			}
			dto.setModules(modules);
		}
		if (CollectionUtils.isNotEmpty(element.getConverterModules())) {
			List<ConverterModuleDto> modules = new ArrayList<ConverterModuleDto>(element.getConverterModules().size());
			for (ConverterModule cvt : element.getConverterModules()) {
				modules.add(DtoUtils.converterToDto(cvt));
			}
			dto.setConverters(modules);
		}
		dto.setServices(element.getServices());
		// Both the total and the items come from the records collection, so an element without one
		// leaves both unset on the DTO.
		if (element.getDataRecords() != null) {
			dto.setTotal(element.getDataRecords().getTotal());
			dto.setDataRecords(element.getDataRecords().getItems());
		}
		dto.setEditable(element.isEditable());
		dto.setSlotCount(element.getSlotCount());
		dto.setModifiedDate(element.getModifiedDate());
		dto.setUser(element.getUser());
		return dto;
	}

	/**
	 * Copies each configuration setting into a new element, then masks passwords inside the
	 * log-server properties that the element now references.
	 */
	public static ConfigElement entityToElement(Configuration config) {
		ConfigElement elm = new ConfigElement();
		elm.setNetflowPorts(config.getNetflowPorts());
		elm.setServerName(config.getServerName());
		elm.setLogServers(config.getLogServers());
		elm.setNfSrcId(config.getNfSrcId());
		elm.setStatLogInterval(config.getStatLogInterval());
		elm.setTracingLevel(config.getTracingLevel());
		elm.setKeepAliveSrvRestartEnabled(config.isKeepAliveSrvRestartEnabled());
		elm.setKeepTracingLevelAfterSvrRestart(config.isKeepTracingLevelAfterSvrRestart());
		elm.setWtCount(config.getWtCount());
		elm.setKtCount(config.getKtCount());
		elm.setOtCount(config.getOtCount());
		elm.setMaxQosSize(config.getMaxQosSize());
		elm.setEnvironmentVariables(config.getEnvironmentVariables());
		elm.setDefaultConverterEnabled(config.isDefaultConverterEnabled());
		elm.setDefaultConverterShowOptions(config.isDefaultConverterShowOptions());
		elm.setAddPri(config.isAddPri());
		elm.setAddChecksum(config.isAddChecksum());
		elm.setAddExporterSrcIdToMsg(config.isAddExporterSrcIdToMsg());
		elm.setAddExporterTimestampToMsg(config.isAddExporterTimestampToMsg());
		elm.setAddNfcIdToHeader(config.isAddNfcIdToHeader());
		elm.setAddNfcIdToHeaderCron(config.isAddNfcIdToHeaderCron());
		elm.setAddNfcTimestampToHeader(config.isAddNfcTimestampToHeader());
		elm.setAddNfcTimestampToHeaderCron(config.isAddNfcTimestampToHeaderCron());
		elm.setAddNfcHostNameToHeader(config.isAddNfcHostNameToHeader());
		elm.setAddNfcHostNameToBody(config.isAddNfcHostNameToBody());
		elm.setAddNfcHostNameToHeaderCron(config.isAddNfcHostNameToHeaderCron());
		elm.setAddNfcHostNameToBodyCron(config.isAddNfcHostNameToBodyCron());
		elm.setAddJsonOriginalFlowNfoTimestamp(config.isAddJsonOriginalFlowNfoTimestamp());
		elm.setAddJsonOriginalFlowNfoHostName(config.isAddJsonOriginalFlowNfoHostName());
		elm.setAddJsonOriginalFlowNfoId(config.isAddJsonOriginalFlowNfoId());
		elm.setAddJsonOriginalFlowExpTimestamp(config.isAddJsonOriginalFlowExpTimestamp());
		elm.setAddJsonOriginalFlowExpId(config.isAddJsonOriginalFlowExpId());
		elm.setAddJsonCronNfoTimestamp(config.isAddJsonCronNfoTimestamp());
		elm.setAddJsonCronNfoHostName(config.isAddJsonCronNfoHostName());
		elm.setAddJsonCronNfoId(config.isAddJsonCronNfoId());
		
		elm.setSflowCounterRecordsEnabled(config.isSflowCounterRecordsEnabled());
		elm.setSflowIncludeHeaderInfo(config.isSflowIncludeHeaderInfo());
		elm.setSflowSampleRecordsEnabled(config.isSflowSampleRecordsEnabled());
		
		//hide passwords...
		if (elm.getLogServers() != null) {
			// Log servers or properties that are null are skipped, so a configuration without log
			// servers passes through unchanged.
			for (LogServerDto l : elm.getLogServers()) {
				if (l.getProperties() != null) {
					for (LogServerProperty p : l.getProperties()) {
						// Only properties typed as PASSWORD are touched. A non-empty value becomes
						// a fixed mask, while an empty or null value is left as it is, so a client
						// can still tell that no password was set. The encrypted password is
						// cleared in both cases.
						if (p.getType() == BaseType.PASSWORD) {
							if (StringUtils.isNotEmpty(p.getValue())) {
								p.setValue("**********");
							}
							p.setEncryptedPassword(null);
						}
					}
				}
			}
		}
		return elm;
	}

	/**
	 * Builds the configuration to apply by cloning the supplied default and overlaying the
	 * element. Every other field below is copied only when non-null, so a field the client leaves
	 * out keeps the default's value. A clone failure is rethrown as ServerConfigurationException.
	 */
	public static Configuration elementToEntity(ConfigElement elm, Configuration defaultConfig) {
		Configuration config = null;
		try {
			// The clone means the default configuration object itself is never changed by this
			// overlay.
			config = (Configuration) defaultConfig.clone();
		} catch (CloneNotSupportedException e) {
			throw new ServerConfigurationException("Configuration is not cloneable", e);
		}
		config.setLogServers(elm.getLogServers()); //always set this, even to null
		config.setEnvironmentVariables(elm.getEnvironmentVariables()); //same

		if (elm.getNetflowPorts() != null) {
			config.setNetflowPorts(elm.getNetflowPorts());
		}
		if (elm.getServerName() != null) {
			// Surrounding whitespace is stripped and a blank name becomes null. For example, "
			// srv1 " becomes "srv1", and "   " clears the server name instead of keeping the
			// default.
			config.setServerName(StringUtils.trimToNull(elm.getServerName()));
		}
		if (elm.getNfSrcId() != null) {
			config.setNfSrcId(elm.getNfSrcId());
		}
		if (elm.getStatLogInterval() != null) {
			config.setStatLogInterval(elm.getStatLogInterval());
		}
		if (elm.getTracingLevel() != null) {
			config.setTracingLevel(elm.getTracingLevel());
		}
		if (elm.getKeepAliveSrvRestartEnabled() != null) {
			config.setKeepAliveSrvRestartEnabled(elm.getKeepAliveSrvRestartEnabled());
		}
		if (elm.getKeepTracingLevelAfterSvrRestart() != null) {
			config.setKeepTracingLevelAfterSvrRestart(elm.getKeepTracingLevelAfterSvrRestart());
		}
		if (elm.getWtCount() != null) {
			config.setWtCount(elm.getWtCount());
		}
		if (elm.getKtCount() != null) {
			config.setKtCount(elm.getKtCount());
		}
		if (elm.getOtCount() != null) {
			config.setOtCount(elm.getOtCount());
		}
		if (elm.getMaxQosSize() != null) {
			config.setMaxQosSize(elm.getMaxQosSize());
		}
		if (elm.getDefaultConverterEnabled() != null) {
			config.setDefaultConverterEnabled(elm.getDefaultConverterEnabled());
		}
		if (elm.getDefaultConverterShowOptions() != null) {
			config.setDefaultConverterShowOptions(elm.getDefaultConverterShowOptions());
		}
		if (elm.getAddPri() != null) {
			config.setAddPri(elm.getAddPri());
		}
		if (elm.getAddChecksum() != null) {
			config.setAddChecksum(elm.getAddChecksum());
		}
		if (elm.getAddExporterSrcIdToMsg() != null) {
			config.setAddExporterSrcIdToMsg(elm.getAddExporterSrcIdToMsg());
		}
		if (elm.getAddExporterTimestampToMsg() != null) {
			config.setAddExporterTimestampToMsg(elm.getAddExporterTimestampToMsg());
		}
		if (elm.getAddNfcIdToHeader() != null) {
			config.setAddNfcIdToHeader(elm.getAddNfcIdToHeader());
		}
		if (elm.getAddNfcIdToHeaderCron() != null) {
			config.setAddNfcIdToHeaderCron(elm.getAddNfcIdToHeaderCron());
		}
		if (elm.getAddNfcTimestampToHeader() != null) {
			config.setAddNfcTimestampToHeader(elm.getAddNfcTimestampToHeader());
		}
		if (elm.getAddNfcTimestampToHeaderCron() != null) {
			config.setAddNfcTimestampToHeaderCron(elm.getAddNfcTimestampToHeaderCron());
		}
		if (elm.getAddNfcHostNameToHeader() != null) {
			config.setAddNfcHostNameToHeader(elm.getAddNfcHostNameToHeader());
		}
		if (elm.getAddNfcHostNameToBody() != null) {
			config.setAddNfcHostNameToBody(elm.getAddNfcHostNameToBody());
		}
		if (elm.getAddNfcHostNameToHeaderCron() != null) {
			config.setAddNfcHostNameToHeaderCron(elm.getAddNfcHostNameToHeaderCron());
		}
		if (elm.getAddNfcHostNameToBodyCron() != null) {
			config.setAddNfcHostNameToBodyCron(elm.getAddNfcHostNameToBodyCron());
		}
		if (elm.getAddJsonOriginalFlowNfoTimestamp() != null) {
			config.setAddJsonOriginalFlowNfoTimestamp(elm.getAddJsonOriginalFlowNfoTimestamp());
		}
		if (elm.getAddJsonOriginalFlowNfoHostName() != null) {
			config.setAddJsonOriginalFlowNfoHostName(elm.getAddJsonOriginalFlowNfoHostName());
		}
		if (elm.getAddJsonOriginalFlowNfoId() != null) {
			config.setAddJsonOriginalFlowNfoId(elm.getAddJsonOriginalFlowNfoId());
		}
		if (elm.getAddJsonOriginalFlowExpTimestamp() != null) {
			config.setAddJsonOriginalFlowExpTimestamp(elm.getAddJsonOriginalFlowExpTimestamp());
		}
		if (elm.getAddJsonOriginalFlowExpId() != null) {
			config.setAddJsonOriginalFlowExpId(elm.getAddJsonOriginalFlowExpId());
		}
		if (elm.getAddJsonCronNfoTimestamp() != null) {
			config.setAddJsonCronNfoTimestamp(elm.getAddJsonCronNfoTimestamp());
		}
		if (elm.getAddJsonCronNfoHostName() != null) {
			config.setAddJsonCronNfoHostName(elm.getAddJsonCronNfoHostName());
		}
		if (elm.getAddJsonCronNfoId() != null) {
			config.setAddJsonCronNfoId(elm.getAddJsonCronNfoId());
		}
		if (elm.getSflowCounterRecordsEnabled() != null) {
			config.setSflowCounterRecordsEnabled(elm.getSflowCounterRecordsEnabled());
		}
		if (elm.getSflowIncludeHeaderInfo() != null) {
			config.setSflowIncludeHeaderInfo(elm.getSflowIncludeHeaderInfo());
		}
		if (elm.getSflowSampleRecordsEnabled() != null) {
			config.setSflowSampleRecordsEnabled(elm.getSflowSampleRecordsEnabled());
		}
		
		return config;
	}

	/**
	 * Copies licence details field by field. There is no reverse conversion here.
	 */
	public static LicenseElement entityToElement(License lic) {
		LicenseElement elem = new LicenseElement();
		elem.setBlocksCount(lic.getBlocksCount());
		elem.setSnmpBlocksCount(lic.getSnmpBlocksCount());
		elem.setCustomer(lic.getCustomer());
		elem.setDaysToExpiration(lic.getDaysToExpiration());
		elem.setExpiration(lic.getExpiration());
		elem.setIssued(lic.getIssued());
		elem.setOptions(lic.getOptions());
		elem.setModules(lic.getModules());
		elem.setProduct(lic.getProduct());
		return elem;
	}

	/**
	 * The password is not copied into the outgoing element.
	 */
	public static UserElement userToElement(IUser user) {
		UserElement elm = new UserElement();
		elm.setId(user.getId());
		elm.setLoginName(user.getLoginName());
		elm.setModifiedDate(user.getModifiedDate());
		elm.setEulaAgreed(user.isEulaAgreed());
		elm.setInternal(user.isInternal());
		elm.setShowStartPage(user.isShowStartPage());
		return elm;
	}

	/**
	 * Seeds a new User from the current user through securedUpdate, then overlays each non-null
	 * element field. A field that is null keeps its seeded value, so a partial request only
	 * changes what it sends.
	 */
	public static User elementToUser(UserElement elm, IUser currentUser) {
		User user = new User();
		user.securedUpdate(currentUser);
		if (elm.getId() != null) {
			user.setId(elm.getId());
		}
		if (elm.getLoginName() != null) {
			user.setLoginName(elm.getLoginName());
		}
		if (elm.getModifiedDate() != null) {
			user.setModifiedDate(elm.getModifiedDate());
		}
		if (elm.getEulaAgreed() != null) {
			user.setEulaAgreed(elm.getEulaAgreed());
		}
		if (elm.getInternal() != null) {
			user.setInternal(elm.getInternal());
		}
		if (elm.getShowStartPage() != null) {
			user.setShowStartPage(elm.getShowStartPage());
		}
		// The password is replaced only when one is supplied. Omitting it leaves the value
		// obtained from securedUpdate.
		if (elm.getPassword() != null) {
			user.setPassword(elm.getPassword());
		}
		return user;
	}

	/**
	 * Applies CronExprUtils.trimCronSeconds to both the current and the default cron expression,
	 * changing this agent in place and returning it.
	 */
	public static ConfigurableAgent trimCronSeconds(ConfigurableAgent agent) {
		agent.setCronExpr(CronExprUtils.trimCronSeconds(agent.getCronExpr()));
		agent.setDefaultCronExpr(CronExprUtils.trimCronSeconds(agent.getDefaultCronExpr()));
		return agent;
	}
	
	/**
	 * Inverse of trimCronSeconds. It applies CronExprUtils.addCronSeconds to both expressions on
	 * the same agent and returns it.
	 */
	public static ConfigurableAgent addCronSeconds(ConfigurableAgent agent) {
		agent.setCronExpr(CronExprUtils.addCronSeconds(agent.getCronExpr()));
		agent.setDefaultCronExpr(CronExprUtils.addCronSeconds(agent.getDefaultCronExpr()));
		return agent;
	}

	/**
	 * Records who made the request: the caller-supplied uid, plus the client's remote address and
	 * remote host from the servlet request. The servlet API allows the host to be the IP string
	 * when no name is resolved.
	 */
	public static Updater getUpdaterFromRequest(HttpServletRequest request, String uid) {
		Updater upd = new Updater();
		upd.setUpdaterUID(uid);
		upd.setAddress(request.getRemoteAddr());
		upd.setHost(request.getRemoteHost());
		return upd;
	}

	/**
	 * The element is built from the entity first, because both its href and its forest link are
	 * derived from the element's own id.
	 */
	public static SnmpOidSetElement entityToElement(SnmpOidSet entity, UriInfo uriInfo) {
		SnmpOidSetElement e = new SnmpOidSetElement(entity);
		e.href = HrefUtils.getSnmpOidSetHref(uriInfo, e.getId());
		e.setForest(new ListElement(HrefUtils.getSnmpOidForestHref(uriInfo, e.getId())));
		return e;
	}

	/**
	 * Conversion back relies entirely on the SnmpOidSet constructor that takes an element.
	 */
	public static SnmpOidSet elementToEntity(SnmpOidSetElement element) {
		return new SnmpOidSet(element);
	}
}
