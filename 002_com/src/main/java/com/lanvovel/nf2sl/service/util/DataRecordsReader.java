package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.io.IOException;
import java.io.Reader;
import java.util.ListIterator;

import org.apache.commons.csv.CSVPrinter;

/**
 * Implements special CSV reader for data records for the specific watch list slot.
 *
 */
public class DataRecordsReader extends Reader {

    /**
     * Preferred buffer length.
     * Once the buffer grows beyond this length, the characters
     * before the current position are trimmed after a read.
     */

    private static final int PREFERRED_BUF_LENGTH = 4096;

    /**
     * The current position of the reader in the character buffer
     */

    private int pos = 0;

    /**
     * The source will be written to this character array
     * and then read from in this array.
     */

    private final CharArrayWriter buf = new CharArrayWriter();

    /**
     * The CSV printer for writing the data records
     */

    private final CSVPrinter csvWriter;

    /**
     * An iterator which iterates over the list
     * of the data records; reading stops at the first
     * record that does not match this slot.
     */

    private final ListIterator<DataRecordDto> recordIter;

    /**
     * The next data record, if available.
     */

    private DataRecordDto nextRecord = null;

    /**
     * ID of the slot
     */

    private final int slotId;

    /**
     * Creates a reader for the records of the given slot.
     *
     * @param recordIter The iterator for records list
     * @param slotId The ID of the slot
     */

    public DataRecordsReader(final ListIterator<DataRecordDto> recordIter,
                             final int slotId) {

        this.recordIter = recordIter;
        this.slotId = slotId;

        try {
            csvWriter = new CSVPrinter(buf, CSVUtils.CSV_FORMAT);
        } catch (IOException ioe) {
            throw new WatchListException(ioe.getMessage(), ioe);
        }
    }

    @Override
    public int read() throws IOException {

        if(pos < buf.length()) {
            return buf.charAt(pos++);
        }

        if(hasNextRecord()) {
            // The buffer is fully consumed here, so it is cleared before one record is rendered.
            pos = 0;
            buf.reset();
            readNextDataRecord();
            return read();
        }

        return -1;
    }

    @Override
    public int read(char[] cBuf, int off, int len) throws IOException {

        // The last check catches int overflow of off + len.
        if ((off < 0) || (off > cBuf.length) || (len < 0) ||
                ((off + len) > cBuf.length) || ((off + len) < 0)) {

            throw new IndexOutOfBoundsException();
        }

        if(len == 0) {

            return 0;
        }

        if(!ready()) {
            return -1;
        }

        // Renders whole records until len characters are available past pos or the slot's records
        // run out, so the buffer may end up holding more than len.
        while(pos+len > buf.length() && hasNextRecord()) {
            readNextDataRecord();
        }

        if(pos+len > buf.length()) {
            len = buf.length() - pos;
        }

        if (len <= 0) {
            return 0;
        } else {
            System.arraycopy(buf.getBuffer(), pos, cBuf, off, len);
            pos += len;

            // Example: if the buffer holds 5000 characters after a read, the characters before pos
            // are dropped and pos restarts at 0.
            if (buf.length() > PREFERRED_BUF_LENGTH) {
                buf.delete(0, pos);
                pos = 0;
            }
            return len;
        }
    }

    /**
     * Returns true if there are records matching
     * the slotId for this reader.
     *
     * @return TRUE if there are more records
     * for this particular slot.
     */

    private boolean hasNextRecord() {

        if(nextRecord != null) {
            return true;
        }

        if(recordIter.hasNext()) {
            // A matching record stays in nextRecord until rendered, so repeated calls return true
            // without advancing the iterator.
            nextRecord = recordIter.next();

            if(nextRecord.getSlotId() == slotId) {
                return true;
            } else {
                // Steps back so the first record of another slot stays in the iterator for whoever
                // reads next; this reader stops there, so a slot's records must be contiguous in
                // the list.
                recordIter.previous();
            }
        }

        nextRecord = null;

        return false;
    }

    /**
     * Read the next data record
     * and render it to the string buffer.
     */

    private void readNextDataRecord() {

        try {
            String[] values = nextRecord.getStringValues();

            for(String v : values) {
                csvWriter.print(v);
            }

            csvWriter.println();

            // Clearing this lets hasNextRecord fetch the next record; otherwise the same record
            // would be rendered again.
            nextRecord = null;

        } catch (IOException ioe) {
            throw new WatchListException(ioe.getMessage(), ioe);
        }
    }

    @Override
    public void close() throws IOException {
        csvWriter.close();
    }

    @Override
    public boolean ready() throws IOException {
        // This may advance the record iterator by one.
        return hasNextRecord() || pos < buf.length();
    }
}
