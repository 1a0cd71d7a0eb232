package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of an Azure Monitor Logs (data collector) output; OUT_INTERVAL is in seconds.
 */
public enum AzureMonitorLogsProperty implements ILogServerPropertyDef {
    WORKSPACE_ID(Def.string(true, true)),
    SHARED_KEY(Def.password(true, false)),
    LOG_TYPE(Def.string(true, true)),
    OUT_THREADS(Def.number(1, 64)),
    OUT_INTERVAL(Def.number(1, 3600));

    private final Def def;

    AzureMonitorLogsProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static AzureMonitorLogsProperty getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
