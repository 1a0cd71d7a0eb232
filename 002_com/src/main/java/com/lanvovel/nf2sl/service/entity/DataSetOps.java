package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A data-set record operation sent by an updater: add (SET, the default) or remove the record
 * with the given field values.
 */
@XmlRootElement(name = "dataSetOp")
@XmlType(name = "dataSetOp")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetOps {

    private long id;
    private WLOperation operation;
    private String[] values;

    public long getId() {
        return id;
    }

    public WLOperation getOperation() {
        return operation;
    }

    public String[] getValues() {
        return values;
    }
}
