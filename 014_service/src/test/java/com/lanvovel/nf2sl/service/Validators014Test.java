package com.lanvovel.nf2sl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The threat feed list of module 10051 merges the records of one address before saving: one record
 * per address, ordered by address, feeds joined and cut to the template's field length.
 */
class Validators014Test {

    @Test
    void mergesRecordsOfOneAddress() {
        IWatchListValidator v = new ThreatFeedsValidator10051();
        assertEquals(10051, v.getModuleId());
        assertEquals(1, v.getWatchListId());
        assertTrue(v.supportBeforeSave());
        DataSetDto ds = new DataSetDto(Stream.of("200.0.0.1,x", "10.0.0.2,beta", "10.0.0.2,alpha")
                .map(r -> new DataRecordDto(r.split(","))).collect(Collectors.toList()));
        TemplateDto tmpl = new TemplateDto();
        tmpl.setFields(List.of(new TemplateField(null, 0), new TemplateField(null, 8)));
        ds.setTemplate(new WatchListTemplate(tmpl));
        v.validate(ds);
        v.beforeSave(null, ds);
        assertEquals(List.of(List.of("10.0.0.2", "alpha..."), List.of("200.0.0.1", "x")),
                ds.getDataRecords().stream().map(r -> List.of(r.getStringValues())).collect(Collectors.toList()));
    }
}
