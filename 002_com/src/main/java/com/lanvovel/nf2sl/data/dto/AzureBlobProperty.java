package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of an Azure Blob Storage output. Intervals are in seconds, MAX_BLOB_SIZE in MB; GZIP
 * and SINGLE_BLOCK are 0 or 1.
 */
public enum AzureBlobProperty implements ILogServerPropertyDef {
    STORAGE_ACCOUNT_NAME(Def.string(true, true)),
    KEY(Def.password(true, false)),
    CONTAINER_NAME(Def.string(true, true)),
    BLOB_NAME(Def.string(false, true)),
    BLOB_TYPE(Def.number(0, 2)),
    BLOCK_PUT_INTERVAL(Def.number(1, 3600)),
    MAX_BLOB_SIZE(Def.number(1, 4096)),
    GZIP(Def.number(0, 1)),
    SINGLE_BLOCK(Def.number(0, 1)),
    OUT_THREADS(Def.number(1, 64)),
    OUT_INTERVAL(Def.number(1, 3600));

    private final Def def;

    AzureBlobProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static AzureBlobProperty getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
