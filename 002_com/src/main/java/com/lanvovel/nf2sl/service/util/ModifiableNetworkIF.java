/*
 * Extends the oshi NetworkIF so the MTU can be overridden: setNetworkInterface seeds it from the
 * superclass, setMtu replaces it, and on Windows statistics are refreshed through
 * WindowsInterfaceUtils instead of the superclass.
 */
package com.lanvovel.nf2sl.service.util;

import java.net.NetworkInterface;

import oshi.hardware.NetworkIF;

public class ModifiableNetworkIF extends NetworkIF {
	private static final long serialVersionUID = 2034808259594451232L;

	private int mtu;

	public ModifiableNetworkIF() {
	}

	@Override
	public void setNetworkInterface(NetworkInterface networkInterface) {
		super.setNetworkInterface(networkInterface);
		this.mtu = super.getMTU();
	}

	@Override
	public int getMTU() {
		return mtu;
	}

	public void setMtu(int mtu) {
		this.mtu = mtu;
	}

	@Override
	public void updateNetworkStats() {
		if (NativeUtils.IS_OS_WINDOWS) {
			WindowsInterfaceUtils.updateInterfaceStat(this);
		} else {
			super.updateNetworkStats();
		}
	}
}
