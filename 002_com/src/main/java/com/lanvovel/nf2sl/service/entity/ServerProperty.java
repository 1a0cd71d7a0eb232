/*
 * Represents one line of the flow engine's static configuration file as a Map.Entry. The key and
 * the comment flag are fixed at construction; only the value can change. toString turns it back
 * into line text.
 */
package com.lanvovel.nf2sl.service.entity;

import java.util.Map;
import java.util.Objects;

/**
 * One line of the flow engine's static configuration file: a key, an optional value, and whether
 * the line is commented out.
 */
public class ServerProperty implements Map.Entry<String, String> {

    private final String key;
    private String value;
    private final boolean comment;

    public ServerProperty(String key) {
        this(key, null);
    }

    public ServerProperty(String key, String value) {
        this(key, value, false);
    }

    public ServerProperty(String key, String value, boolean comment) {
        this.key = key;
        this.value = value;
        this.comment = comment;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    /**
     * Returns the previous value, as Map.Entry requires. The hash changes with the value, so do
     * not call this while the object sits in a hash-based set or is a map key.
     */
    @Override
    public String setValue(String value) {
        String old = this.value;
        this.value = value;
        return old;
    }

    public boolean isComment() {
        return comment;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerProperty)) {
            return false;
        }
        ServerProperty p = (ServerProperty) o;
        // The comment flag takes part in equality, so a commented-out line and an active line with
        // the same key and value are not equal.
        return comment == p.comment && Objects.equals(key, p.key) && Objects.equals(value, p.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, comment);
    }

    @Override
    public String toString() {
        // For example, key "port", value "9995" and comment true give "#port 9995". With a null
        // value, only the key is written, such as "port".
        return (comment ? "#" : "") + key + (value != null ? " " + value : "");
    }
}
