/*
 * Checks that the two threat-feed validators of module 10062 merge the records of one address when
 * validate and then beforeSave run on the same data set. Each case gives the validator, its
 * watch-list id, rows separated by semicolons, and the lower and higher addresses expected after
 * the merge.
 */
package com.lanvovel.nf2sl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The threat feed lists of module 10062 merge the records of one address before saving: one record
 * per address, ordered by address, feeds and reputations joined and cut to the template's field
 * lengths.
 */
class Validators003Test {

    static Stream<Arguments> validators() {
        return Stream.of(
                arguments(new ThreatFeedsValidator10062(), 17, "200.0.0.1,x,1;10.0.0.2,beta,3;10.0.0.2,alpha,1",
                        "10.0.0.2", "200.0.0.1"),
                arguments(new ThreatFeedsIPv6Validator10062(), 29, "8000::1,x,1;2001:db8::2,beta,3;2001:DB8:0::2,alpha,1",
                        "2001:db8::2", "8000::1"));
    }

    @ParameterizedTest
    @MethodSource("validators")
    void mergesRecordsOfOneAddress(IWatchListValidator v, int wlId, String rows, String low, String high) {
        assertEquals(10062, v.getModuleId());
        assertEquals(wlId, v.getWatchListId());
        assertTrue(v.supportBeforeSave());
        // The -1 split limit keeps trailing empty cells, so every row keeps all its columns.
        DataSetDto ds = new DataSetDto(Stream.of(rows.split(";")).map(r -> new DataRecordDto(r.split(",", -1)))
                .collect(Collectors.toList()));
        TemplateDto tmpl = new TemplateDto();
        // Field lengths 0, 8 and 8: the joined feeds 'alpha,beta' (ten characters) come out as
        // 'alpha...' (eight), while the reputations '1,3' fit uncut.
        tmpl.setFields(List.of(new TemplateField(null, 0), new TemplateField(null, 8), new TemplateField(null, 8)));
        ds.setTemplate(new WatchListTemplate(tmpl));
        v.validate(ds);
        v.beforeSave(null, ds);
        // Two records remain, lower address first, the merged one carrying feeds sorted
        // alphabetically and reputations 1,3.
        assertEquals(List.of(List.of(low, "alpha...", "1,3"), List.of(high, "x", "1")),
                ds.getDataRecords().stream().map(r -> List.of(r.getStringValues())).collect(Collectors.toList()));
    }
}
