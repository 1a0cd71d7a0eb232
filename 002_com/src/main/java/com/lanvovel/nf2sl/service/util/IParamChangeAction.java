package com.lanvovel.nf2sl.service.util;

/**
 * Receives each parameter whose value an update changes.
 */
public interface IParamChangeAction {

    void onChange(String name, Object oldValue, Object newValue);
}
