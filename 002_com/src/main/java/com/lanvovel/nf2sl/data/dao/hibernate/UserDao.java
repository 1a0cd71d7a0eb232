/*
 * Hibernate storage for users, Active Directory and X.509 login settings, OAuth2 client settings,
 * and small flags and hashes. The flags and hashes are kept as properties through getProperty,
 * saveProperty and deleteProperty, which come from HibernateCommonDao. The AD configuration
 * combines server rows, account rows and three boolean properties. Saving it rewrites those
 * properties and then replaces all server and account rows wholesale.
 */
package com.lanvovel.nf2sl.data.dao.hibernate;

import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.data.dto.OAuth2ConfigDto;
import com.lanvovel.nf2sl.service.entity.ADAccount;
import com.lanvovel.nf2sl.service.entity.ADConfig;
import com.lanvovel.nf2sl.service.entity.ADServer;
import com.lanvovel.nf2sl.service.entity.User;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.StringType;

public class UserDao extends HibernateCommonDao implements IUserDao {

    private static final String CONFIG_KEY = "CONFIG_HASH_";
    private static final String TOKEN_HASH = "TOKEN_HASH_";

    private static final String EULA_AGREED_KEY = "EULA_AGREED";

    @Override
    public List<User> getAllInternalUsers() {
        return find("from User where internal = true");
    }

    @Override
    public User getUser(String loginName) {
        // A null or empty login name returns null without querying.
        if (StringUtils.isEmpty(loginName)) {
            return null;
        }
        // Both sides are lower-cased, so "Admin" finds "admin"; two users differing only in case
        // would make uniqueResult throw.
        return getHibernateTemplate().executeWithNativeSession(
                session -> (User) session.createQuery("from User where lower(loginName) = ?0")
                .setParameter(0, loginName.toLowerCase(), StringType.INSTANCE)
                .uniqueResult());
    }

    @Override
    public void updateUser(User user) {
        getHibernateTemplate().saveOrUpdate(user);
    }

    @Override
    public boolean isFirstAppEnter() {
        // setMaxResults(1) keeps uniqueResult from throwing when many users have a modifiedDate;
        // it is the first entry only when none has one.
        Object res = getHibernateTemplate().executeWithNativeSession(session ->
                session.createQuery("select 1 from User where modifiedDate is not null")
                        .setMaxResults(1).uniqueResult());
        return res == null;
    }

    @Override
    public ADConfig getADConfig() {
        List<ADServer> adServers = find("from ADServer order by domain, id");
        // Evicting the loaded servers and accounts keeps edits to the returned config from being
        // flushed implicitly.
        evictAll(adServers);
        List<ADAccount> accounts = find("from ADAccount order by domain, id");
        evictAll(accounts);
        boolean adEnabled = getBooleanProperty("security.ad.integration.enabled");
        boolean x509Enabled = getBooleanProperty("security.x509.integration.enabled");
        boolean admDisabled = getBooleanProperty("security.admin.disabled");
        ADConfig adConf = new ADConfig(adEnabled, adServers, x509Enabled, accounts);
        adConf.setAdminDisabled(admDisabled);
        return adConf;
    }

    @Override
    public void saveOrUpdateADConfig(ADConfig config) {
        saveProperty("security.ad.integration.enabled", String.valueOf(config.isEnabled()));
        saveProperty("security.x509.integration.enabled", String.valueOf(config.isX509Enabled()));
        // The admin-disabled flag is saved even when AD integration is off, but
        // isAdminAccountDisabled ignores it then.
        disableAdminAccount(config.isAdminDisabled());

        getHibernateTemplate().executeWithNativeSession(session -> {
            // A null list leaves the stored servers untouched, while an empty list deletes them
            // all and saves none; the accounts below follow the same rule.
            if (config.getServers() != null) {
                session.createQuery("delete from ADServer").executeUpdate();
                config.getServers().forEach(session::save);
                session.flush();
                // The flush writes the new rows before the objects are evicted, leaving the
                // caller's objects detached.
                config.getServers().forEach(session::evict);
            }
            if (config.getAccounts() != null) {
                session.createQuery("delete from ADAccount").executeUpdate();
                config.getAccounts().forEach(session::save);
                session.flush();
                config.getAccounts().forEach(session::evict);
            }
            return null;
        });
    }

    @Override
    public OAuth2ConfigDto getOAuth2Config(String registrationId) {
        return getHibernateTemplate().executeWithNativeSession(session -> {
            OAuth2ConfigDto dto = (OAuth2ConfigDto) session
                    .createQuery("from OAuth2ConfigDto where registrationId = ?0")
                    .setParameter(0, registrationId)
                    .uniqueResult();
            if (dto != null) {
                session.evict(dto);
            }
            return dto;
        });
    }

    @Override
    public void saveOrUpdateOAuth2Config(OAuth2ConfigDto config) {
        getHibernateTemplate().saveOrUpdate(config);
    }

    @Override
    public boolean isAdminAccountDisabled() {
        // The admin account counts as disabled only while AD integration is enabled, whatever the
        // stored admin flag says.
        return getBooleanProperty("security.ad.integration.enabled")
                && getBooleanProperty("security.admin.disabled");
    }

    @Override
    public void disableAdminAccount(boolean disable) {
        saveProperty("security.admin.disabled", String.valueOf(disable));
    }

    @Override
    public boolean wasEulaAgreed() {
        // Only the presence of the property matters, not its value.
        return getProperty(EULA_AGREED_KEY) != null;
    }

    @Override
    public void setEulaAgreed(boolean agreed) {
        if (agreed) {
            saveProperty(EULA_AGREED_KEY, "1");
        } else {
            // Disagreeing deletes the property instead of storing a false value, so wasEulaAgreed
            // returns false.
            deleteProperty(EULA_AGREED_KEY);
        }
    }

    @Override
    public String getConfigKey() {
        return getProperty(CONFIG_KEY);
    }

    @Override
    public void saveConfigKey(String key) {
        saveProperty(CONFIG_KEY, key);
    }

    @Override
    public String getTokenHash(String loginName) {
        // The login name is appended as given, so unlike getUser this lookup is case-sensitive.
        return getProperty(TOKEN_HASH + loginName);
    }

    @Override
    public void saveTokenHash(String loginName, String hash) {
        saveProperty(TOKEN_HASH + loginName, hash);
    }
}
