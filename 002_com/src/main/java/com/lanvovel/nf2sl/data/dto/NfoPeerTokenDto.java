/*
 * Mutable holder pairing a peer uuid with an updater token; the no-argument constructor leaves
 * both null until they are set through the setters.
 */
package com.lanvovel.nf2sl.data.dto;

public class NfoPeerTokenDto {
	private String uuid;
	private String updaterToken;
	
	
	public NfoPeerTokenDto() {
		super();
	}
	
	public NfoPeerTokenDto(String uuid, String updaterToken) {
		super();
		this.uuid = uuid;
		this.updaterToken = updaterToken;
	}
	
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getUpdaterToken() {
		return updaterToken;
	}
	public void setUpdaterToken(String updaterToken) {
		this.updaterToken = updaterToken;
	}
	
	
}
