package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of a Kafka output. PROPERTIES is the Kafka client properties file; OUT_INTERVAL is in
 * seconds.
 */
public enum KafkaProperty implements ILogServerPropertyDef {
    PROPERTIES(Def.string(true, true)),
    TOPIC_ID(Def.string(true, true)),
    RECORD_KEY(Def.string(false, false)),
    OUT_THREADS(Def.number(1, 64)),
    OUT_INTERVAL(Def.number(1, 3600));

    private final Def def;

    KafkaProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }

    public static KafkaProperty getById(int id) {
        return ILogServerPropertyDef.byId(values(), id);
    }
}
