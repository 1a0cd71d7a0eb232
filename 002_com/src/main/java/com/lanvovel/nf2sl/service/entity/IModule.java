package com.lanvovel.nf2sl.service.entity;

/**
 * A module known to the flow engine by its native module id.
 */
public interface IModule {

    int getModuleId();
}
