package com.lanvovel.nf2sl.data.dto;

/**
 * Properties of a Splunk HTTP Event Collector output (sent to the flow engine). CACERT is a PEM
 * file, relative to the engine's bin folder unless absolute.
 */
public enum SplunkHecProperty implements ILogServerPropertyDef {
    TOKEN(Def.password(true, true)),
    CACERT(Def.string(false, false));

    private final Def def;

    SplunkHecProperty(Def def) {
        this.def = def;
    }

    @Override
    public Def def() {
        return def;
    }
}
