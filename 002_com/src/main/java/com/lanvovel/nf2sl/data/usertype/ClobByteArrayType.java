/*
 * Stores a byte array in a CLOB column through Spring's LOB handler, reading the column back as
 * ASCII bytes and writing the array as an ASCII stream of its exact length.
 */
package com.lanvovel.nf2sl.data.usertype;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.orm.hibernate3.support.AbstractLobType;

public class ClobByteArrayType extends AbstractLobType {

    public int[] sqlTypes() {
        return new int[]{Types.CLOB};
    }

    public Class returnedClass() {
        return byte[].class;
    }

    protected Object nullSafeGetInternal(ResultSet rs, String[] names, Object owner, LobHandler lobHandler) throws SQLException {
        InputStream input = lobHandler.getClobAsAsciiStream(rs, names[0]);
        // A NULL column yields an empty array rather than null, so callers never see a null byte
        // array from a read.
        if (input == null) {
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
        try {
            return IOUtils.toByteArray(input);
        } catch (IOException e) {
            // Read failures are rethrown as SQLException with the cause kept, and the finally
            // block closes the stream on both the success and failure paths.
            throw new SQLException("Clob read failed", e);
        } finally {
            IOUtils.closeQuietly(input);
        }

    }

    protected void nullSafeSetInternal(PreparedStatement ps, int index, Object value, LobCreator lobCreator) throws SQLException {
        if (value == null) {
            ps.setString(index, null);
        } else {
            final byte[] ba = (byte[]) value;
            lobCreator.setClobAsAsciiStream(ps, index, new ByteArrayInputStream(ba), ba.length);
        }
    }
}
