package com.lanvovel.nf2sl.service.io;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A module element of the package manifest: the module id, its file in the package, what to do
 * with it, and the data sets its watch lists get on installation, e.g.
 * {@code <module id="10062" file="m10062.so" action="update" enabled="true"><dataSet watchListId="7" file="ds7.csv"/></module>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleDefinition {

    @XmlAttribute(required = true)
    private int id;

    @XmlAttribute
    @XmlJavaTypeAdapter(StringAdapter.class)
    private String file;

    /**
     * Null for a value other than "update" or "remove"; the manifest reader rejects it.
     */
    @XmlAttribute
    private ModuleAction action;

    /**
     * Whether the module is enabled when it's installed for the first time.
     */
    @XmlAttribute
    private boolean enabled;

    @XmlAttribute
    private boolean deprecated;

    @XmlElement(name = "dataSet")
    private List<DataSetDefinition> dataSets;

    public int getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public ModuleAction getAction() {
        return action;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public List<DataSetDefinition> getDataSets() {
        return dataSets;
    }
}
