package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of an Azure Monitor Logs output.
 */
public enum AzureMonitorLogsProperty implements ILogServerPropertyDef {
    ;

    private final Def def;

    AzureMonitorLogsProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }
}
