/*
 * Holds one config tag string and binds it as the XML root element peerConfig, with a no-argument
 * constructor for JAXB and a one-argument constructor.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "peerConfig")
@XmlType(name = "peerConfig")
public class NfoPeerConfigAssignment {
	
	private String configTag;
	
	public NfoPeerConfigAssignment() {
	}

	public NfoPeerConfigAssignment(String configTag) {
		this.configTag = configTag;
	}

	public String getConfigTag() {
		return configTag;
	}

	public void setConfigTag(String configTag) {
		this.configTag = configTag;
	}
	
}
