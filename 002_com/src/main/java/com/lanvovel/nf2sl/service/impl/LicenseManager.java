/*
 * Manages the application's single license handle from the RLM library, loads license files from a
 * configurable directory and verifies the RLM jar and native library against fixed MD5 digests.
 * The constructor checks the jar, then invalidate() opens the handle and checks the native
 * library. Every later change of license path or upload goes through invalidate() again, so the
 * handle always reflects the files on disk. getLicense() and getLicenseFile() each check out one
 * unit and check it back in. All public operations are synchronized on the singleton, so they
 * share one handle without interleaving.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.nf2sl.service.ILicenseManager;
import com.lanvovel.nf2sl.service.entity.License;
import com.lanvovel.nf2sl.service.exception.LicenseException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.IOUtils;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("Duplicates")
public final class LicenseManager implements ILicenseManager {
  /**
   * Must stay above instance: static fields initialize in textual order, and the constructor's
   * call to invalidate() reads RLM_LIB, which would still be null if instance were initialized
   * first.
   */
  private static final String RLM_LIB = getNativeLibrary();
  private static final String LIC_PATH_2 = "." + File.separatorChar;
  private static final String LIC_FILE = "netflow-integrator-standard.lic";

  private static final ILicenseManager instance = new LicenseManager();

  private RlmHandle handle;
  /**
   * Relative path, so it resolves against the process working directory until setLicensePath()
   * replaces it.
   */
  private String licensePath = ".." + File.separatorChar + ".." + File.separatorChar + "etc";

  /**
   * The jar check runs before the first handle is opened, so a failed digest stops construction
   * and the singleton is never created.
   */
  private LicenseManager() {
    validateJar();
    invalidate();
  }

  @Override
  public synchronized void invalidate() {
    if (handle != null) {
      handle.close();
    }

    try {
      handle = new RlmHandle(licensePath, LIC_PATH_2, "", RLM_LIB);
    }
    catch (RlmException e) {
      throw new LicenseException("License library can't be loaded: " + e.getMessage());
    }

    // On 64-bit Linux "rlm1003_x64" maps to "librlm1003_x64.so", and on Windows it maps to
    // "rlm1003_x64.dll", which are the keys expected by validateNativeLibrary().
    validateNativeLibrary(System.mapLibraryName(RLM_LIB));
  }

  public static ILicenseManager getInstance() {
    return instance;
  }

  @Override
  public synchronized void setLicensePath(String licensePath) {
    this.licensePath = licensePath;
    invalidate();
  }

  @Override
  public synchronized License getLicense() {
    try {
      // Checks out one unit of the product at version "1.0". The License is built before checkin()
      // in the finally block, and the checkin also runs when the License constructor throws.
      RlmLicense rlmLic = new RlmLicense(handle, "netflow-integrator-standard", "1.0", 1);
      try {
        return new License(rlmLic);
      }
      finally {
        rlmLic.checkin();
      }
    }
    catch (RlmException e) {
      // The RLM error code is kept, because LicenseService switches on it to tell an expired
      // license from a missing one.
      throw new LicenseException(e.getMessage(), e.getCode());
    }
  }

  @Override
  public synchronized void close() {
    handle.close();
  }

  @Override
  public synchronized License uploadLicense(InputStream input) throws Exception {
    mkLicenseDir();

    File licFile = new File(licensePath, LIC_FILE);
    File backup = backupLicense(licFile);
    try {
      try (OutputStream out = new FileOutputStream(licFile)) {
        IOUtils.copy(input, out);
      }

      invalidate();

      return getLicense();
    }
    catch (Exception e) {
      // Rollback keeps the rejected file as ".invalid", restores the backup if there was one,
      // reloads the handle and rethrows the original exception.
      licFile.renameTo(new File(licensePath, LIC_FILE + ".invalid"));
      if (backup != null) {
        backup.renameTo(licFile);
      }
      invalidate();

      throw e;
    }
  }

  @Override
  public synchronized void exportLicense(OutputStream output) throws IOException {
    File licFile = getLicenseFile();
    if (licFile.isFile()) {
      try (InputStream input = new FileInputStream(licFile)) {
        IOUtils.copy(input, output);
      }
    }
  }

  private File getLicenseFile() {
    // Asks the library which license files it read and returns the first path entry ending in
    // ".lic". Any failure, including a failed checkout, falls back to the default file in
    // licensePath.
    try {
      RlmLicense rlmLic = new RlmLicense(handle, "netflow-integrator-standard", "1.0", 1);
      try {
        String[] paths = StringUtils.split(rlmLic.getLFPath(), File.pathSeparatorChar);
        for (String p : paths) {
          if (p.endsWith(".lic")) {
            return new File(p);
          }
        }
      }
      finally {
        rlmLic.checkin();
      }
    }
    catch (Exception ignored) {}

    return new File(licensePath, LIC_FILE);
  }

  private File backupLicense(File licFile) throws IOException {
    if (licFile.exists()) {
      // The timestamp suffix down to milliseconds keeps successive backups of the same file from
      // overwriting one another.
      String suffix = new SimpleDateFormat(".yyyy-MM-dd.HH_mm_ss.SSS").format(new Date());
      File bak = new File(licensePath, LIC_FILE + suffix);

      // A failed rename stops the upload before anything is written, so the current license file
      // stays untouched.
      if (!licFile.renameTo(bak)) {
        throw new IOException("Can't back up old license: " + bak.getAbsolutePath());
      }
      return bak;
    }
    return null;
  }

  private void mkLicenseDir() {
    File dir = new File(licensePath + File.separatorChar);
    if (!dir.exists()) {
      dir.mkdirs();
    }
  }

  private static String getNativeLibrary() {
    // For example, an x64 JVM yields "rlm1003_x64". Any other architecture throws during class
    // initialization, because RLM_LIB is computed in a static field.
    String rlmLib = "rlm1003_";
    if (NativeUtils.isX64()) {
      rlmLib += "x64";
    }
    else if (NativeUtils.isX86()) {
      rlmLib += "x86";
    }
    else {
      throw new NfiException("Unsupported arch model: " + NativeUtils.ARCH_MODEL);
    }

    return rlmLib;
  }

  private void validateJar() {
    String expectedJarMd5 = "f1b1f7fb157288d0f0211d28723bac25";
    // Locates the jar that holds RlmHandle. Any exception from converting the URL or checking the
    // digest becomes a LicenseException.
    URL jarUrl = RlmHandle.class.getProtectionDomain().getCodeSource().getLocation();
    try {
      File jarFile = new File(jarUrl.toURI());
      IOUtils.validateMd5(expectedJarMd5, jarFile);
    }
    catch (Exception e) {
      throw new LicenseException("Wrong license format (0)", e);
    }
  }

  private void validateNativeLibrary(String rlmLib) {
    Map<String, String> md5LibMap = new HashMap<>();
    md5LibMap.put("librlm1003_x64.so", "6929c910dafcaa805c5294e4aa66cf86");
    md5LibMap.put("librlm1003_x86.so", "8b933992aeb3a093eeb383fea7e887ee");
    md5LibMap.put("rlm1003_x64.dll", "5d3046d04161a1ff7b7c78c7d6cdec43");
    md5LibMap.put("rlm1003_x86.dll", "bb2bbe90cdfd1dcc3a10e7aaf2037797");

    // A name missing from the map, such as the ".dylib" form produced on macOS, fails here before
    // any file is read.
    String expectedMd5 = md5LibMap.get(rlmLib);
    if (StringUtils.isEmpty(expectedMd5)) {
      throw new LicenseException("Wrong license format (1)");
    }

    File libFile = findLibrary(rlmLib);
    if (libFile == null || !libFile.isFile()) {
      throw new LicenseException("Wrong license format (2)");
    }

    try {
      IOUtils.validateMd5(expectedMd5, libFile);
    }
    catch (Exception e) {
      throw new LicenseException("Wrong license format (3)", e);
    }
  }

  private File findLibrary(String rlmLib) {
    // Look among the libraries already loaded by the JVM first, then fall back to java.library.path
    try {
      Field librariesField = ClassLoader.class.getDeclaredField("loadedLibraryNames");
      librariesField.setAccessible(true);
      @SuppressWarnings("unchecked")
      List<String> libraries = (List<String>)librariesField.get(null);
      synchronized (libraries) {
        for (String lib : libraries) {
          // Entries are full paths, so a suffix match on the mapped file name finds the library
          // wherever it was loaded from.
          if (lib.endsWith(rlmLib)) {
            return new File(lib);
          }
        }
      }
    }
    catch (Exception ignored) {}

    String libPath = System.getProperty("java.library.path", "");
    String[] paths = libPath.split(File.pathSeparator);
    File libFile = null;
    for (String p : paths) {
      libFile = new File(p, rlmLib);
      if (libFile.isFile()) {
        break;
      }
    }

    // When no directory holds the file, this is the last candidate tried. The caller therefore
    // checks isFile() rather than relying on a null result.
    return libFile;
  }

}
