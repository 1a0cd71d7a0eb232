package com.lanvovel.nf2sl.data.dto;

/**
 * Custom parameter seen apart from its type.
 */
public interface CustomParameterTypeless {

    int getId();
}
