package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of a disk file output (sent to the flow engine).
 */
public enum DiskOutputProperty implements ILogServerPropertyDef {
    FOLDER(Def.string(true, true)),
    FILE_NAME(Def.string(true, true));

    private final Def def;

    DiskOutputProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }
}
