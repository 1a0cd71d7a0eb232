package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.exception.LicenseException;

/**
 * Contains methods called by {@link ILicenseService} to inform about its state change
 */
public interface ILicenseListener {

	/**
	 * Called when a license is changed in the {@link ILicenseService}
	 *
	 * @param license license object
	 */
	void onLicenseChanged(License license);

	/**
	 * Called when a license is not found in the {@link ILicenseService}
	 */
	void onLicenseNotFound();

	/**
	 * Called when a license is expired/invalid in the {@link ILicenseService}
	 */
	void onLicenseExpired();

	/**
	 * Called when a license CheckOut fails in the {@link ILicenseService}
	 */
	void onLicenseCheckoutFailed(LicenseException e);

	/**
	 * Called when a license blocks exceed a max number of blocks in the {@link ILicenseService}
	 */
	void onBlocksExceeded(int observationInterval, LicenseViolations violations);
}
