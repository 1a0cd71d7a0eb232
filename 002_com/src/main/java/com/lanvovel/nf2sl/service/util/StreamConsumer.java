/*
 * A daemon thread that reads one input stream to its end into memory, then publishes the text and
 * any error message. run holds the lock for its whole duration, so getValue and getErrorMessage
 * wait until reading has finished, giving up after 5 seconds with LockTimeoutException. When the
 * stream wraps a FileInputStream, reading goes through its FileChannel, otherwise through
 * IOUtils.copy.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.service.exception.LockTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamConsumer extends Thread {
	private static final Log log = LogFactory.getLog(StreamConsumer.class);

	private final InputStream input;
	private volatile String value = null;
	private volatile String errorMsg = null;
	private final Lock lock = new ReentrantLock();

	public StreamConsumer(InputStream input, String name) {
		super(name);
		this.input = input;
		// Daemon, so a reader blocked on a stream never keeps the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void interrupt() {
		log.warn(getName() + " force interrupted");
		super.interrupt();
	}

	public String getValue() throws InterruptedException {
		return syncGet(() -> value);
	}

	public String getErrorMessage() throws InterruptedException {
		return syncGet(() -> errorMsg);
	}

	private String syncGet(Supplier<String> s) throws InterruptedException {
		// Before run has taken the lock this returns the initial null.
		if (lock.tryLock(5, TimeUnit.SECONDS)) {
			try {
				return s.get();
			} finally {
				lock.unlock();
			}
		}
		throw new LockTimeoutException(getName() + " thread is blocked");
	}

	@Override
	public void run() {
		lock.lock();
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			try {
				copy(output);
			} catch (ClosedChannelException e) {
				// An interrupt closes a FileChannel with ClosedByInterruptException, a
				// ClosedChannelException subclass, so a forced stop keeps the output read so far
				// and records no error.
				if (log.isDebugEnabled()) log.debug(getName() + " channel closed");
			} catch (Throwable e) {
				// any read error is critical (including OOM)
				log.warn(getName() + " stream copy exception: " + e);
				if (log.isDebugEnabled()) log.warn(e, e);

				// Set before value, so a failed read still publishes the partial output along with
				// the message.
				errorMsg = e.getMessage();
			}

			// Decoded with the platform default charset.
			value = output.toString();
			if (log.isDebugEnabled()) log.debug(getName() + " output:\n" + value);

		} finally {
			lock.unlock();
		}
	}

	private void copy(OutputStream output) throws IOException {
		synchronized (input) {
			FileChannel inChannel = extractChannel(input);
			if (inChannel != null) {
				copyChannel(output, inChannel);
				return;
			}
		}
		IOUtils.copy(input, output);
	}

	private void copyChannel(OutputStream output, FileChannel inChannel) throws IOException {
		WritableByteChannel outChannel = Channels.newChannel(output);
		ByteBuffer buf = ByteBuffer.allocate(256);

		while (inChannel.read(buf) != -1) {
			buf.flip();
			outChannel.write(buf);
			buf.clear();
		}
	}

	/**
	 * Unwraps filter streams and returns the file channel of an underlying FileInputStream, or null.
	 */
	public static FileChannel extractChannel(InputStream in) {
		// Reads the in field of each FilterInputStream layer by reflection; any failure, such as
		// refused access, is logged and gives null, which makes copy fall back to the plain stream
		// copy.
		if (in instanceof FilterInputStream) {
			try {
				Field f = FilterInputStream.class.getDeclaredField("in");
				f.setAccessible(true);
				do {
					in = (InputStream) f.get(in);
				} while (in instanceof FilterInputStream);

				return (in instanceof FileInputStream) ? ((FileInputStream) in).getChannel() : null;
			} catch (Throwable e) {
				// security exceptions and etc
				log.warn("Channel exception: " + e.getMessage());
				return null;
			}
		} else {
			return null;
		}
	}

}
