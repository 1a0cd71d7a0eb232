/*
 * Carries a peer, a list of its logged errors and its current config tag. The object is bound as
 * the XML root peerHeartbeat, and as JSON with the property order peer, errors, currentConfigTag.
 * The constructors and setErrors keep the error list non-null, so callers can read or add to
 * getErrors() without a null check.
 */
package com.lanvovel.nf2sl.service.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "peerHeartbeat")
@XmlType(name = "peerHeartbeat")
@JsonPropertyOrder({"peer", "errors", "currentConfigTag"})
public class NfoPeerHeartbeat {
	
	private NfoPeer peer;
	
	// Starts as an empty list, so a heartbeat built by the no-argument constructor, as JAXB and
	// Jackson do, also has a usable list.
	private List<PeerLogError> errors = new ArrayList<PeerLogError>();

	private String currentConfigTag;
	
	public NfoPeerHeartbeat() {
	}
	
	public NfoPeerHeartbeat(NfoPeer peer) {
		// A fresh ArrayList is mutable, so adding to getErrors() on a heartbeat built this
		// way works.
		this(peer, new ArrayList<PeerLogError>(), null);
	}
	
	// The config tag is left null here.
	public NfoPeerHeartbeat(NfoPeer peer, List<PeerLogError> errors) {
		this(peer, errors, null);
	}

	public NfoPeerHeartbeat(NfoPeer peer, List<PeerLogError> errors, String currentConfigTag) {
		this.peer = peer;
		// A null list keeps the empty default instead of storing null.
		if (errors != null) {
			this.errors = errors;
		}
		this.currentConfigTag = currentConfigTag;
	}

	@JsonProperty("peer")
	public NfoPeer getPeer() {
		return peer;
	}

	public void setPeer(NfoPeer peer) {
		this.peer = peer;
	}

	// In XML the list is wrapped in an errors element with each entry written as e; in JSON it is
	// the errors array.
	@JsonProperty("errors")
	@XmlElementWrapper(name = "errors")
	@XmlElement(name = "e")
	public List<PeerLogError> getErrors() {
		return errors;
	}

	public void setErrors(List<PeerLogError> errors) {
		// Null is replaced by a new empty list, keeping the same non-null rule as the
		// constructors.
		this.errors = errors != null ? errors : new ArrayList<PeerLogError>();
	}

	@JsonProperty("currentConfigTag")
	@XmlElement(name = "currentConfigTag")
	public String getCurrentConfigTag() {
		return currentConfigTag;
	}

	public void setCurrentConfigTag(String currentConfigTag) {
		this.currentConfigTag = currentConfigTag;
	}
	
	
}
