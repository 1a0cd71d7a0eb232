package com.lanvovel.nf2sl.service.validation;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The threat feed names of one address. A feed value may already list several names separated
 * by ','; merged names are sorted, without duplicates.
 */
public class Feed {

    private static final String SEPARATOR = ",";

    private final String feed;
    private Set<String> feedSet;

    public Feed(String feed) {
        this.feed = feed;
    }

    /**
     * The set is created on the second feed and seeded with the first, so that one is kept.
     */
    public void add(String feed) {
        if (feedSet == null) {
            feedSet = new TreeSet<>();
            addAll(feedSet, this.feed);
        }
        addAll(feedSet, feed);
    }

    /**
     * @return the single feed unchanged, or the merged names joined by ','
     */
    public String getFeeds() {
        return feedSet == null ? feed : concat(feedSet);
    }

    protected static void addAll(Set<String> set, String values) {
        for (String v : StringUtils.split(StringUtils.defaultString(values), SEPARATOR)) {
            if (StringUtils.isNotBlank(v)) {
                set.add(v.trim());
            }
        }
    }

    protected static String concat(Set<String> set) {
        return String.join(SEPARATOR, set);
    }
}
