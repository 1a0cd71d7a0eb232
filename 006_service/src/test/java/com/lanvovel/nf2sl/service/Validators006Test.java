/*
 * Checks the four validators of module 10014: services and subnets, each for IPv4 and IPv6, on
 * watch lists 1 to 4. Every case confirms the module and watch-list ids, then calls validate on
 * fresh data sets, which must accept the good rows and throw WatchListException for the bad ones.
 */
package com.lanvovel.nf2sl.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The watch list validators of module 10014.
 */
class Validators006Test {

    private static DataSetDto ds(String rows) {
        // Rows are split on semicolons and cells on commas; the -1 limit keeps empty trailing
        // cells.
        return new DataSetDto(Stream.of(rows.split(";")).map(r -> new DataRecordDto(r.split(",", -1))).collect(Collectors.toList()));
    }

    static Stream<Arguments> validators() {
        return Stream.of(
                arguments(new IPv4ServicesValidator(), 1, "10.0.0.1,80,6,web;10.0.0.1,80,17,dns", "10.0.0.1,80,6,web;10.0.0.1,80,6,www"),
                arguments(new IPv6ServicesValidator(), 2, "2001:db8::1,80,6,web;2001:db8::1,80,17,dns", "2001:db8::1,80,6,web;2001:db8::1,80,6,www"),
                arguments(new IPv4SubnetsValidator(), 3, "10.0.0.0,8;11.0.0.0,255.0.0.0", "10.0.0.0,8;10.1.0.0,255.0.0.0"),
                arguments(new IPv6SubnetsValidator(), 4, "2001:db8::,32;2001:db9::,32", "2001:db8::,32;2001:db8:1::,32"));
    }

    @ParameterizedTest
    @MethodSource("validators")
    void rejectsBadDataSet(IWatchListValidator v, int wlId, String good, String bad) {
        assertEquals(10014, v.getModuleId());
        assertEquals(wlId, v.getWatchListId());
        // Each call gets a new data set from ds, so the good and bad checks share no records.
        assertDoesNotThrow(() -> v.validate(ds(good)));
        assertThrows(WatchListException.class, () -> v.validate(ds(bad)));
    }
}
