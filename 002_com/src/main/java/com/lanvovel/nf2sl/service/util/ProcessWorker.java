/*
 * Blocks in Process.waitFor on its own thread and stores the exit code, which stays
 * Integer.MIN_VALUE until the process ends; an interrupt destroys the process instead.
 */
package com.lanvovel.nf2sl.service.util;

import java.util.concurrent.atomic.AtomicInteger;

class ProcessWorker implements Runnable {
	private final Process process;
	private final AtomicInteger exitCode = new AtomicInteger(Integer.MIN_VALUE);

	public ProcessWorker(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		try {
			int code = process.waitFor();
			exitCode.set(code);
		} catch (InterruptedException ignore) {
			// force process destroy
			process.destroy();
		}
	}

	public int getExitCode() {
		return exitCode.get();
	}
}
