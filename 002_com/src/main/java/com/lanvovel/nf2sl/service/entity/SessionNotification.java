package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tells a client that its HTTP session expires in the given number of seconds (negative when
 * overdue).
 */
@XmlRootElement(name = "sessionNotification")
@XmlType(name = "sessionNotification")
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionNotification {

    private int secondsToExpiration;

    private SessionNotification() {
    }

    public SessionNotification(int secondsToExpiration) {
        this.secondsToExpiration = secondsToExpiration;
    }
}
