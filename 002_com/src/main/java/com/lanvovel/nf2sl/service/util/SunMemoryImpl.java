package com.lanvovel.nf2sl.service.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import oshi.hardware.GlobalMemory;

/**
 * GlobalMemory backed by the JVM's OperatingSystemMXBean; values are in bytes.
 */
public class SunMemoryImpl implements GlobalMemory {
	private final OperatingSystemMXBean system;


	public SunMemoryImpl() {
		// Needs the JVM to supply the com.sun.management variant of the bean, or the cast fails
		// here.
		this.system = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}


	@Override
	public long getTotal() {
		return system.getTotalPhysicalMemorySize();
	}

	@Override
	public long getAvailable() {
		return system.getFreePhysicalMemorySize();
	}

	@Override
	public long getSwapTotal() {
		return system.getTotalSwapSpaceSize();
	}

	@Override
	public long getSwapUsed() {
		// Used swap is total minus free.
		return system.getTotalSwapSpaceSize() - system.getFreeSwapSpaceSize();
	}
}
