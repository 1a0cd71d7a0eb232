/*
 * Keeps OAuth2 client registrations in a concurrent map keyed by registration id, so SSO providers
 * can be turned on or off at runtime. Registering Okta builds its registration from the issuer's
 * OIDC discovery metadata. Lookups return null for ids that were never registered or have since
 * been removed.
 */
package com.lanvovel.nf2sl.service.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.util.Assert;

public class ConfigurableInMemoryClientRegistrationRepository
	implements IConfigurableClientRegistrationRepository {

	private static final Log log = LogFactory.getLog(ConfigurableInMemoryClientRegistrationRepository.class);

	private final Map<String, ClientRegistration> registrations;
	/**
	 * Path appended to the {baseUrl} placeholder to form each registration's redirect URI.
	 */
	private final String redirectUrl;

	public ConfigurableInMemoryClientRegistrationRepository(String redirectUrl) {
		this.registrations = new ConcurrentHashMap<>();
		this.redirectUrl = redirectUrl;
	}

	@Override
	public ClientRegistration findByRegistrationId(String registrationId) {
		// Blank ids are rejected with IllegalArgumentException before the map is read.
		Assert.hasText(registrationId, "registrationId cannot be empty");
		return this.registrations.get(registrationId);
	}

	@Override
	public void removeRegistration(String registrationId) {
		Assert.hasText(registrationId, "registrationId cannot be empty");
		registrations.remove(registrationId);
		log.debug(registrationId + " SSO is disabled");
	}

	@Override
	public void registerOkta(String clientId, String clientSecret, String issuerUri) {
		// fromOidcIssuerLocation fetches the issuer's discovery document, so this call fails if
		// the issuer cannot be reached.
		register(ClientRegistrations.fromOidcIssuerLocation(issuerUri)
				.registrationId("okta")
				.clientId(clientId)
				.clientSecret(clientSecret)
				.redirectUri("{baseUrl}" + redirectUrl)
				.scope("openid", "profile", "email")
				.userNameAttributeName("sub")
				.build()
		);
	}

	@Override
	public boolean isEmpty() {
		return registrations.isEmpty();
	}

	private void register(ClientRegistration reg) {
		// Registering an id that already exists replaces the earlier registration.
		this.registrations.put(reg.getRegistrationId(), reg);
		log.debug(reg.getRegistrationId() + " SSO is enabled");
	}

}
