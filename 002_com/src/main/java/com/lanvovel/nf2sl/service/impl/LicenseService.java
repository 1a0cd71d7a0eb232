/*
 * Wraps the LicenseManager singleton for the rest of the application, turning its RLM error codes
 * into localized LicenseExceptions and telling registered listeners about license events. init()
 * must run once with the Spring context before other methods, because it supplies the log service,
 * the measurement service and the listener list. checkLicenseViolation() is the periodic check: it
 * reports usage, warns about expiry, compares block usage with the licensed counts, and maps each
 * failure code to one listener callback. Code -1 is treated as "no license" and -3 as "expired"
 * throughout.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IFlowMeasurementService;
import com.lanvovel.nf2sl.service.ILicenseListener;
import com.lanvovel.nf2sl.service.ILicenseService;
import com.lanvovel.nf2sl.service.IPolicyModuleService;
import com.lanvovel.nf2sl.service.IServerService;
import com.lanvovel.nf2sl.service.entity.IModule;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.entity.LicenseViolations;
import com.lanvovel.nf2sl.service.exception.LicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public final class LicenseService implements ILicenseService {
  private static final Log log = LogFactory.getLog(LicenseService.class);

  private static final LicenseService instance = new LicenseService();

  private IApplicationLogService logService;
  private IFlowMeasurementService measurementService;

  /**
   * Fixed-size list built in init(); listeners are notified in this order, with the log service
   * first.
   */
  private List<ILicenseListener> listeners;

  private LicenseService() {}

  public static LicenseService getInstance() {
    return instance;
  }

  @Override
  public void init(ApplicationContext context) {
    // These fields stay null until init() runs, so any earlier call to a method that uses them
    // throws NullPointerException.
    logService = context.getBean(IApplicationLogService.class);
    measurementService = context.getBean(IFlowMeasurementService.class);

    listeners = Arrays.asList(
            logService,
            (ILicenseListener) context.getBean(IConfigurationService.class),
            (ILicenseListener) context.getBean(IServerService.class),
            (ILicenseListener) context.getBean(IPolicyModuleService.class)
    );
  }

  @Override
  public License getLicense() {
    try {
      return LicenseManager.getInstance().getLicense();
    }
    catch (LicenseException e) {
      log.error(e.getMessage());
      throw processLicenseException(e);
    }
  }

  @Override
  public void checkModuleViolations(IModule module) {
    License lic;
    try {
      lic = LicenseManager.getInstance().getLicense();
    }
    catch (LicenseException e) {
      // A missing license does not block modules. Any other failure is rethrown with a localized
      // message.
      if (e.getCode() != -1) { // No License
        throw processLicenseException(e);
      }
      return;
    }

    if (!lic.isModuleAllowed(module.getModuleId())) {
      throw new LicenseException("License violation: module " + module.getModuleId() + " is not allowed");
    }
  }

  @Override
  public License checkLicenseViolation() {
    try {
      // Usage is reported only when the measurement service reports that its date unit has
      // changed.
      if (measurementService.updateDateUnit()) {
        measurementService.sendLicenseUsageToLicenseManager(true);
      }

      log.debug("Validating license...");

      License lic = LicenseManager.getInstance().getLicense();
      int daysToExp = lic.getDaysToExpiration();
      // A warning is logged for 7 days or fewer, including zero and negative values, and on
      // exactly 15 and 30 days. For example, 10 days logs nothing.
      if (daysToExp <= 7 || daysToExp == 15 || daysToExp == 30) {
        logService.saveCtrlLog(LogLevel.WARNING, "lic.days.to.expiration", lic.getDaysToExpiration());
      }

      log.info(lic);

      LicenseViolations violations = null;
      try {
        // A failure to compute violations is logged and skipped, so the license is still returned.
        violations = measurementService.getBlocksViolations(lic.getBlocksCount(), lic.getSnmpBlocksCount(), 30);
      } catch (Exception e) {
        log.warn(e.getMessage(), e);
      }
      // More than 4 means five or more violations of either block count within the 30-unit window
      // passed above.
      if (violations != null && (violations.getBlocksViolationTimes() > 4 || violations.getSnmpBlocksViolationTimes() > 4)) {
        notifyBlocksExceeded(30, violations);
      }

      return lic;
    }
    catch (LicenseException e) {
      // Only LicenseException is handled here; any other runtime exception reaches the caller.
      switch (e.getCode()) {
        case -3 :
          notifyLicenseExpired();
          break;
        case -1 :
          notifyLicenseNotFound();
          break;
        default:
          notifyLicenseCheckoutFailed(e);
          break;
      }
    }

    // Null is returned only after a LicenseException, once the listeners have been notified.
    return null;
  }

  @Override
  public License uploadLicense(InputStream input) throws Exception {
    Exception uploadExc;
    try {
      try {
        License license = LicenseManager.getInstance().uploadLicense(input);
        notifyLicenseChanged(license);
        return license;
      }
      catch (LicenseException e) {
        uploadExc = processLicenseException(e);
      }
      catch (Exception e) {
        uploadExc = e;
      }
    }
    finally {
      // The caller's stream is closed whatever the outcome, including on success.
      IOUtils.closeQuietly(input);
    }

    logService.saveCtrlLog(406, LogLevel.ERROR, "lic.update.failed", uploadExc.getMessage());

    throw uploadExc;
  }

  @Override
  public void exportLicense(OutputStream output) throws IOException {
    LicenseManager.getInstance().exportLicense(output);
  }

  private LicenseException processLicenseException(LicenseException e) {
    // The new exception keeps the code but drops the original message and cause.
    switch (e.getCode()) {
      case -3 :
        return new LicenseException(logService.getMessage("lic.expired"), e.getCode());
      case -1 :
        return new LicenseException(logService.getMessage("lic.no.license"), e.getCode());
      default:
        return new LicenseException(logService.getMessage("lic.verification.failed"), e.getCode());
    }
  }

  private void notifyLicenseNotFound() {
    // Each listener runs in its own try block, so a listener that throws is logged and the
    // remaining listeners are still notified.
    for (ILicenseListener ll : listeners) {
      try {
        ll.onLicenseNotFound();
      }
      catch (Exception llExc) {
        log.warn(llExc.getMessage(), llExc);
      }
    }
  }

  private void notifyLicenseExpired() {
    for (ILicenseListener ll : listeners) {
      try {
        ll.onLicenseExpired();
      }
      catch (Exception llExc) {
        log.warn(llExc.getMessage(), llExc);
      }
    }
  }

  private void notifyLicenseCheckoutFailed(LicenseException exc) {
    for (ILicenseListener ll : listeners) {
      try {
        ll.onLicenseCheckoutFailed(exc);
      }
      catch (Exception llExc) {
        // Only the message is logged here, without the stack trace that the other notify methods
        // include.
        log.warn(llExc.getMessage());
      }
    }
  }

  private void notifyLicenseChanged(License lic) {
    for (ILicenseListener ll : listeners) {
      try {
        ll.onLicenseChanged(lic);
      }
      catch (Exception llExc) {
        log.warn(llExc.getMessage(), llExc);
      }
    }
  }

  private void notifyBlocksExceeded(int interval, LicenseViolations violations) {
    for (ILicenseListener ll : listeners) {
      try {
        ll.onBlocksExceeded(interval, violations);
      }
      catch (Exception llExc) {
        log.warn(llExc.getMessage(), llExc);
      }
    }
  }
}
