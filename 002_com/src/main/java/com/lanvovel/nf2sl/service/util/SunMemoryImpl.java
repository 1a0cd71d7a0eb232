/*
 * Implements the oshi GlobalMemory view from the JVM's com.sun.management OperatingSystemMXBean,
 * reading physical and swap sizes in bytes on every call. Page size, virtual memory and physical
 * modules aren't available from that bean and come back as 0, null and an empty list.
 */
package com.lanvovel.nf2sl.service.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;

import oshi.hardware.GlobalMemory;
import oshi.hardware.PhysicalMemory;
import oshi.hardware.VirtualMemory;

public class SunMemoryImpl implements GlobalMemory {
	private final OperatingSystemMXBean system;


	public SunMemoryImpl() {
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

	public long getSwapTotal() {
		return system.getTotalSwapSpaceSize();
	}

	public long getSwapUsed() {
		// Used swap is derived as total minus free.
		return system.getTotalSwapSpaceSize() - system.getFreeSwapSpaceSize();
	}

	@Override
	public long getPageSize() {
		return 0;
	}

	/**
	 * The JVM bean gives no virtual memory view; callers then report no swap.
	 */
	@Override
	public VirtualMemory getVirtualMemory() {
		return null;
	}

	@Override
	public List<PhysicalMemory> getPhysicalMemory() {
		return Collections.emptyList();
	}
}
