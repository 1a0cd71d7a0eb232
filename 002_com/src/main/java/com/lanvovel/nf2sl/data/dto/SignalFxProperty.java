package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of a Splunk Observability (SignalFx) output; OUT_INTERVAL and SO_TIMEOUT are in
 * seconds, MAX_MSG_SIZE in bytes.
 */
public enum SignalFxProperty implements ILogServerPropertyDef {
    REALM(Def.string(true, true)),
    TOKEN(Def.password(true, true)),
    SOURCE(Def.string(false, false)),
    MAX_MSG_SIZE(Def.number(1, Integer.MAX_VALUE)),
    SO_TIMEOUT(Def.number(1, 3600)),
    OUT_THREADS(Def.number(1, 64)),
    OUT_INTERVAL(Def.number(1, 3600));

    private final Def def;

    SignalFxProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static SignalFxProperty getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
