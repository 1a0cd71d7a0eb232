/*
 * Role of this node toward NFO Central.
 */
package com.lanvovel.nf2sl.data.dto;

public enum NfoNodeMode {
    STANDALONE,
    PEER,
    CENTRAL
}
