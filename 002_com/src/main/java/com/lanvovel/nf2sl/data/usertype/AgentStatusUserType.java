/*
 * Maps AgentStatus values to and from their constant names for the enum persistence base class; a
 * stored name that matches no constant reads back as null instead of throwing.
 */
package com.lanvovel.nf2sl.data.usertype;

import com.lanvovel.nf2sl.data.dto.AgentStatus;

public class AgentStatusUserType extends AbstractEnumUserType {
    public Class returnedClass() {
        return AgentStatus.class;
    }

    @Override
    protected Object getObject(String name) {
        try {
            return AgentStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected String getStringValue(Object value) {
        return value.toString();
    }
}
