/*
 * Checks, for each of six watch list validators, that it reports module 10062 and its own watch
 * list id, accepts a well-formed data set and rejects a conflicting one with WatchListException.
 * The validators method gives one argument row per validator: the validator, its expected watch
 * list id, and a good and a bad data set in compact text form. ds turns that text into DTOs before
 * each validate call.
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
 * The watch list validators of module 10062; the App lists check subnets per port/protocol group.
 */
class Validators001Test {

    /**
     * Builds a data set from text in which ";" separates records and "," separates fields. The
     * limit -1 keeps trailing empty fields, so "a,," yields three fields rather than one.
     */
    private static DataSetDto ds(String rows) {
        return new DataSetDto(Stream.of(rows.split(";")).map(r -> new DataRecordDto(r.split(",", -1))).collect(Collectors.toList()));
    }

    static Stream<Arguments> validators() {
        return Stream.of(
                arguments(new IPv4SubnetsValidator(), 7, "10.0.0.0,8;11.0.0.0,255.0.0.0", "10.0.0.0,8;10.1.0.0,255.0.0.0"),
                arguments(new IPv6SubnetsValidator(), 8, "2001:db8::,32;2001:db9::,32", "2001:db8::,32;2001:db8:1::,32"),
                arguments(new GeoCountryIPv4Validator(), 18, "16777216,16777471,AU;16777472,16778239,CN",
                        "16777216,16777471,AU;16777471,16778239,CN"),
                arguments(new GeoCityIPv4Validator(), 19, "16777216,16777471,AU,Sydney;16777472,16778239,CN,Fuzhou",
                        "16777216,16777471,AU,Sydney;16777300,16777400,AU,Perth"),
                arguments(new AppIPv4Validator(), 20, "10.0.0.0,8,80,6;10.0.0.0,8,80,17;10.0.0.0,8,443,6",
                        "10.0.0.0,8,80,6;10.1.0.0,8,443,17;10.2.0.0,8,80,6"),
                arguments(new AppIPv6Validator(), 30, "2001:db8::,32,80,6;2001:db8::,32,80,17;2001:db8::,32,443,6",
                        "2001:db8::,32,80,6;2001:db9::,32,443,17;2001:db8:1::,32,80,6"));
    }

    @ParameterizedTest
    @MethodSource("validators")
    void rejectsBadDataSet(IWatchListValidator v, int wlId, String good, String bad) {
        // The module id is the same for every row, so only the watch list id tells the validators
        // apart.
        assertEquals(10062, v.getModuleId());
        assertEquals(wlId, v.getWatchListId());
        // The good set must pass first, so a validator that rejected every data set would still
        // fail the test.
        assertDoesNotThrow(() -> v.validate(ds(good)));
        assertThrows(WatchListException.class, () -> v.validate(ds(bad)));
    }
}
