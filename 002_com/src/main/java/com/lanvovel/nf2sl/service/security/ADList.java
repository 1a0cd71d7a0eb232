package com.lanvovel.nf2sl.service.security;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang.math.RandomUtils;

/**
 * Sort AD providers by priority and randomly reorder them by weight.
 */
public class ADList {
    
    /**
     * Kept sorted by ascending priority value, so the lowest value comes first.
     */
    private final LinkedList<ADSrvRecord> records;
    /**
     * Cached weight sum of the leading priority group. Zero means it is recomputed on the next
     * pick.
     */
    private int totalWeight = 0;

    /**
     * Create list based on a single record.
     */
    public ADList(ADSrvRecord rec) {
        records = new LinkedList<>();
        records.add(rec);
    }

    /**
     * Create an unordered list of AD records and arrange them according to
     * a priority. During selection, balance an order of providers within
     * the most probable top priority according to the their weights.
     * 
     * @param records Unordered AD entries, consumed by this object, modified.
     */
    public ADList(LinkedList<ADSrvRecord> records) {
        // The caller's list is used and changed in place, not copied. The sort is stable, so
        // records with equal priority keep their input order.
        this.records = records;
        this.records.sort((r1, r2) -> Integer.compare(r1.getPriority(), r2.getPriority()));
    }

    /**
     * Return next provider URL according to a priority and reorder.
     * 
     * @return Null when no more providers.
     */
    public String nextProviderUrl() {
        if (records.isEmpty()) {
            return null;
        }
        if (records.size() == 1) {
            return records.removeFirst().getUrl();
        }

        final int totalWeight = getTotalWeight();
        // Weighted pick within the leading group. With weights 1 and 3 (total 4), a draw of 0
        // picks the first record and draws 1 to 3 pick the second.
        int randWeight = totalWeight > 0 ? RandomUtils.nextInt(totalWeight) : 0;
        final Iterator<ADSrvRecord> iter = records.iterator();
        while (totalWeight > 0 && iter.hasNext()) {
            final ADSrvRecord r = iter.next();
            randWeight -= r.getWeight();
            if (randWeight < 0) {
                // Keeps the cached sum in step. When the group is used up it reaches 0, so the
                // next priority group is summed on the next call.
                this.totalWeight -= r.getWeight();
                iter.remove();
                return r.getUrl();
            }
        }

        // no weight or invalid weight
        final ADSrvRecord rec = records.removeFirst();
        this.totalWeight -= rec.getWeight();
        return rec.getUrl();
    }

    private int getTotalWeight() {
        if (totalWeight > 0) {
            return totalWeight;
        }
        final Iterator<ADSrvRecord> iter = records.iterator();
        // Only called with at least two records, so next() cannot fail here.
        final ADSrvRecord first = iter.next();
        final int pri = first.getPriority();
        int weight = first.getWeight();
        while (iter.hasNext()) {
            ADSrvRecord r = iter.next();
            if (r.getPriority() != pri) {
                break;
            }
            weight += r.getWeight();
        }
        this.totalWeight = weight;
        return weight;
    }
}
