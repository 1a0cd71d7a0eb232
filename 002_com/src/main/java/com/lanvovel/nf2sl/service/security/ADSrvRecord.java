/*
 * Immutable holder pairing a priority and a weight with a URL string; the constructor sets all
 * three, and the getters only read them back.
 */
package com.lanvovel.nf2sl.service.security;

public class ADSrvRecord {
    private final int priority;
    private final int weight;
    private final String url;

    public ADSrvRecord(int priority, int weight, String url) {
        this.priority = priority;
        this.weight = weight;
        this.url = url;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public String getUrl() {
        return url;
    }
}
