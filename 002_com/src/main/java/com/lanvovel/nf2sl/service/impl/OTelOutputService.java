/*
 * Configures OpenTelemetry output clients. setProperties copies each stored property of an output
 * onto an OTelClientConfigurator created in newBootstrapper. When the configurator reports
 * changes, it then loads JSON-to-OpenTelemetry converters from two files under ../../etc, relative
 * to the working directory: the default file first, then the local file on top of it. Failures to
 * read these files are written to the control log through onCvtFileException.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.data.dto.LogServerProperty;
import com.lanvovel.nf2sl.data.dto.LogServerType;
import com.lanvovel.nf2sl.data.dto.OTelProperty;
import com.lanvovel.output.OutputBootstrapper;
import com.lanvovel.output.opentelemetry.OTelClientConfigurator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class OTelOutputService extends MultiClientOutputService<OTelClientConfigurator> {

    /**
     * The default converter file, read first; its contents replace the converter set through
     * setCustomConverters.
     */
    private final String defaultCvtFile = ".." + File.separatorChar + ".." + File.separatorChar +
            "etc" + File.separatorChar + "opentelemetry.conf";
    /**
     * An optional user file whose converters are added through addCustomConverters after the
     * default set is in place.
     */
    private final String customCvtFile = ".." + File.separatorChar + ".." + File.separatorChar +
            "etc" + File.separatorChar + "opentelemetry-local.conf";

    public OTelOutputService() {
        super(LogServerType.OPEN_TELEMETRY, LogServerType.OPEN_TELEMETRY.toString());
    }

    @Override
    protected void setProperties(OTelClientConfigurator conf, LogServerDto out) {
        for (LogServerProperty p : out.getProperties()) {
            OTelProperty prop = OTelProperty.getById(p.getId());
            switch (prop) {
                // Flags are stored as strings: PROTOCOL "0" selects gRPC, SIGNAL "0" selects
                // metrics, and COMPRESSION is on only for "1"; any other value turns the flag off.
                case PROTOCOL  -> conf.setGrpc("0".equals(p.getValue()));
                case COMPRESSION -> conf.setCompression("1".equals(p.getValue()));
                case SIGNAL -> conf.setMetrics("0".equals(p.getValue()));
                case SCOPE -> conf.setScopeName(p.getValue());
                case URL -> conf.setUrl(p.getValue());
                case AUTH_SCHEME -> conf.setAuthScheme(Integer.parseInt(p.getValue()));
                case AUTH_HEADER -> conf.setAuthHeader(p.getValue());
                case USER_NAME -> conf.setUserName(p.getValue());
                case TOKEN -> conf.setPassword(p.getValue());
                case TIMEOUT -> conf.setTimeoutSec(Long.parseLong(p.getValue()));
                case BATCH_SIZE -> conf.setBatchSize(Integer.parseInt(p.getValue()));
                case TLS_TRUST_CERT -> conf.setTlsTrustCertChainFile(p.getValue());
                case TLS_CLIENT_CERT -> conf.setTlsCertChainFile(p.getValue());
                case TLS_CLIENT_KEY -> conf.setTlsKeyFile(p.getValue());
                case TLS_CLIENT_KEY_PWD -> conf.setTlsKeyPwd(p.getValue());
                case OUT_THREADS -> conf.setOutThreads(Integer.parseInt(p.getValue()));
                // The interval is stored in seconds, so "5" becomes 5000 ms.
                case OUT_INTERVAL -> conf.setOutIntMillis(Long.parseLong(p.getValue()) * 1000);
                default -> log.warn("Unsupported OpenTelemetry configuration parameter: " + prop);
            }
        }
        if (!conf.noChanges()) {
            //add default converters first
            try (FileReader reader = new FileReader(defaultCvtFile)) {
                int size =  conf.setCustomConverters(reader);
                log.debug("Default NFO json output to opentelemetry converters: " + size);
            } catch (Exception e) {
                log.error(defaultCvtFile + " read failed", e);
                onCvtFileException(defaultCvtFile, e);
                int size =  conf.configureDefaultConverters();
                log.debug("Set internal otel converters: " + size);
            }
            //add custom converters
            try (FileReader reader = new FileReader(customCvtFile)) {
                int size =  conf.addCustomConverters(reader);
                log.debug("Read user defined opentelemetry converters: " + size);
            } catch (FileNotFoundException e) {
                log.debug(customCvtFile + " not found");
            } catch (Exception e) {
                log.error(customCvtFile + " file read failed", e);
                onCvtFileException(customCvtFile, e);
            }
        }
    }

    @Override
    protected OutputBootstrapper<OTelClientConfigurator> newBootstrapper(LogServerDto out) {
        return new OutputBootstrapper<>(getOutputName(out), new OTelClientConfigurator(outputLogService));
    }

    /**
     * Writes an ERROR control-log entry naming the OpenTelemetry output type and the failing file.
     */
    private void onCvtFileException(String fileName, Exception e) {
        appLogService.saveCtrlLog(LogLevel.ERROR, "cfg.update.ctrlOutput.conf.failed",
                LogServerType.OPEN_TELEMETRY.toString(), fileName, e);
    }
}
