package com.lanvovel.nf2sl.service.entity;

/**
 * Marks what can own watch lists and custom parameters: services, rule modules and converter
 * modules.
 */
public interface IService {

    String getName();
}
