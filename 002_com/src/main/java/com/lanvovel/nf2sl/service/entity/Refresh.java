package com.lanvovel.nf2sl.service.entity;

import java.net.URI;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tells the clients which resources changed and are to be read again.
 */
@XmlRootElement(name = "refresh")
@XmlType(name = "refresh")
@XmlAccessorType(XmlAccessType.FIELD)
public class Refresh {

    private List<URI> hrefs;

    private Refresh() {
    }

    public Refresh(List<URI> hrefs) {
        this.hrefs = hrefs;
    }
}
