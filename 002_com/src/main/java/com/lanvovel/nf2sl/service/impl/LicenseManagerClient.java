/*
 * Performs license operations against a remote server through NfiClient: reporting usage, fetching
 * the license file for local installation, and reading the license description. Each public method
 * logs in, sends one request and logs out in a finally block, so every session is closed whatever
 * the outcome. Failures are recorded through the application log service with message keys. Login
 * errors are rethrown; request errors are rethrown only by getLicense().
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.client.NfiClient;
import com.lanvovel.client.config.IClientConfig;
import com.lanvovel.client.exception.ConnectionException;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.entity.PeerLicenseUsage;
import com.lanvovel.nf2sl.web.entity.LicenseElement;

import java.io.InputStream;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseManagerClient {
  private static final Log log = LogFactory.getLog(LicenseManagerClient.class);

  private final NfiClient client;
  private final IApplicationLogService appLogService;

  public LicenseManagerClient(IClientConfig config, IApplicationLogService appLogService) {
    this.client = new NfiClient(config);
    this.appLogService = appLogService;
  }

  /**
   * A non-2xx status and any exception from the request are logged as warnings and swallowed. Only
   * a failed login reaches the caller.
   */
  public void sendLicenseUsage(PeerLicenseUsage peerLicUsage) throws ConnectionException {
    login();
    try(Response response = client.getResource("/nfirapi/license/usage")
                                  .request(MediaType.APPLICATION_JSON_TYPE)
                                  .post(Entity.json(peerLicUsage))) {
      if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
        log.debug("Send license usage success: " + response.getStatus());
      }
      else {
        appLogService.saveCtrlLog(LogLevel.WARNING, "lic.manager.usage.failed", response.getStatus());
      }
    }
    catch (Exception e) {
      appLogService.saveCtrlLog(LogLevel.WARNING, "lic.manager.usage.exception", e);
    }
    finally {
      logout();
    }
  }

  /**
   * On status 200 the response body is handed to LicenseService.uploadLicense(), which installs
   * the file locally and closes the stream. Any other status or exception is logged as an error
   * and not rethrown.
   */
  public void uploadLicenseFile() {
    login();
    try (Response response = client.getResource("/nfirapi/license/export")
            .request(MediaType.APPLICATION_OCTET_STREAM_TYPE)
            .get()){
      if (response.getStatus() == Response.Status.OK.getStatusCode()) {
        LicenseService.getInstance().uploadLicense((InputStream) response.getEntity());
      } else {
        appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.export.failed", response.getStatus());
      }
    } catch (Exception e) {
      appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.export.exception", e);
    } finally {
      logout();
    }
  }

  public LicenseElement getLicense() {
    login();
    // Unlike the other calls, failures here are logged and then rethrown.
    try{
      return client.getResource("/nfirapi/license")
              .request(MediaType.APPLICATION_JSON_TYPE)
              .get(LicenseElement.class);
    }catch (Exception e){
      appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.get.license.failed", e);
      throw e;
    }finally {
      logout();
    }
  }

  /**
   * ConnectionException is caught first and logged without its stack trace under a separate key.
   * Every exception is rethrown, so callers never send a request without a session.
   */
  private void login() {
    try {
      client.login();
    }
    catch (ConnectionException e) {
      appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.client.invalid.token");
      throw e;
    }
    catch (Exception e) {
      appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.client.login.failed", e);
      throw e;
    }
  }

  /**
   * Logout failures are only logged, so they never hide the result or exception of the request
   * that came before.
   */
  private void logout() {
    try {
      client.logout();
    }
    catch (Exception e) {
      appLogService.saveCtrlLog(LogLevel.ERROR, "lic.manager.client.logout.failed", e);
    }
  }
}
