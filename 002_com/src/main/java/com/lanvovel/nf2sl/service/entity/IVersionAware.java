package com.lanvovel.nf2sl.service.entity;

/**
 * Something whose version is read from its definition.
 */
public interface IVersionAware {

    void setVersion(String version);
}
