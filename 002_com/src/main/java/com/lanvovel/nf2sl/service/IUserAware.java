/*
 * Lets a component be given an IUser, which Spring's required-property check insists is set.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.IUser;

import org.springframework.beans.factory.annotation.Required;

public interface IUserAware {
	
	public IUser getUser();

	@Required
	public void setUser(IUser user);

}
