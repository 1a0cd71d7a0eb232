package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.coss.ServerInfo;
import com.lanvovel.nf2sl.coss.impl.TlvRequestBuilder;
import com.lanvovel.nf2sl.data.dto.ContentPolicyDto;
import com.lanvovel.nf2sl.data.dto.ContentPolicyRank;
import com.lanvovel.nf2sl.data.dto.ConverterDto;
import com.lanvovel.nf2sl.data.dto.ConverterModuleDto;
import com.lanvovel.nf2sl.data.dto.CronPolicyDto;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.ModuleDto;
import com.lanvovel.nf2sl.data.dto.PolicyDto;
import com.lanvovel.nf2sl.data.dto.PolicyModuleDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IConverterModuleService;
import com.lanvovel.nf2sl.service.INfoNodeService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IServerConfigSynchronizer;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.entity.Configuration;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.IPolicyModule;
import com.lanvovel.nf2sl.service.entity.PolicyModule;
import com.lanvovel.nf2sl.service.entity.PolicyModuleProxy;
import com.lanvovel.nf2sl.service.exception.ModuleException;
import com.lanvovel.nf2sl.service.util.DtoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Synchronizes internal database data with server data (for example
 * after restart)
 * 
 * @see IServerConfigSynchronizer
 */
public class ServerConfigSynchronizer extends ConnectionAwareService implements IServerConfigSynchronizer {

	private final static Log log = LogFactory.getLog(ServerConfigSynchronizer.class);

	private static final int CHILD_CVT_ID = 0; // 0 means an untracked child converter module
	
	private IPolicyModuleService policyService;
	private IConverterModuleService converterService;
	private IConfigurationService configService;
	private INfoNodeService nodeService;
	
	private IServerStaticConfig serverConfig;

	private IApplicationLogService logService;
	
	@Override
	public void setPolicyService(IPolicyModuleService policyService) {
		this.policyService = policyService;
	}
	
	@Override
	public void setConverterService(IConverterModuleService converterService) {
		this.converterService = converterService;
	}

	@Override
	public void setNodeService(INfoNodeService nodeService) {
		this.nodeService = nodeService;
	}

	@Override
	public void setServerConfig(IServerStaticConfig serverConfig) {
		this.serverConfig = serverConfig;
	}
	
	@Override
	public void setConfigService(IConfigurationService configService) {
		this.configService = configService;
	}

	
	@Required
	public void setLogService(IApplicationLogService logService) {
		this.logService = logService;
	}


	@Override
	public void syncStaticConfig() {
		// loadConfiguration reports whether the external configuration changed. The restart flag
		// is cleared either way, and clients are told to refresh only on a change.
		final boolean extUpdated = serverConfig.loadConfiguration();
		serverConfig.resetRestartRequired();
		if (extUpdated) logService.sendRefresh("cfg.href");
	}

	
	@Override
	public void syncLoadedModulesAndLogServers() {
		connectionContext.lock();
		try {
			// A null answer or an IOException throws ModuleException here, before anything is
			// changed. The finally block still releases the lock.
			final ServerInfo info = getServerInfo();

			final List<PolicyModuleDto> policyModules = policyService.getEnabledModules();
			final PolicyModuleValidator pmValidator = new PolicyModuleValidator();
			// After this call, policyModules holds only enabled modules missing on the server, and
			// the server list holds only loaded modules that aren't enabled. Both lists must
			// support removal through their iterators.
			intersectModules(policyModules, info.getPolicyModules(), pmValidator);
			
			unloadModules(info.getPolicyModules(), pmValidator);
			
			final List<ConverterModuleDto> converterModules = getEnabledConverters();
			final ConverterModuleValidator cmValidator = new ConverterModuleValidator();
			intersectModules(converterModules, info.getConverterModules(), cmValidator);
			
			unloadModules(info.getConverterModules(), cmValidator);
			loadModules(converterModules, cmValidator);
			loadModules(policyModules, pmValidator);

			// Gets the leftover lists from intersectModules, so a non-empty list here means a
			// module was loaded or unloaded.
			syncPriorities(policyModules, info.getPolicyModules(), pmValidator);

			final Configuration config = configService.getConfigurationDecrypted();
			final List<LogServerDto> peers = nodeService.peersToLogServers();

			// Peers are added to a new list that is set on this config object, so the list
			// returned by getLogServers is not modified.
			if (!peers.isEmpty()) {
				// NB: we add peers to server log servers manually
				final List<LogServerDto> logServers = new ArrayList<>(config.getLogServers());
				logServers.addAll(peers);
				config.setLogServers(logServers);

				if (log.isDebugEnabled()) {
					log.debug(peers.size() + " LB peers are configured: " + peers);
				}
			}
			syncLogServers(config, info.getLogServers());
		} finally {
			connectionContext.unlock();
		}
	}

	
	private ServerInfo getServerInfo() {
		try {
			final ServerInfo info = outputService.requestServerInfo();
			if (info == null) {
				throw new ModuleException("Server configuration hasn't been provided");
			}
			return info;
		} catch (IOException e) {
			throw new ModuleException("Server configuration can't be retrieved: " + e.getMessage(), e);
		}
	}
	/**
	 * Pushes every content policy rank when a priority mismatch was found or when any module was
	 * loaded or unloaded. This is best effort: a failure is only logged.
	 */
	private void syncPriorities(List<PolicyModuleDto> ctrlModules, List<PolicyModule> srvModules, PolicyModuleValidator validator) {
		if (validator.isPrioritiesInconsistent() || CollectionUtils.isNotEmpty(ctrlModules) || CollectionUtils.isNotEmpty(srvModules)) {
			// The content policies (corresponds to rules) have priority as rank 
			// which is used by server to decide which content policy is more suitable.
			// When smth. is added or removed or priorities mismatch, we push all 
			// enabled content policy priorities to server to restore correct 
			// rank/priorities.
			log.warn("Content policies may have inconsistent priorities, updating policies rank...");				
			try {
				final List<ContentPolicyRank> policies = policyService.getAllContentPolicies();
				outputService.setContentPoliciesRank(policies);
			} catch(Exception e) {
				log.warn("Content policies update rank failure", e);
			}
		} 
	}
	
	
	/**
	 * Validates content policies of server and client modules and logs mismatch.
	 * So if server and client modules should be validated, they need to have same modules (intersected).
	 * 
	 * @param ctrlModule cannot be null
	 * @param srvModule cannot be null
	 * @return false if any inconsistent priorities have been found
	 */
	private boolean validateContentPolicies(final PolicyModuleDto ctrlModule, final PolicyModule srvModule) {
		return validatePolicies(ctrlModule, srvModule, new IPolicyValidator<ContentPolicyDto>() {
			@Override
			public String getName() {
				return srvModule.getModuleId() + " content";
			}

			@Override
			public List<ContentPolicyDto> getPolicies(IPolicyModule module) {
				return module.getContentPolicies();
			}
			
			@Override
			public boolean validate(ContentPolicyDto ctrlPolicy, ContentPolicyDto srvPolicy) {
				// A different ID at the same sorted position means the two sets of IDs differ.
				// This counts as a priority inconsistency.
				if (srvPolicy.getId() != ctrlPolicy.getId()) {
					log.warn(srvModule.getModuleId() + " unexpected content policies");
					return false;
				}
				// Differences in fingerprint and name are only logged. Only ID and priority
				// mismatches return false.
				if (!StringUtils.equals(srvPolicy.getFingerprint(), ctrlPolicy.getFingerprint())) {
					log.warn(String.format("%d content policy %d fingerprints aren't equal (server=%s, controller=%s)", 
							srvModule.getModuleId(), 
							srvPolicy.getId(), srvPolicy.getFingerprint(), ctrlPolicy.getFingerprint()));
				}
				if (!StringUtils.equals(srvPolicy.getName(), ctrlPolicy.getName())) {
					log.warn(String.format("%d content policy %d names aren't equal (server=%s, controller=%s)", 
							srvModule.getModuleId(), 
							srvPolicy.getId(), srvPolicy.getName(), ctrlPolicy.getName()));
				}
				if (srvPolicy.getPriority() != ctrlPolicy.getPriority()) {
					log.warn(String.format("%d content policy %d priorities aren't equal (server=%d, controller=%d)", 
							srvModule.getModuleId(), 
							srvPolicy.getId(), 
							srvPolicy.getPriority(), ctrlPolicy.getPriority()
							));
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Compares server and controller cron policies by ID and interval.
	 * Returns false on a mismatch (so module have to be resent to server).
	 * 
	 * @param ctrlModule cannot be null
	 * @param srvModule cannot be null
	 * @return false if any cron policy mismatch has been found
	 */
	private boolean validateCronPolicies(final PolicyModuleDto ctrlModule, final PolicyModule srvModule) {
		return validatePolicies(ctrlModule, srvModule, new IPolicyValidator<CronPolicyDto>() {
			@Override
			public String getName() {
				return srvModule.getModuleId() + " cron";
			}

			@Override
			public List<CronPolicyDto> getPolicies(IPolicyModule module) {
				return module.getCronPolicies();
			}
			
			@Override
			public boolean validate(CronPolicyDto ctrlPolicy, CronPolicyDto srvPolicy) {
				if (srvPolicy.getId() != ctrlPolicy.getId()) {
					log.warn(srvModule.getModuleId() + " unexpected cron policies");
					return false;
				}

				// A name difference is only logged. Only ID and interval mismatches make the
				// module get resent.
				if (!StringUtils.equals(srvPolicy.getName(), ctrlPolicy.getName())) {
					log.warn(String.format("%d cron policy %d names aren't equal (server=%s, controller=%s)", 
							srvModule.getModuleId(), 
							srvPolicy.getId(), srvPolicy.getName(), ctrlPolicy.getName()));
				}

				if (srvPolicy.getInterval() != ctrlPolicy.getInterval()) {
					log.warn(String.format("%d cron policy %d intervals aren't equal (server=%d, controller=%d)", 
							srvModule.getModuleId(), 
							srvPolicy.getId(), 
							srvPolicy.getInterval(), ctrlPolicy.getInterval()
							));
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * Validates policies of server and client modules and logs mismatch.
	 * Policies of both modules are sorted by ID and compared pairwise.
	 * So if server and client modules should be validated, they need to have same modules (intersected).
	 * 
	 * @param ctrlModule cannot be null
	 * @param srvModule cannot be null
	 * @return false if any mismatch has been found
	 */
	private <P extends PolicyDto> boolean validatePolicies(final PolicyModuleDto ctrlModule, final PolicyModule srvModule, 
			IPolicyValidator<P> validator) {
		
		// Null policy lists count as size 0, so null and empty are treated as equal.
		List<P> srvPolicies = validator.getPolicies(srvModule);
		List<P> ctrlPolicies = validator.getPolicies(ctrlModule);
		
		final int size = size(srvPolicies);
		if (size != size(ctrlPolicies)) {
			log.warn(validator.getName() + " policies aren't equal");
			return false;
		}
		
		if (size > 0) {
			// policies are sorted by ID to compare them pairwise
			final Comparator<PolicyDto> comparator = Comparator.comparingInt(PolicyDto::getId);
			// Sorts both lists in place, which reorders the modules' own policy lists. Example:
			// server IDs [3,1] and controller IDs [1,3] both become [1,3] and are compared
			// pairwise.
			srvPolicies.sort(comparator);
			ctrlPolicies.sort(comparator);
			for (int i = 0; i < size; i++) {
				P srvP = srvPolicies.get(i);
				P ctrlP = ctrlPolicies.get(i);
				// Stops at the first mismatch, so later pairs are neither checked nor logged.
				if (!validator.validate(ctrlP, srvP)) {
					return false;
				}
			}
		}
		return true;
	}
	
	private int size(Collection<?> collection) {
		return collection != null ? collection.size() : 0;
	}
	
	
	/**
	 * Searches for same modules in both collections by server ID and removes them from the collections. 
	 * Validates native module info of input and server modules.
	 * 
	 * @param ctrlModules input modules
	 * @param srvModules server modules
	 * @param validator module-specific validator
	 */
	private <D extends ModuleDto, E extends com.lanvovel.nf2sl.service.entity.Module> void intersectModules(List<D> ctrlModules, List<E> srvModules, 
			IModuleValidator<D, E> validator) {
		
		// Modules are matched by native module ID (getModuleId), not by controller ID. Each server
		// module removes at most one controller module, so duplicates stay behind as unmatched.
		final Iterator<E> srvIter = srvModules.iterator();
		while (srvIter.hasNext()) {
			final E srvModule = srvIter.next();
			final Iterator<D> ctrlIter = ctrlModules.iterator();
			while (ctrlIter.hasNext()) {
				D ctrlModule = ctrlIter.next();
				if (srvModule.getModuleId() == ctrlModule.getModuleId()) {
					srvIter.remove();
					ctrlIter.remove();
					// Validation runs only for matched pairs. Anything left in either list
					// afterwards is handled by unloadModules or loadModules.
					validator.validate(ctrlModule, srvModule);
					break;
				}
			}
		}
	}
	
	/**
	 * Unloads loaded server modules as unknown modules. Normally we don't expect 
	 * to have them.
	 * 
	 * @param srvModules loaded server modules
	 * @param validator module-specific validator
	 */
	private <E extends com.lanvovel.nf2sl.service.entity.Module> void unloadModules(List<E> srvModules, IModuleValidator<?, E> validator) {
		for (E srvModule : srvModules) {
			// A failure for one module is logged and the loop moves on to the rest.
			try {
				log.warn(srvModule.getModuleId() + " module expected to be disabled, unload it!");
				validator.unloadModule(srvModule.getModuleId());
			} catch(Exception e) {
				log.warn(srvModule.getModuleId()+ " module unload failure", e);
			}
		}
	}
	
	/**
	 * Loads enabled modules if they aren't loaded on server.
	 * 
	 * @param ctrlModules enabled controller modules which aren't loaded on server
	 * @param validator module-specific validator
	 */
	private <D extends ModuleDto> void loadModules(List<D> ctrlModules, IModuleValidator<D, ?> validator) {
		for (D ctrlModule : ctrlModules) {
			
			// ID 0 is CHILD_CVT_ID. This test uses the literal value, so the constant must stay 0.
			// Child converters take part in matching but are never loaded on their own.
			if (ctrlModule.getId() == 0) {
				continue; // skip untracked child converter module
			}
			
			try {
				log.warn(ctrlModule.getModuleId() + " module expected to be enabled, load it!");
				// Loads by controller ID (getId), whereas unloading starts from the server's
				// native ID.
				validator.loadModule(ctrlModule.getId());
			} catch(Exception e) {
				log.warn(ctrlModule.getModuleId() + " module load failure", e);
			}
		}
	}
	
	
	/** 
	 * Compares controller's and server's log servers in order to remove extra log servers
	 * on server side if needed. 
	 * 
	 * @param config the configuration, cannot be null
	 * @param srvLogServers log servers which are set on server, may be null
	 */
	private void syncLogServers(final Configuration config, List<LogServerDto> srvLogServers) {
		// A null server list is treated as empty.
		if (srvLogServers == null) {
			srvLogServers = Collections.emptyList();
		}
		try {
			final List<LogServerDto> ctrlLogServers = TlvRequestBuilder.reduceLogServers(config.getLogServers());
			outputService.updateLogServers(srvLogServers, ctrlLogServers);
			// Changes are logged only after updateLogServers succeeds. Any exception skips the
			// logging and is only warned about.
			configService.logLogServerChanges(srvLogServers, ctrlLogServers, false);
		} catch (Exception e) {
			log.warn("Log servers update failure", e);
		}
	}

	
	/**
	 * Returns all enabled converter modules from controller, including also untracked child converters (id == CHILD_CVT_ID).
	 * 
	 * @return list of enabled converter modules and untracked child converters, never null
	 */
	private List<ConverterModuleDto> getEnabledConverters() {
		final List<ConverterModuleDto> converters = converterService.getEnabledModules();
		// The capacity is only an initial size guess; the list grows as needed.
		final List<ConverterModuleDto> allConverters = new ArrayList<>(converters.size()*5);
		for (ConverterModuleDto cvt : converters) {
			allConverters.add(cvt);
			if (CollectionUtils.isNotEmpty(cvt.getConverters())) {
				for (ConverterDto child : cvt.getConverters()) {
					// Each child becomes a pseudo module with controller ID CHILD_CVT_ID and the
					// child's ID as its native module ID. Example: a parent with two children
					// yields three entries.
					final ConverterModuleDto dto = new ConverterModuleDto();
					dto.setId(CHILD_CVT_ID); // just "untracked" id
					dto.setModuleId(child.getId());
					dto.setFingerprint(child.getFingerprint());
					dto.setName(child.getName());
					dto.setVersion(child.getVersion());
					allConverters.add(dto);
				}
			}
		}
		return allConverters;
	}
	
	private interface IPolicyValidator<P extends PolicyDto> {
		public List<P> getPolicies(IPolicyModule module);
		public String getName();
		
		public boolean validate(P ctrlPolicy, P srvPolicy);
	}
	
	private interface IModuleValidator<D extends ModuleDto, E extends com.lanvovel.nf2sl.service.entity.Module> {
		/**
		 * Validates module parameters of controller and server.
		 * @param ctrlModule controller's module, never null
		 * @param srvModule server's module, never null
		 */
		public void validate(D ctrlModule, E srvModule);
		
		public void loadModule(long ctrlMid) throws IOException;
		public void unloadModule(int srvMid) throws IOException;
	}
	
	private class ConverterModuleValidator implements IModuleValidator<ConverterModuleDto, ConverterModule> {
		@Override
		public void validate(ConverterModuleDto ctrlModule, ConverterModule srvModule) {
			log.debug(ctrlModule.getModuleId() + " converter module synchronization");
			
			if (!StringUtils.equals(ctrlModule.getFingerprint(), srvModule.getFingerprint())) {
				log.warn(String.format("%d converter module fingerprints aren't equal (server=%s, controller=%s)", 
						srvModule.getModuleId(), 
						srvModule.getFingerprint(), ctrlModule.getFingerprint()));
			}
			if (!StringUtils.equals(ctrlModule.getName(), srvModule.getName())) {
				log.warn(String.format("%d converter module names aren't equal (server=%s, controller=%s)", 
						srvModule.getModuleId(), 
						srvModule.getName(), ctrlModule.getName()));
			}
		}
		
		@Override
		public void loadModule(long ctrlMid) throws IOException {
			converterService.enableModule(ctrlMid, true, false);
		}
		
		@Override
		public void unloadModule(int srvMid) throws IOException {
			// Maps the server's native ID back to a controller ID. If none is found, the module
			// stays loaded and only an info message is logged.
			final Long id = converterService.findModuleIdByNativeId(srvMid);
			if (id != null) {
				converterService.enableModule(id, false, false);
			} else {
				log.info("Converter module not found and can't be unloaded: " + srvMid);
			}
		}
	}

	/**
	 * Contains validation info and actions (synchronization of parameters) of controller's and server's rule modules
	 */
	private class PolicyModuleValidator implements IModuleValidator<PolicyModuleDto, PolicyModule> {
		/**
		 * Sticky across every module checked by this instance. A new validator is created for each
		 * sync pass.
		 */
		private boolean prioritiesInconsistent = false;
		
		@Override
		public void validate(PolicyModuleDto ctrlModule, PolicyModule srvModule) {
			log.debug(ctrlModule.getModuleId() + " rule module synchronization");
			if (!validateContentPolicies(ctrlModule, srvModule)) {
				prioritiesInconsistent = true;
			}
			
			if (!validateCronPolicies(ctrlModule, srvModule)) {
				// fix cron policies by replacing server's cron policies with controller's ones
				try {
					// Both proxies are built from the same controller DTO, with watch lists and
					// custom params cleared in each. The old one gets the server's cron policies,
					// so the two differ only in cron policies.
					PolicyModule moduleOld = DtoUtils.dtoToPolicy(ctrlModule);
					moduleOld.setCronPolicies(srvModule.getCronPolicies());
					moduleOld.setWatchLists(null);
					moduleOld.setCustomParams(null);
					PolicyModule moduleNew = DtoUtils.dtoToPolicy(ctrlModule); // new our enabled policies
					moduleNew.setWatchLists(null);
					moduleNew.setCustomParams(null);
					outputService.updateModule(PolicyModuleProxy.proxy(moduleOld), PolicyModuleProxy.proxy(moduleNew));
				} catch(Exception e) {
					log.warn(ctrlModule.getModuleId() + " rule module cron intervals can't be updated", e);
				}
			}
		}
		
		@Override
		public void loadModule(long ctrlMid) throws IOException {
			policyService.enableModule(ctrlMid, true, false);
		}
		
		@Override
		public void unloadModule(int srvMid) throws IOException {
			// No controller match means the module stays loaded; only an info message is logged.
			final Long id = policyService.findModuleIdByNativeId(srvMid);
			if (id != null) {
				policyService.enableModule(id, false, false);
			} else {
				log.info("Rule module not found and can't be unloaded: " + srvMid);
			}
		}

		public boolean isPrioritiesInconsistent() {
			return prioritiesInconsistent;
		}
	}
}
