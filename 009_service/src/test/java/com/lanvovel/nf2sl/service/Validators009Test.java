/*
 * Checks the IPv4 reputation and IPv4 blocks validators of module 10967 on watch lists 1 and 2.
 * Each must report those ids, accept the good rows and throw WatchListException for the bad ones.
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
 * The watch list validators of module 10967.
 */
class Validators009Test {

    private static DataSetDto ds(String rows) {
        // Rows are split on semicolons and cells on commas; the -1 limit keeps empty trailing
        // cells.
        return new DataSetDto(Stream.of(rows.split(";")).map(r -> new DataRecordDto(r.split(",", -1))).collect(Collectors.toList()));
    }

    static Stream<Arguments> validators() {
        return Stream.of(
                arguments(new IPv4ReputationValidator(), 1, "10.0.0.1,a;10.0.0.2,a", "10.0.0.1,a;@@@10.0.0.1,b"),
                arguments(new IPv4BlocksValidator(), 2, "16777216,16777471;16777472,16778239", "16777216,16777471;16777471,16778239"));
    }

    @ParameterizedTest
    @MethodSource("validators")
    void rejectsBadDataSet(IWatchListValidator v, int wlId, String good, String bad) {
        assertEquals(10967, v.getModuleId());
        assertEquals(wlId, v.getWatchListId());
        assertDoesNotThrow(() -> v.validate(ds(good)));
        assertThrows(WatchListException.class, () -> v.validate(ds(bad)));
    }
}
