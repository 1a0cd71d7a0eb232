package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of a preview output: it captures, for CAPTURE_TIME, the messages of the output
 * OUTPUT_REF that match the FILTER regular expression, keeping BUFFER_SIZE of them.
 */
public enum PreviewProperty implements ILogServerPropertyDef {
    OUTPUT_REF(new Def(BaseType.OUTPUT_FILTER, true, false, 1, Long.MAX_VALUE)),
    CAPTURE_TIME(new Def(BaseType.DURATION, true, false, 1, 3600)),
    BUFFER_SIZE(Def.number(1, 10000)),
    FILTER(Def.string(false, false));

    private final Def def;

    PreviewProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static PreviewProperty getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
