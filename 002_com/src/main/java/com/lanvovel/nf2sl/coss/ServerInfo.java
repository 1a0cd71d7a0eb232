/*
 * Holds the policy modules, converter modules and log servers of a server.
 */
package com.lanvovel.nf2sl.coss;

import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.service.entity.ConverterModule;
import com.lanvovel.nf2sl.service.entity.PolicyModule;

import java.util.List;

public class ServerInfo {
	
	private List<PolicyModule> policyModules;
	
	private List<ConverterModule> converterModules;
	
	private List<LogServerDto> logServers;
	
	public ServerInfo(List<PolicyModule> policyModules,
			List<ConverterModule> converterModules,
			List<LogServerDto> logServers) {
		// The lists are stored and later returned as the same references, without copies, so
		// changes made through any holder of a list are visible to all.
		this.policyModules = policyModules;
		this.converterModules = converterModules;
		this.logServers = logServers;
	}

	public List<PolicyModule> getPolicyModules() {
		return policyModules;
	}

	public List<ConverterModule> getConverterModules() {
		return converterModules;
	}

	public List<LogServerDto> getLogServers() {
		return logServers;
	}
	
}
