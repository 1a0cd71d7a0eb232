/*
 * Converts between CSV text and DataRecordDto rows using one shared CSVFormat: the default format,
 * with '#' marking comment lines and spaces around values trimmed. Reading packs each CSV record's
 * fields into a single byte array of ASCII-encoded values, each followed by a zero byte. It then
 * numbers and tags the rows and inspects the last records for an error marker. Writing prints each
 * record's string values as one CSV row.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.service.exception.CSVReadException;
import com.lanvovel.nf2sl.service.exception.EncodingException;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class CSVUtils {
    
    /**
     * Marker that wraps an error message in a row, as in "{{error}}disk full{{error}}"; its bytes
     * in the protocol charset are compared byte by byte with the record bytes.
     */
    private static final byte[] ERROR_TAG = "{{error}}".getBytes(Const.Protocol.CHARSET);
    public static final CSVFormat CSV_FORMAT = CSVFormat.DEFAULT.withCommentMarker('#').withIgnoreSurroundingSpaces();

    /**
     * @param record
     * @return data record built from the provided CSV record
     * @throws EncodingException if an attempt is made to encode a character that cannot be represented
     * in the platform encoding
     */
    public static DataRecordDto toDataRecord(CSVRecord record) throws EncodingException {
        int size = record.size();
        // Starting at the field count reserves one terminator byte per field, and sizing counts
        // one byte per character; for the fields "ab" and "", the buffer is 2 + 2 = 4 bytes: a, b,
        // 0, 0.
        int totalLength = size;

        for (int i = 0; i < size; i++) {
            totalLength += record.get(i).length();
        }

        byte[] values = new byte[totalLength];
        int offset = 0;

        for (int i = 0; i < size; i++) {
            String v = record.get(i);

            // An empty field contributes only its terminator byte.
            if (!v.isEmpty()) {
                byte[] vArr = ASCIIUtils.encode(v);

                System.arraycopy(vArr, 0, values, offset, vArr.length);
                offset += vArr.length;
            }
            values[offset++] = (byte) 0;
        }

        return new DataRecordDto(size, values);
    }

    public static void readDataRecords(final Reader reader, final List<DataRecordDto> records, final int slotId)
            throws WatchListException, CSVReadException {
        try (CSVParser csvParser = new CSVParser(reader, CSV_FORMAT)) {

            for(CSVRecord record : csvParser) {
                DataRecordDto rec = CSVUtils.toDataRecord(record);
                // The parser's record number is 1-based and becomes the row id, which later
                // appears in decryption error messages.
                rec.setId((int) record.getRecordNumber());
                rec.setSlotId(slotId);
                records.add(rec);
            }

            // Check for error record: check last 3 records only
            for (int j = Math.max(0, records.size() - 3); j < records.size(); j++) {
                checkError(records.get(j));
            }
        }
        catch (IOException e) {
            throw new WatchListException("DataRecords read failed: " + e.getMessage(), e);
        }
    }

    private static void checkError(DataRecordDto rec) {
        // At 9 bytes per tag, the check requires more than 18 bytes. The smallest match, a single
        // field holding both tags, is 19 bytes with its terminator, so an empty message is still
        // detected.
        if (rec.getValues().length > (ERROR_TAG.length * 2)) { // smallest: "{{error}}{{error}}"
            // For that 19-byte record, endPos = 19 - 9 - 1 = 9, the first byte of the trailing
            // tag.
            int endPos = rec.getValues().length - ERROR_TAG.length - 1; // last byte is the field terminator
            for (int i = 0; i < ERROR_TAG.length; i++) {
                if ((rec.getValues()[i] != ERROR_TAG[i]) || (rec.getValues()[endPos + i] != ERROR_TAG[i])) {
                    return;
                }
            }
            // Error record detected.
            String value;

            if (rec.getSize() == 1) { // single field
                value = rec.getValue(0);
                // A single-field error row yields the text between the two tags as the exception
                // message.
                throw new CSVReadException(value.substring(ERROR_TAG.length, value.length() - ERROR_TAG.length));
            }
            // Several fields
            value = rec.toString();
            throw new CSVReadException(
                    value.substring(ERROR_TAG.length + 1, value.length() - ERROR_TAG.length - 1)
            );
        }
    }

    /**
     * Drops the header rows, whose first value starts with TemplateUtils.HEADER_PREFIX; comment
     * rows stay. A list without headers is left untouched, so it may be unmodifiable.
     */
    public static void removeHeaders(DataSetDto ds) {
        // Rows with no fields never count as headers.
        Predicate<DataRecordDto> header = rec -> rec.getSize() > 0 && rec.getValue(0).startsWith(TemplateUtils.HEADER_PREFIX);
        if (ds.getDataRecords().stream().anyMatch(header)) {
            ds.getDataRecords().removeIf(header);
        }
    }

    public static void writeDataRecords(final List<DataRecordDto> records, final Writer writer) {
        // Closing the printer at the end of the try also closes the given writer.
        try (CSVPrinter csvWriter = new CSVPrinter(writer, CSV_FORMAT)) {
            for (DataRecordDto r : records) {
                String[] values = r.getStringValues();
                for (String v : values) {
                    csvWriter.print(v);
                }
                csvWriter.println();
            }
        }
        catch (IOException e) {
            // The IOException is wrapped in WatchListException, which is unchecked because this
            // method declares nothing.
            throw new WatchListException("DataRecords write failed: " + e.getMessage(), e);
        }
    }
}
