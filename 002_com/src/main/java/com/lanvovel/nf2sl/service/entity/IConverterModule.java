package com.lanvovel.nf2sl.service.entity;

/**
 * A converter module, as entity or as DTO.
 */
public interface IConverterModule {

    long getId();
}
