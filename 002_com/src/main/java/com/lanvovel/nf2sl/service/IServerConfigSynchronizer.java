package com.lanvovel.nf2sl.service;

import org.springframework.beans.factory.annotation.Required;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 *     The service is responsible for synchronizing and verifying/applying NLS configuration during startup and other service's scheduling routines.
 * </p>
 *
 */
public interface IServerConfigSynchronizer extends IConnectionAwareService {
    @Required
    void setPolicyService(IPolicyModuleService policyService);

    @Required
    void setConverterService(IConverterModuleService converterService);

    @Required
    void setNodeService(INfoNodeService nodeService);

    @Required
    void setServerConfig(IServerStaticConfig serverConfig);

    @Required
    void setConfigService(IConfigurationService configService);

    /**
     * Declares no transaction.
     */
    void syncStaticConfig();

    /**
     * No rollbackFor is given, so Spring's default applies: only unchecked exceptions and errors
     * roll back.
     */
    @Transactional(readOnly = false)
    void syncLoadedModulesAndLogServers();
}
