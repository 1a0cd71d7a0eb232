package com.lanvovel.output.opensearch;

import com.lanvovel.output.ILogService;
import com.lanvovel.output.StandInConfigurator;

/**
 * Stand-in for the output library's OpenSearch output: it takes the settings and counts what it
 * receives (see {@link StandInConfigurator}).
 */
public class OpenSearchClientConfigurator extends StandInConfigurator {

    public OpenSearchClientConfigurator(ILogService logService) {
        super(logService, -1);
    }

    public void setUrl(String url) {
        set("url", url);
    }

    public void setIndex(String index) {
        set("index", index);
    }

    public void setUserName(String userName) {
        set("userName", userName);
    }

    public void setPassword(char[] password) {
        set("password", password);
    }

    public void setTlsTrustCertChainFile(String tlsTrustCertChainFile) {
        set("tlsTrustCertChainFile", tlsTrustCertChainFile);
    }

    public void setTlsCertChainFile(String tlsCertChainFile) {
        set("tlsCertChainFile", tlsCertChainFile);
    }

    public void setTlsKeyFile(String tlsKeyFile) {
        set("tlsKeyFile", tlsKeyFile);
    }

    public void setTlsKeyPwd(char[] tlsKeyPwd) {
        set("tlsKeyPwd", tlsKeyPwd);
    }

    public void setTemplateMappingsName(String templateMappingsName) {
        set("templateMappingsName", templateMappingsName);
    }

    public void setTemplateMappingsFile(String templateMappingsFile) {
        set("templateMappingsFile", templateMappingsFile);
    }

    public void setMaxReportSize(int maxReportSize) {
        set("maxReportSize", maxReportSize);
    }
}
