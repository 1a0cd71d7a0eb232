package com.lanvovel.nf2sl.data.dto;

import java.util.function.IntFunction;

/**
 * Definition of one output property. The implementations are enums whose ordinal is the property
 * id, so values()[id] is the definition of property id.
 */
public interface ILogServerPropertyDef {

    /**
     * Type, presence and range of a property. A key property is part of the output's identity in
     * duplicate checks; min and max bound NUMBER, DURATION (seconds) and OUTPUT_FILTER values.
     */
    record Def(BaseType type, boolean required, boolean key, long min, long max) {

        public static Def string(boolean required, boolean key) {
            return new Def(BaseType.STRING, required, key, 0, 0);
        }

        public static Def password(boolean required, boolean key) {
            return new Def(BaseType.PASSWORD, required, key, 0, 0);
        }

        public static Def number(long min, long max) {
            return new Def(BaseType.NUMBER, false, false, min, max);
        }
    }

    Def def();

    default int getId() {
        return ((Enum<?>) this).ordinal();
    }

    default BaseType getType() {
        return def().type();
    }

    default boolean isRequired() {
        return def().required();
    }

    default boolean isKey() {
        return def().key();
    }

    default long getMin() {
        return def().min();
    }

    default long getMax() {
        return def().max();
    }

    /**
     * Lookup of the definition of a property id among defs (a values() array); null for an
     * unknown id.
     */
    static <T extends ILogServerPropertyDef> T byId(T[] defs, int id) {
        return id >= 0 && id < defs.length ? defs[id] : null;
    }

    static IntFunction<ILogServerPropertyDef> getter(ILogServerPropertyDef[] defs) {
        return id -> byId(defs, id);
    }
}
