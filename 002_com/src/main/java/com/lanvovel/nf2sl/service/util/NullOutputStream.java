/*
 * Discards every byte written, serving as a sink when only reading matters.
 */
package com.lanvovel.nf2sl.service.util;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {
	@Override
	public void write(int b) {
	}
}
