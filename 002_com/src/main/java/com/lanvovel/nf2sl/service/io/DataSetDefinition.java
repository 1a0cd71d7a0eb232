/*
 * Maps a dataSet XML element with two required attributes, a watch-list id and a file name, using
 * JAXB field access, so binding goes through the fields and the accessors below serve Java
 * callers.
 */
package com.lanvovel.nf2sl.service.io;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dataSet")
public class DataSetDefinition {

    @XmlAttribute(required = true)
    private int watchListId;

    /**
     * The file value passes through StringAdapter both when reading and when writing XML.
     */
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(StringAdapter.class)
    private String file;

    public int getWatchListId() {
        return watchListId;
    }

    public void setWatchListId(int watchListId) {
        this.watchListId = watchListId;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

}
