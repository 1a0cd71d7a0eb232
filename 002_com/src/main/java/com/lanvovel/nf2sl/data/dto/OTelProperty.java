package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of an OpenTelemetry output. PROTOCOL 0 is gRPC, 1 HTTP; SIGNAL 0 is metrics, 1 logs;
 * COMPRESSION is 0 or 1; TIMEOUT and OUT_INTERVAL are in seconds.
 */
public enum OTelProperty implements ILogServerPropertyDef {
    URL(Def.string(true, true)),
    PROTOCOL(Def.number(0, 1)),
    SIGNAL(Def.number(0, 1)),
    COMPRESSION(Def.number(0, 1)),
    SCOPE(Def.string(false, false)),
    AUTH_SCHEME(Def.number(0, 2)),
    AUTH_HEADER(Def.string(false, false)),
    USER_NAME(Def.string(false, false)),
    TOKEN(Def.password(false, false)),
    TIMEOUT(Def.number(1, 3600)),
    BATCH_SIZE(Def.number(1, 100000)),
    TLS_TRUST_CERT(Def.string(false, false)),
    TLS_CLIENT_CERT(Def.string(false, false)),
    TLS_CLIENT_KEY(Def.string(false, false)),
    TLS_CLIENT_KEY_PWD(Def.password(false, false)),
    OUT_THREADS(Def.number(1, 64)),
    OUT_INTERVAL(Def.number(1, 3600));

    private final Def def;

    OTelProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static OTelProperty getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
