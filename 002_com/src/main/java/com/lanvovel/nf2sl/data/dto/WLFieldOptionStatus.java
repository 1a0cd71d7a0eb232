package com.lanvovel.nf2sl.data.dto;

/**
 * Status of a watch list field option, stored by ordinal (see WLFieldOptionStatusUserType).
 */
public enum WLFieldOptionStatus {
}
