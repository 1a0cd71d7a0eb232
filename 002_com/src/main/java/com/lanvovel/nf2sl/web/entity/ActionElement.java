/*
 * Wraps one ActionType as an XML root element, bound through its field since it has no accessors.
 */
package com.lanvovel.nf2sl.web.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionElement {

    private ActionType action;

    /**
     * Used by JAXB when unmarshalling; private is enough for it.
     */
    private ActionElement() {
    }

    public ActionElement(ActionType action) {
        this.action = action;
    }
}
