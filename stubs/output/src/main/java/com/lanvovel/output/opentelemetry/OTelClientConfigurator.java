package com.lanvovel.output.opentelemetry;

import com.lanvovel.output.ConvertingConfigurator;
import com.lanvovel.output.ILogService;

/**
 * Stand-in for the output library's OpenTelemetry (OTLP) output: it takes the settings and
 * converters and counts what it receives (see {@link ConvertingConfigurator}).
 */
public class OTelClientConfigurator extends ConvertingConfigurator {

    public OTelClientConfigurator(ILogService logService) {
        super(logService);
    }

    public void setGrpc(boolean grpc) {
        set("grpc", grpc);
    }

    public void setCompression(boolean compression) {
        set("compression", compression);
    }

    public void setMetrics(boolean metrics) {
        set("metrics", metrics);
    }

    public void setScopeName(String scopeName) {
        set("scopeName", scopeName);
    }

    public void setUrl(String url) {
        set("url", url);
    }

    public void setAuthScheme(int authScheme) {
        set("authScheme", authScheme);
    }

    public void setAuthHeader(String authHeader) {
        set("authHeader", authHeader);
    }

    public void setUserName(String userName) {
        set("userName", userName);
    }

    public void setPassword(String password) {
        set("password", password);
    }

    public void setTimeoutSec(long timeoutSec) {
        set("timeoutSec", timeoutSec);
    }

    public void setBatchSize(int batchSize) {
        set("batchSize", batchSize);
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

    public void setTlsKeyPwd(String tlsKeyPwd) {
        set("tlsKeyPwd", tlsKeyPwd);
    }
}
