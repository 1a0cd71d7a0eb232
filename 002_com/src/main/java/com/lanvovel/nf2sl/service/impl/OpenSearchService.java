/*
 * Configures OpenSearch output clients by copying each stored property of an output onto an
 * OpenSearchClientConfigurator created in newBootstrapper. The base class is given the OPEN_SEARCH
 * type and the display name "OpenSearch".
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.OpenSearchProperty;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.opensearch.OpenSearchClientConfigurator;

public class OpenSearchService extends MultiClientOutputService<OpenSearchClientConfigurator> {

    public OpenSearchService() {
        super(LogServerType.OPEN_SEARCH, "OpenSearch");
    }

    @Override
    protected void setProperties(OpenSearchClientConfigurator conf, LogServerDto out) {
        for (LogServerProperty p : out.getProperties()) {
            OpenSearchProperty prop = OpenSearchProperty.getById(p.getId());
            // There is no default branch, so a property whose enum value has no case here is
            // skipped without a warning.
            switch (prop) {
                case URL -> conf.setUrl(p.getValue());
                case INDEX -> conf.setIndex(p.getValue());
                case USERNAME -> conf.setUserName(p.getValue());
                // Both secrets are passed to the configurator as char arrays built from the stored
                // string.
                case PASSWORD -> conf.setPassword(p.getValue().toCharArray());
                case TLS_TRUST_CERT -> conf.setTlsTrustCertChainFile(p.getValue());
                case TLS_CLIENT_CERT -> conf.setTlsCertChainFile(p.getValue());
                case TLS_CLIENT_KEY -> conf.setTlsKeyFile(p.getValue());
                case TLS_CLIENT_KEY_PWD -> conf.setTlsKeyPwd(p.getValue().toCharArray());
                case IDX_TMPL_NAME -> conf.setTemplateMappingsName(p.getValue());
                case IDX_TMPL_FILE -> conf.setTemplateMappingsFile(p.getValue());
                // Numeric values are parsed directly, so a non-numeric value throws
                // NumberFormatException out of this method.
                case OUT_THREADS -> conf.setOutThreads(Integer.parseInt(p.getValue()));
                // The interval is stored in seconds and converted to milliseconds, so "10" gives
                // 10000.
                case OUT_INTERVAL -> conf.setOutIntMillis(Long.parseLong(p.getValue()) * 1000);
                case MAX_MSG_SIZE -> conf.setMaxReportSize(Integer.parseInt(p.getValue()));
            }
        }
    }

    @Override
    protected OutputBootstrapper<OpenSearchClientConfigurator> newBootstrapper(LogServerDto out) {
        return new OutputBootstrapper<>(getOutputName(out), new OpenSearchClientConfigurator(outputLogService));
    }
}
