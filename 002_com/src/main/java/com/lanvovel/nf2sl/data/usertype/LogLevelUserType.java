/*
 * Persists LogLevel constants by name and resolves them with valueOf; any stored string that names
 * no constant comes back as null rather than raising an error.
 */
package com.lanvovel.nf2sl.data.usertype;

import com.lanvovel.nf2sl.data.dto.LogLevel;

public class LogLevelUserType extends AbstractEnumUserType {
    public Class returnedClass() {
        return LogLevel.class;
    }

    @Override
    protected Object getObject(String name) {
        try {
            return LogLevel.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected String getStringValue(Object value) {
        return value.toString();
    }
}
