/*
 * Hibernate UserType base that stores a value of type E as text in a VARCHAR column. Subclasses
 * define the mapping both ways: getStringValue for writing and getObject for reading. SQL NULL and
 * Java null map to each other without calling either subclass method. Values count as immutable,
 * so deepCopy, assemble and replace hand back the same instance.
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
 * Maps an enum to a VARCHAR column holding the string given by getStringValue.
 */
public abstract class AbstractEnumUserType<E> implements UserType {

    /**
     * Receives only non-null column text. It must undo getStringValue so a written value reads
     * back as the same object.
     */
    protected abstract E getObject(String name);

    protected abstract String getStringValue(E value);

    public int[] sqlTypes() {
        return new int[]{Types.VARCHAR};
    }

    public boolean equals(Object x, Object y) {
        // Identity comparison assumes each value of E is one shared instance, as enum constants
        // are. Two equal but distinct objects would compare as different here.
        return x == y;
    }

    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        String name = rs.getString(names[0]);
        return name == null ? null : getObject(name);
    }

    @SuppressWarnings("unchecked")
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, getStringValue((E) value));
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
