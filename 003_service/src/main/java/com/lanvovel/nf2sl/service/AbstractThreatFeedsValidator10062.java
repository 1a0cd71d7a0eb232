/*
 * Collapses a data set's records so that each IP address appears once before the set is saved.
 * Records are grouped in a map keyed by the parsed IP of column 0. Each IP's feed and reputation
 * values are gathered into a FeedReputation. Subclasses supply the map, which sets the output
 * order, and the parse and format of the IP. The merged values are then shortened to the
 * template's field lengths and replace the records.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.service.validation.Feed;
import com.lanvovel.nf2sl.service.validation.ThreatFeedsValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Validation of threat feeds that merges records with the same IP address before saving.
 */
abstract class AbstractThreatFeedsValidator10062<K> extends ThreatFeedsValidator {

    private static final int REPUTATION_IDX = 2;

    public int getModuleId() {
        return 10062;
    }

    protected abstract Map<K, FeedReputation> buildReputationMap();
    protected abstract K parseIP(String s);
    protected abstract String formatIP(K ip);

    @Override
    public void beforeSave(final DataSetDto dsOld, final DataSetDto dsNew) {
        super.beforeSave(dsOld, dsNew);

        // With zero or one record there is nothing to merge, so only the parent's checks run.
        if (dsNew.getDataRecords().size() <= 1) {
            return;
        }

        Map<K, FeedReputation> repMap = buildReputationMap();
        for (DataRecordDto r : dsNew.getDataRecords()) {
            String values[] = r.getStringValues();
            K ip = parseIP(values[0]);
            String feed = values[1];
            String reputation = values[REPUTATION_IDX];
            // Records whose IP parses to an equal key (or, in a sorted map, compares as equal)
            // share one entry; later rows only add to it.
            FeedReputation fr = repMap.get(ip);
            if (fr == null) {
                repMap.put(ip, new FeedReputation(feed, reputation));
            } else {
                fr.add(feed);
                fr.addReputation(reputation);
            }
        }

        // concatenate values
        int maxFeedLength = ((TemplateField) dsNew.getTemplate().getFields().get(1)).getLength();
        // Templates 1 and 2 bound the feed and reputation columns; abbreviate cuts longer text to
        // exactly that width, ending in "...".
        int maxReputationLength = ((TemplateField) dsNew.getTemplate().getFields().get(REPUTATION_IDX)).getLength();

        List<DataRecordDto> records = new ArrayList<>(repMap.size());
        repMap.forEach((ip, fr) -> records.add(new DataRecordDto(new String[]{
                formatIP(ip),
                StringUtils.abbreviate(fr.getFeeds(), maxFeedLength),
                StringUtils.abbreviate(fr.getReputation(), maxReputationLength)})));

        // The result holds one record per distinct IP, in the map's iteration order.
        dsNew.setDataRecords(records);
    }

    protected static class FeedReputation extends Feed {

        private final String reputation;
        /**
         * Stays null while one reputation has been seen, so getReputation returns it unchanged.
         */
        private Set<String> reputationSet;

        public FeedReputation(String feed, String reputation) {
            super(feed);
            this.reputation = reputation;
        }

        public void addReputation(String reputation) {
            if (reputationSet == null) {
                reputationSet = new TreeSet<>();
                // The first reputation is stored only in the field, so it is seeded here before
                // the new one is added.
                addAll(reputationSet, this.reputation);
            }
            addAll(reputationSet, reputation);
        }

        public String getReputation() {
            if (reputationSet == null) {
                return reputation;
            }
            return concat(reputationSet);
        }
    }
}
