package com.lanvovel.nf2sl.service.entity;

/**
 * A watch-list record operation; stored by ordinal, so the order is fixed.
 */
public enum WLOperation {
    SET,
    UNSET
}
