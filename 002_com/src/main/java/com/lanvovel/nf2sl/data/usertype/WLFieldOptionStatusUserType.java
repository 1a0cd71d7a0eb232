/*
 * Persists WLFieldOptionStatus by ordinal, indexing values() directly, so a stored ordinal outside
 * the constant range throws ArrayIndexOutOfBoundsException.
 */
package com.lanvovel.nf2sl.data.usertype;

import com.lanvovel.nf2sl.data.dto.WLFieldOptionStatus;

public class WLFieldOptionStatusUserType extends AbstractEnumOrdinalUserType {
    @Override
    protected Enum getByOrdinal(int ordinal) {
        return WLFieldOptionStatus.values()[ordinal];
    }

    public Class returnedClass() {
        return WLFieldOptionStatus.class;
    }
}
