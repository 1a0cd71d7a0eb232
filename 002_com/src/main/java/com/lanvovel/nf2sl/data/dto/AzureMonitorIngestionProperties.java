/*
 * Lists the settings of an Azure Monitor Logs Ingestion API output, each paired with a Def that
 * gives its kind and limits. getById maps a numeric id to a constant through the shared
 * ILogServerPropertyDef.byId helper.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of an Azure Monitor Logs Ingestion API output; OUT_INTERVAL is in seconds.
 */
public enum AzureMonitorIngestionProperties implements ILogServerPropertyDef {
    TENANT_ID(Def.string(true, false)),
    APPLICATION_ID(Def.string(true, false)),
    SECRET_KEY(Def.password(true, false)),
    DCE(Def.string(true, true)),
    DCR_ID(Def.string(true, true)),
    DCR_SOURCE_NAME(Def.string(true, true)),
    AD_ENDPOINT(Def.string(false, false)),
    /**
     * Per their Def bounds, the thread count runs from 1 to 64 and the interval from 1 to 3600
     * seconds.
     */
    OUT_THREADS(Def.number(1, 64)),
    OUT_INTERVAL(Def.number(1, 3600));

    private final Def def;

    AzureMonitorIngestionProperties(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static AzureMonitorIngestionProperties getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
