/*
 * Logs host details when the web context starts and releases global resources when it stops. At
 * startup OSHI supplies the processor, OS and network interface data, and on Linux the libc
 * version is logged too. Each diagnostic step catches its own failures, so a failing probe only
 * produces a warning and startup continues. At shutdown the license manager is closed, every JDBC
 * driver registered with DriverManager is deregistered, and the HSQLDB timer and databases are
 * shut down.
 */
package com.lanvovel.nf2sl.web;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.impl.LicenseManager;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.NativeUtils;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hsqldb.DatabaseManager;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.platform.linux.LinuxNetworkIF;
import oshi.hardware.platform.windows.WindowsNetworkIF;
import oshi.software.os.OperatingSystem;
import oshi.util.ExecutingCommand;

/**
 * Performs some application servlet context management
 */
public class AppContextListener implements ServletContextListener {

    private static final Log log = LogFactory.getLog(AppContextListener.class);

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        //Try detecting system configuration
        logSystemConfiguration();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        LicenseManager.getInstance().close();
        // Deregistering each driver stops the JVM-wide DriverManager from keeping driver classes
        // after the context is destroyed. A driver that fails is logged, and the loop moves on to
        // the rest.
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            try {
                DriverManager.deregisterDriver(driver);
                log.info(String.format("Deregistering jdbc driver: %s", driver));
            } catch (SQLException e) {
                log.warn(String.format("Error deregistering driver %s", driver), e);
            }

        }
        //clean the HSQLDB
        DatabaseManager.getTimer().shutdown();
        DatabaseManager.closeDatabases(2);
    }

    /**
     * The OSHI probes share one try block, so a failure there skips the remaining OSHI output. The
     * libc check runs outside that block, only on Linux, and has its own catch.
     */
    private static void logSystemConfiguration() {
        try {
            log.info("TimeZone: " + SystemUtils.USER_TIMEZONE);
            final SystemInfo si = new SystemInfo();
            final HardwareAbstractionLayer hal = si.getHardware();
            printProcessor(hal.getProcessor());
            printOSInfo(si.getOperatingSystem());
            printNetwork(hal.getNetworkIFs(true));
        } catch (Throwable t) {
            log.warn("Unexpected exception during log system config", t);
        }
        if (NativeUtils.IS_OS_LINUX) {
            printLibcVersion();
        }
    }

    private static void printProcessor(final CentralProcessor processor) {
        final CentralProcessor.ProcessorIdentifier cpuId = processor.getProcessorIdentifier();
        log.info("Processor: " + cpuId.getName());
        log.info("Processor Identifier: " + cpuId.getIdentifier());
        log.info(processor.getPhysicalProcessorCount() + " physical CPU(s)");
        log.info(processor.getLogicalProcessorCount() + " logical CPU(s)");
    }

    private static void printOSInfo(OperatingSystem os) {
        log.info("OS: " + os.getManufacturer() + " " + os.getFamily());
        log.info("OS Version: " + os.getVersionInfo());
    }

    /**
     * The first line of "ldd --version" is tried first. If it is empty, the C library is loaded
     * through JNA and gnu_get_libc_version is called, and the handle is disposed in finally even
     * if the call fails. "unknown" is used only when no library instance is returned.
     */
    private static void printLibcVersion() {
        try {
            String version = ExecutingCommand.getFirstAnswer("ldd --version");
            if (StringUtils.isEmpty(version)) {
                NativeLibrary libc = NativeLibrary.getInstance(Platform.C_LIBRARY_NAME);
                if (libc != null) {
                    try {
                        version = libc.getFunction("gnu_get_libc_version").invokeString(null, false);
                    } finally {
                        libc.dispose();
                    }
                } else {
                    version = "unknown";
                }
            }
            log.info("libc: " + version);
        } catch (Throwable t) {
            log.warn("libc: " + t);
        }
    }

    /**
     * This catch covers failures in the iteration itself. Failures for a single interface are
     * caught inside printInterface, so the remaining interfaces still print.
     */
    private static void printNetwork(List<NetworkIF> netIFs) {
        try {
            netIFs.forEach(AppContextListener::printInterface);
        } catch (Throwable t) {
            log.warn("NetworkInterfaces get failed", t);
        }
    }

    private static void printInterface(NetworkIF netIf) {
        try {
            NetworkInterface nif = netIf.queryNetworkInterface();
            // Builds one line per interface, for example "eth0:2 up mtu:1500 speed: 1000000000".
            // The ":index" part is left out when the index is -1, and each flag word carries its
            // own trailing space.
            log.info(getInterfaceName(nif)
                    + (nif.getIndex() != -1 ? ":" + nif.getIndex() : "")
                    + " "
                    + (nif.isUp() ? "up " : "down ")
                    + (nif.isLoopback() ? "loopback " : "")
                    + (nif.isVirtual() ? "virt " : "")
                    + (nif.isPointToPoint() ? "p2p " : "")
                    + "mtu:" + netIf.getMTU()
                    + " speed: " + netIf.getSpeed()
            );
            final List<InterfaceAddress> addresses = nif.getInterfaceAddresses();
            for (InterfaceAddress address : addresses) {
                // Each address is printed as address/prefix, with the broadcast address in
                // brackets when one exists. Java returns no broadcast address for IPv6, so IPv6
                // entries have no bracket.
                log.info(ByteUtils.byteArrayToString(address.getAddress().getAddress()) + "/"
                        + address.getNetworkPrefixLength()
                        + (address.getBroadcast() != null
                        ? "[" + ByteUtils.byteArrayToString(address.getBroadcast().getAddress()) + "]"
                        : ""));
            }
            // Sub-interfaces are wrapped as OSHI NetworkIF objects and printed recursively. On
            // systems other than Linux or Windows, toNetworkIF throws instead.
            Enumeration<NetworkInterface> subNetIfs = nif.getSubInterfaces();
            for (NetworkInterface subIf : Collections.list(subNetIfs)) {
                printInterface(toNetworkIF(subIf));
            }
        } catch (Exception e) {
            log.warn(netIf.getName() + " log failed: " + e);
        }
    }

    /**
     * The display name is appended in parentheses only when it is non-empty and differs from the
     * name, for example "eth0 (Ethernet adapter)".
     */
    private static String getInterfaceName(NetworkInterface nif) {
        final StringBuilder buf = new StringBuilder(nif.getName());
        if (StringUtils.isNotEmpty(nif.getDisplayName())
                && !nif.getDisplayName().equals(nif.getName())) {
            buf.append(" (").append(nif.getDisplayName()).append(')');
        }

        return buf.toString();
    }

    /**
     * Picks the OSHI NetworkIF implementation that matches the OS flags from NativeUtils.
     */
    private static NetworkIF toNetworkIF(NetworkInterface nif) throws InstantiationException {
        if (NativeUtils.IS_OS_LINUX) {
            return new LinuxNetworkIF(nif);
        } else if (NativeUtils.IS_OS_WINDOWS) {
            return new WindowsNetworkIF(nif);
        }

        throw new NfiException("Unsupported OS");
    }
}
