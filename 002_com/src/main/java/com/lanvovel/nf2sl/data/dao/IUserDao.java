/*
 * Declares persistence of users and application settings: internal users by name, directory and
 * OAuth2 configurations, with OAuth2 configurations looked up by a type string. It also covers the
 * admin account and EULA flags, a stored configuration key, and token hashes kept by token name.
 */
package com.lanvovel.nf2sl.data.dao;

import com.lanvovel.nf2sl.data.dto.OAuth2ConfigDto;
import com.lanvovel.nf2sl.service.entity.ADConfig;
import com.lanvovel.nf2sl.service.entity.User;

import java.util.List;

public interface IUserDao {

	List<User> getAllInternalUsers();

	User getUser(String uname);

	void updateUser(User user);

	boolean isFirstAppEnter();

	ADConfig getADConfig();

	void saveOrUpdateADConfig(ADConfig adConfig);
	
	OAuth2ConfigDto getOAuth2Config(String type);

	void saveOrUpdateOAuth2Config(OAuth2ConfigDto config);

	boolean isAdminAccountDisabled();

	void disableAdminAccount(boolean disabled);

	boolean wasEulaAgreed();

	void setEulaAgreed(boolean eulaAgreed);

	String getConfigKey();

	void saveConfigKey(String key);

	String getTokenHash(String tokenName);

	void saveTokenHash(String tokenName, String tokenHash);

}
