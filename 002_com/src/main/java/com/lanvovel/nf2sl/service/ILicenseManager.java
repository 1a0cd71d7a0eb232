package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.exception.LicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains methods which are used to obtain and check the license information
 */
public interface ILicenseManager {

	/**
	 * Sets the path to the license
	 *
	 * @param licensePath path to license
	 */
	void setLicensePath(String licensePath);

	void invalidate();

	void exportLicense(OutputStream output) throws IOException;

	/**
	 * Performs the actual check of licenses
	 *
	 * @throws LicenseException if any licensing error occurred
	 */
	License getLicense() throws LicenseException;

	/**
	 * Closes the resources for checking out
	 */
	void close();

	/**
	 * Uploads specified license file and returns license information stored there
	 *
	 * @param in input stream of license file
	 * @return License
	 * @throws Exception when license is invalid
	 */
	License uploadLicense(InputStream in) throws Exception;

}
