/*
 * One-time database upgrade step that moves an agent's credentials out of a properties file, whose
 * path is held in the agent's first custom parameter, into four separate custom parameters. update
 * loads the agent with a fixed id through the updater DAO and passes the path to
 * getAuthenticationProperties. updateAgentCustomParams then rewrites and renumbers the parameter
 * list, encrypts it when a secret key is present, and saves the agent. A missing agent, an empty
 * parameter list or a blank path ends the step with only a debug log entry. An unreadable file
 * logs a warning asking for manual reconfiguration and leaves the agent unchanged.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IDataBaseUpdateAction;
import com.lanvovel.nf2sl.data.dao.IUpdaterDao;
import com.lanvovel.nf2sl.data.dto.BaseType;
import com.lanvovel.nf2sl.data.dto.ConfigurableAgentDto;
import com.lanvovel.nf2sl.data.dto.CustomParameterDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.ParameterTypeDto;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.security.PasswordEncryptor;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.springframework.context.ApplicationContext;
import org.springframework.security.crypto.keygen.KeyGenerators;

public class AzureAgentUpgradeAction implements IDataBaseUpdateAction {
    private final Log log = LogFactory.getLog(getClass());

    @Override
    public void update(Session session, ApplicationContext appContext) throws SQLException {
        var dao = appContext.getBean(IUpdaterDao.class);
        var logService = appContext.getBean(IApplicationLogService.class);

        ConfigurableAgentDto agent = dao.getAgent(104010);
        if (agent == null) {
            log.debug("Azure agent not found");
            return;
        }

        if (CollectionUtils.isEmpty(agent.getCustomParams())) {
            log.debug("Azure agent empty custom parameters");
            return;
        }

        String cred = agent.getCustomParams().get(0).getValue();        //take credentials location from "Credentials file" parameter
        if (StringUtils.isEmpty(cred)) {
            log.debug("Azure agent isn't configured");
            return;
        }

        log.debug("Importing credentials " + cred);
        Properties authProps = getAuthenticationProperties(cred, logService);
        // A null result means the manual-action warning has already been written, so the agent is
        // left as it was.
        if (authProps == null) return;

        updateAgentCustomParams(dao, agent, authProps);

        // This warning is reached only after saveAgent has returned.
        logService.saveCtrlLog(LogLevel.WARNING, "Microsoft Azure Flow Logs: credentials were moved from the file \"" +
                                                 cred + "\" to the input configuration and the credentials file is no longer needed and can be removed");

    }

    private Properties getAuthenticationProperties(String cred, IApplicationLogService logService) {
        try {
            Path credPath = Path.of(cred);
            // Only an absolute path to a readable regular file is loaded. A relative path such as
            // "azure.properties" takes the not-found branch even if the file exists.
            if (credPath.isAbsolute() && Files.isRegularFile(credPath) && Files.isReadable(credPath)) {
                Properties authProps = new Properties();
                try (InputStream input = Files.newInputStream(credPath)){
                    authProps.load(input);
                }
                return authProps;
            } else {
                log.debug("Credentials file not found");
                onManualActionRequired(cred, logService);
                return null;
            }
        } catch (Exception e) {
            log.debug("Credentials read failed", e);
            onManualActionRequired(cred, logService);
            return null;
        }
    }

    private void updateAgentCustomParams(IUpdaterDao dao, ConfigurableAgentDto agent, Properties authProps) {
        // A key that is absent from the file yields null, and that null is stored as the parameter
        // value.
        String subscriptionID = authProps.getProperty("subscription");
        String tenantID = authProps.getProperty("tenant");
        String appID = authProps.getProperty("client");
        String secretKey = authProps.getProperty("key");

        CustomParameterDto subscriptionParam = new CustomParameterDto(1, "Subscription ID", new ParameterTypeDto(BaseType.STRING), "");
        subscriptionParam.setValue(subscriptionID);

        CustomParameterDto tenantParam = new CustomParameterDto(2, "Tenant ID", new ParameterTypeDto(BaseType.STRING), "");
        tenantParam.setValue(tenantID);

        CustomParameterDto applicationParam = new CustomParameterDto(3, "Application ID", new ParameterTypeDto(BaseType.STRING), "");
        applicationParam.setValue(appID);

        CustomParameterDto secretKeyParam = new CustomParameterDto(4, "Secret key", new ParameterTypeDto(BaseType.PASSWORD),"");
        secretKeyParam.setValue(secretKey);

        // Index 0 holds the old file-path parameter. Removing it and inserting the four new
        // parameters at index 0 keeps any later parameters after them, in their old order.
        agent.getCustomParams().remove(0);
        agent.getCustomParams().addAll(0, List.of(subscriptionParam, tenantParam, applicationParam, secretKeyParam));

        // Ids are renumbered from 1 in list order. For example, [file, X, Y] becomes
        // [subscription, tenant, application, secret, X, Y] with ids 1 to 6, so X gets id 5.
        int id = 1;
        for (CustomParameterDto p : agent.getCustomParams()) {
            p.setId(id++);
        }

        // Encryption runs only when a secret key was read. The agent's stored key is reused, and a
        // new one is generated and saved only when none exists.
        if (StringUtils.isNotEmpty(secretKey)) {
            var key = dao.getAgentKey(agent.getId());
            if (key == null) {
                key = KeyGenerators.string().generateKey();
                dao.saveAgentKey(agent.getId(), key);
            }
            var encryptor = new PasswordEncryptor(key);
            encryptor.encryptCustomParams(agent);
        }

        // The agent is saved whether or not encryption ran.
        dao.saveAgent(agent);
    }

    /**
     * Both failure paths in getAuthenticationProperties use this shared warning.
     */
    private static void onManualActionRequired(String cred, IApplicationLogService logService) {
        logService.saveCtrlLog(LogLevel.WARNING, "Microsoft Azure Flow Logs input: Reading credentials from file \"" + cred +
                                                 "\" failed. Please reconfigure Microsoft Azure Flow Logs input");
    }
}
