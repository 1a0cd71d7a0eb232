package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.service.entity.IModule;
import com.lanvovel.nf2sl.service.entity.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.context.ApplicationContext;

/**
 * Provides methods for licensing of modules
 */
public interface ILicenseService {

	// the interval between two consecutive violations/errors
	int VIOLATIONS_INTERVAL = 30;
	// maximum allowed violations candidates
	int MAX_VIOLATIONS = 5;

	/**
	 * Initializes License service
	 *
	 * @param context application context
	 */
	void init(ApplicationContext context);

	/**
	 * Returns license object
	 *
	 * @return License object
	 */
	License getLicense();

	/**
	 * Performs modules violations check and notifies {@link ILicenseListener} in case of any validation errors
	 *
	 * @param module Configurable module
	 */
	void checkModuleViolations(IModule module);

	/**
	 * Performs license violation check and notifies {@link ILicenseListener} in case of any errors
	 *
	 * @return license if everything is valid, otherwise NULL
	 */
	License checkLicenseViolation();

	/**
	 * Installs the license provided by in.
	 *
	 * @param licenseStream the license file input stream
	 * @return License
	 * @throws Exception if the license is not valid
	 */
	License uploadLicense(InputStream licenseStream) throws Exception;

	void exportLicense(OutputStream output) throws IOException;
}
