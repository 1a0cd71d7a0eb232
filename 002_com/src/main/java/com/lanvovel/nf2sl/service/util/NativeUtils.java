/*
 * Detects properties of the host once, at class load: the operating system, the JVM data model
 * width (32 or 64), and, on AWS hosts, the instance ID fetched over HTTP from the
 * instance-metadata endpoint. The static fields are set in declaration order, and that order is
 * needed: isOS reads OS_NAME, and getAwsInstanceId reads log and AWS_INST_ID_URL. Fetching the
 * instance ID blocks class initialization for up to three attempts. detectInitSystem separately
 * picks the service manager from PID 1's name or from marker files, each backed by a `which`
 * lookup of the manager's command.
 */
package com.lanvovel.nf2sl.service.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Native utils to work with low-level OS and system specific settings
 */
public class NativeUtils {
    private static final Log log = LogFactory.getLog(NativeUtils.class);

    // the instance-metadata address comes from the setting nfi.aws.instanceIdUrl (runs and tests point it at this machine)
    private static final String AWS_INST_ID_URL = System.getProperty("nfi.aws.instanceIdUrl",
            "http://169.254.169.254/latest/meta-data/instance-id");

    public static final String OS_NAME = System.getProperty("os.name");
    /**
     * Case-insensitive prefix match, so "Windows 10" matches "Windows"; a null os.name gives false
     * for both flags, because Strings.CI.startsWith is null-safe.
     */
    public static final boolean IS_OS_WINDOWS = isOS("Windows");
    public static final boolean IS_OS_LINUX = isOS("Linux");
    /**
     * Every non-Windows system gets ".so".
     */
    public static final String LIBRARY_EXT = IS_OS_WINDOWS ? ".dll" : ".so";

    public static final int ARCH_MODEL = getArchModule();

    /**
     * Null when no attempt returned a valid ID.
     */
    public static final String AWS_INSTANCE_ID = getAwsInstanceId(3);

    public static boolean isOS(String osPrefix) {
        return Strings.CI.startsWith(OS_NAME, osPrefix);
    }

    public static boolean isX86() {
        // Only the exact values 32 and 64 match; any other parsed number makes both isX86 and
        // isX64 false.
        return ARCH_MODEL == 32;
    }

    public static boolean isX64() {
        return ARCH_MODEL == 64;
    }

    /**
     * A non-numeric sun.arch.data.model is handled like a missing one, through the JVM-name
     * fallback.
     */
    private static int getArchModule() {
        String archModelStr = System.getProperty("sun.arch.data.model");
        if (StringUtils.isEmpty(archModelStr)) {
            // fall back to the JVM name when sun.arch.data.model is not set
            return getArchModelFromJvmName();
        }

        try {
            return Integer.parseInt(archModelStr);
        } catch (NumberFormatException nfe) {
            return getArchModelFromJvmName();
        }
    }

    private static int getArchModelFromJvmName() {
        String vmName = System.getProperty("java.vm.name");
        // Any "64" anywhere in the VM name counts as 64-bit; every other name counts as 32.
        return vmName.contains("64") ? 64 : 32;
    }

    private static String getAwsInstanceId(int retries) {
        String instId = null;
        // IO and runtime errors sleep 200 ms and retry, while success, a malformed URL or any
        // other Throwable reaches break and stops the loop. With 3 tries, a 2 s connect timeout, a
        // 5 s read timeout and the sleeps, the worst case is about 3 × 7.2 = 21.6 s.
        for (int i = 0; i < retries; i++) {
            try {
                instId = getAwsInstanceId();
            } catch (MalformedURLException mue) {
                log.warn("Invalid AWS meta-data URL: " + mue);
            } catch (IOException | RuntimeException e) {
                if (log.isTraceEnabled()) {
                    log.trace("Attempt " + i + ": AWS instance-id request failed: " + e);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; the loop still goes on to the next attempt.
                    Thread.currentThread().interrupt();
                }
                continue;

            } catch (Throwable e) {
                log.warn("AWS instance-id get failed: " + e);
            }
            break;
        }
        // Turns an empty string into null, so callers only need to test for null.
        return (String) StringUtils.defaultIfEmpty(instId, null);
    }

    private static String getAwsInstanceId() throws IOException {
        URL url = new URL(AWS_INST_ID_URL);
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        connection.setInstanceFollowRedirects(false); // Do not follow any redirects
        connection.connect();

        int statusCode = connection.getResponseCode();
        // Any other status, including a redirect (redirects are not followed), becomes an
        // IOException and therefore a retry.
        if (statusCode == 200) {
            try (InputStream input = connection.getInputStream()) {
                String instId = IOUtils.toString(input, StandardCharsets.UTF_8);
                // A body that fails validation returns null without an exception, so the loop ends
                // without retrying.
                return validateInstanceId(instId);
            }
        } else {
            throw new IOException("AWS instance-id request failed: " + connection.getResponseMessage());
        }
    }

    static String validateInstanceId(String instId) {
        if (instId != null) {
            // matches needs the whole body to be 8 to 64 letters, digits or hyphens. For example,
            // "i-0abc1234" passes, while "abc" or a body with a trailing newline fails.
            if (instId.matches("[a-zA-Z0-9\\-]{8,64}")) {
                return instId;
            } else {
                log.warn("Invalid instance ID format, please check endpoint output: " + AWS_INST_ID_URL);
            }
        }

        return null;
    }

    /**
     * Returns null on systems that are neither Windows nor Linux, or when no probe succeeds.
     */
    public static InitSystem detectInitSystem() {
        if (IS_OS_WINDOWS) {
            return InitSystem.WIN_SERVICE;
        }
        if (!IS_OS_LINUX) {
            return null;
        }

        try {
            // /proc/1/comm ends with a newline
            String comm = Files.readString(Path.of("/proc/1/comm")).trim().toLowerCase();
            // systemd needs an exact name match, while OpenRC only needs "openrc" somewhere in the
            // name; each also needs its command to be found.
            if ("systemd".equals(comm) && isCommandAvailable(InitSystem.SYSTEMD.getCommand())) {
                return InitSystem.SYSTEMD;
            } else if (comm.contains("openrc") && isCommandAvailable(InitSystem.OPENRC.getCommand())) {
                return InitSystem.OPENRC;
            } else if ("init".equals(comm)) {
                if (isOpenRC()) {
                    return InitSystem.OPENRC;
                }
                if (isOtherLinux()) {
                    return InitSystem.OTHER_LINUX;
                }
            }
        } catch (IOException e) {
            // After a read failure, detection continues with the file-based probes below.
            log.warn("PID 1 comm read failed");
        }
        // Also reached when PID 1's name matched but its command was missing; the probes run in
        // the order systemd, OpenRC, other Linux.
        if (isSystemd()) {
            return InitSystem.SYSTEMD;
        } else if (isOpenRC()) {
            return InitSystem.OPENRC;
        } else if (isOtherLinux()) {
            return InitSystem.OTHER_LINUX;
        }
        return null;
    }

    static boolean isSystemd() {
        return Files.exists(Path.of("/run/systemd/system")) && isCommandAvailable(InitSystem.SYSTEMD.getCommand());
    }

    static boolean isOpenRC() {
        return Files.exists(Path.of("/run/openrc/softlevel")) && isCommandAvailable(InitSystem.OPENRC.getCommand());
    }

    static boolean isOtherLinux() {
        return isCommandAvailable(InitSystem.OTHER_LINUX.getCommand());
    }

    static boolean isCommandAvailable(String command) {
        try {
            Process process = new ProcessBuilder("which", command).start();
            // The command counts as available only when `which` exits with 0 within the 10000 ms
            // wait passed to ProcessUtils.waitForProcess.
            return ProcessUtils.waitForProcess(process, 10000L) == 0;
        } catch (IOException | InterruptedException e) {
            // A failure to start or wait for `which` is logged and reported as not available.
            log.error("Cannot detect init system: " + e);
            return false;
        }
    }

}
