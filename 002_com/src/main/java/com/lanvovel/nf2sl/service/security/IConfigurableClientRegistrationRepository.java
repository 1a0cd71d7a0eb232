/*
 * Extends client registration lookup with runtime changes: adding an Okta provider, removing one
 * by id, and checking whether any remain.
 */
package com.lanvovel.nf2sl.service.security;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

public interface IConfigurableClientRegistrationRepository
	extends ClientRegistrationRepository {

	void removeRegistration(String registrationId);

	void registerOkta(String clientId, String clientSecret, String issuerUri);

	boolean isEmpty();

}
