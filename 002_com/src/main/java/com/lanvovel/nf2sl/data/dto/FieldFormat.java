package com.lanvovel.nf2sl.data.dto;

/**
 * Value format of a field-format field; the id is what goes to the flow engine.
 */
public enum FieldFormat {
    FMT_UNKNOWN(0);

    private final int id;

    FieldFormat(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
