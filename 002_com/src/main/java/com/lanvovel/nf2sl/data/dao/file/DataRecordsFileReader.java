/*
 * Loads data records from a classpath CSV resource decoded with the protocol charset; failures are
 * logged rather than thrown, so callers get a list, possibly empty, instead of an exception.
 */
package com.lanvovel.nf2sl.data.dao.file;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.CSVUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataRecordsFileReader {
    private static final Log log = LogFactory.getLog(DataRecordsFileReader.class);

    public List<DataRecordDto> readDataRecords(String resource) {
        List<DataRecordDto> records = new ArrayList<>();
        // Try-with-resources closes the stream; the outer catch covers failures in looking it up
        // or closing it.
        try (InputStream input = getClassLoader().getResourceAsStream(resource)){
            if (input == null) {
                log.warn("Resource not found: " + resource);
                // A missing resource yields an empty list, not an error.
                return records;
            }
            try (Reader reader = new InputStreamReader(input, Const.Protocol.CHARSET)) {
                CSVUtils.readDataRecords(reader, records, 0);
                log.debug(resource + ": read " + records.size() + " csv records");
            } catch (Exception e) {
                log.warn(resource + ": csv read failed", e);
            }
        } catch (Exception e) {
            log.warn(resource + ": read failed: " + e);
        }
        return records;
    }

    private ClassLoader getClassLoader() {
        ClassLoader cl;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch(Throwable ex) {
            // Falls back to this class's own loader only when querying the thread's context loader
            // throws.
            cl = getClass().getClassLoader();
        }
        return cl;
    }

}
