/*
 * Hibernate UserType base that stores an enum as its ordinal in an INTEGER column. Subclasses
 * supply only getByOrdinal, which turns a stored number back into a constant. Values count as
 * immutable, so copying, caching and merging pass the same instance through.
 */
package com.lanvovel.nf2sl.data.usertype;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Maps an enum to an INTEGER column holding its ordinal.
 */
public abstract class AbstractEnumOrdinalUserType implements UserType {

    /**
     * Called only for non-null column values. A stored 2 must map to the constant whose ordinal()
     * is 2, matching what nullSafeSet wrote.
     */
    protected abstract Enum getByOrdinal(int ordinal);

    public int[] sqlTypes() {
        return new int[]{Types.INTEGER};
    }

    public boolean equals(Object x, Object y) {
        // Identity comparison suffices because each enum constant is a single instance.
        return x == y;
    }

    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        int ordinal = rs.getInt(names[0]);
        // getInt returns 0 for SQL NULL, so wasNull must be checked after the read. Without it a
        // null column would come back as the constant with ordinal 0.
        return rs.wasNull() ? null : getByOrdinal(ordinal);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.INTEGER);
        } else {
            // The position of the constant is stored, not its name, so reordering or inserting
            // enum constants changes what existing rows read back as.
            st.setInt(index, ((Enum<?>) value).ordinal());
        }
    }

    public Object deepCopy(Object value) {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
