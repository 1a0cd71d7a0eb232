/*
 * Lists the properties of an OpenSearch output, each wrapping a Def built by Def.string,
 * Def.password or Def.number. getById delegates to ILogServerPropertyDef.byId, and
 * LogServerType.OPEN_SEARCH registers these values.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of an OpenSearch output; OUT_INTERVAL is in seconds, MAX_MSG_SIZE in bytes.
 */
public enum OpenSearchProperty implements ILogServerPropertyDef {
    /**
     * A property's stored id is its ordinal here, so inserting or reordering constants shifts the
     * meaning of properties already stored.
     */
    URL(Def.string(true, true)),
    INDEX(Def.string(true, true)),
    USERNAME(Def.string(false, false)),
    /**
     * Password properties carry their stored form in LogServerProperty.encryptedPassword.
     */
    PASSWORD(Def.password(false, false)),
    TLS_TRUST_CERT(Def.string(false, false)),
    TLS_CLIENT_CERT(Def.string(false, false)),
    TLS_CLIENT_KEY(Def.string(false, false)),
    TLS_CLIENT_KEY_PWD(Def.password(false, false)),
    IDX_TMPL_NAME(Def.string(false, false)),
    IDX_TMPL_FILE(Def.string(false, false)),
    MAX_MSG_SIZE(Def.number(1, Integer.MAX_VALUE)),
    OUT_THREADS(Def.number(1, 64)),
    OUT_INTERVAL(Def.number(1, 3600));

    private final Def def;

    OpenSearchProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static OpenSearchProperty getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
