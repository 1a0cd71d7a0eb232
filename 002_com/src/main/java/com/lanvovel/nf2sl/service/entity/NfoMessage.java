package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A message the flow engine sent to a preview output, as received.
 */
@XmlRootElement(name = "nfoMessage")
@XmlType(name = "nfoMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class NfoMessage {

    private String message;

    private NfoMessage() {
    }

    public NfoMessage(String message) {
        this.message = message;
    }
}
