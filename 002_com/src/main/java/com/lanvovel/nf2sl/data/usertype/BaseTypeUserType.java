/*
 * Converts BaseType constants to their names for storage and back through valueOf, returning null
 * when a stored name matches no constant instead of failing the read.
 */
package com.lanvovel.nf2sl.data.usertype;

import com.lanvovel.nf2sl.data.dto.BaseType;

public class BaseTypeUserType extends AbstractEnumUserType {
    public Class returnedClass() {
        return BaseType.class;
    }

    @Override
    protected Object getObject(String name) {
        try {
            return BaseType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected String getStringValue(Object value) {
        return value.toString();
    }
}
