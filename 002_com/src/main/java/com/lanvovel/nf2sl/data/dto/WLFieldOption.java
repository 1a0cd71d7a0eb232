/*
 * Column name for a watch list template field. Two options are equal when their names match, and
 * toString returns the bare name.
 */
package com.lanvovel.nf2sl.data.dto;

import java.util.Objects;

/**
 * Column name shown for one field of a watch list template.
 */
public class WLFieldOption {

    private String name;

    public WLFieldOption() {
    }

    public WLFieldOption(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Null names compare equal, and a subclass instance can equal a plain one.
        return o instanceof WLFieldOption && Objects.equals(name, ((WLFieldOption) o).name);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode yields 0 for a null name, which matches how equals treats null.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
