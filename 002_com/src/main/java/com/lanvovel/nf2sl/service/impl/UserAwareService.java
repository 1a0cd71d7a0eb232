package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.service.IUserAware;
import com.lanvovel.nf2sl.service.entity.IUser;

/**
 * Base of the services that act for the user of the current session.
 */
public abstract class UserAwareService implements IUserAware {

    protected IUser user;

    @Override
    public IUser getUser() {
        return user;
    }

    @Override
    public void setUser(IUser user) {
        this.user = user;
    }
}
