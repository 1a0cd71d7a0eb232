package com.lanvovel.output.sf;

import com.lanvovel.output.ConvertingConfigurator;
import com.lanvovel.output.ILogService;

/**
 * Stand-in for the output library's SignalFx (Splunk Observability) output: it takes the settings
 * and converters and counts what it receives (see {@link ConvertingConfigurator}).
 */
public class SignalFxClientConfigurator extends ConvertingConfigurator {

    public SignalFxClientConfigurator(ILogService logService) {
        super(logService);
    }

    public void setOrgToken(String orgToken) {
        set("orgToken", orgToken);
    }

    public void setRealm(String realm) {
        set("realm", realm);
    }

    public void setOutMsgSize(int outMsgSize) {
        set("outMsgSize", outMsgSize);
    }

    public void setTimeoutMillis(int timeoutMillis) {
        set("timeoutMillis", timeoutMillis);
    }

    public void setSource(String source) {
        set("source", source);
    }
}
