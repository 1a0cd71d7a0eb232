/*
 * Static helpers for stream and file copying, timestamped backup and restore, zip extraction, MD5
 * checks, directory creation, file name escaping and running external processes. readProcessOutput
 * starts a StreamConsumer per process output stream, feeds optional input, waits through
 * waitForProcess on a ProcessWorker thread, then checks the readers and the exit code. An exit
 * code of Integer.MIN_VALUE, the ProcessWorker default, stands for a timeout throughout.
 * backupFile adds a '.'-plus-timestamp suffix that restoreBackup strips.
 */
package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.service.exception.ExecutionException;
import com.lanvovel.nf2sl.service.exception.NfiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class IOUtils {
	private static final int DEFAULT_BUFFER = 4096;
	/**
	 * Two minutes in milliseconds (120000), the timeout used by the two-argument
	 * readProcessOutput.
	 */
	private static final long PROCESS_TIMEOUT = 2 * 60_000L;

	/**
	 * Matches any character that is not a word character, '^', '.', '_' or '-'; escapeFileName
	 * turns each into '_', so "a b/c.txt" becomes "a_b_c.txt".
	 */
	private static final Pattern FILE_ESCAPE_PATTERN = Pattern.compile("[^\\w^\\._-]");

	public static final String TMP_DIR = System.getProperty("java.io.tmpdir");


	private IOUtils() {
	}

	/**
	 * Reads src to its end and flushes dest; neither stream is closed, which stays with the
	 * caller.
	 */
	public static void copy(InputStream src, OutputStream dest) throws IOException {
		org.apache.commons.io.IOUtils.copyLarge(src, dest, new byte[DEFAULT_BUFFER]);
		dest.flush();
	}

	/**
	 * Copies the whole file in one channel transfer; FileOutputStream truncates an existing dest
	 * first, and both channels are closed even when the transfer fails.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(src).getChannel();
			destination = new FileOutputStream(dest).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(source);
			org.apache.commons.io.IOUtils.closeQuietly(destination);
		}
	}

	/**
	 * Moves a regular file into bakDir as name.timestamp, counting the millisecond timestamp up
	 * until the name is free: "pkg.zip" at 1000 becomes "pkg.zip.1000", or "pkg.zip.1001" if that
	 * exists. A missing file or a directory gives null.
	 */
	public static File backupFile(File f, String bakDir) throws IOException {
		if (f.isFile()) {
			File pkgBackupDir = new File(bakDir);
			FileUtils.forceMkdir(pkgBackupDir);

			long timestamp = System.currentTimeMillis();
			File pkgBackup;
			do {
				pkgBackup = new File(pkgBackupDir, f.getName() + '.' + timestamp);
				timestamp++;
			} while (pkgBackup.exists());

			FileUtils.moveFile(f, pkgBackup);
			return pkgBackup;
		}
		return null;
	}

	/**
	 * Drops the text after the last '.', so "pkg.zip.1000" moves back into dir as "pkg.zip";
	 * FileUtils.moveFile fails if that file already exists. A null backup gives null.
	 */
	public static File restoreBackup(File bakFile, String dir) throws IOException {
		if (bakFile != null) {
			String fileName = StringUtils.substringBeforeLast(bakFile.getName(), ".");
			File f = new File(dir, fileName);
			FileUtils.moveFile(bakFile, new File(dir, fileName));
			return f;
		}
		return null;
	}

	public static void unzip(File file, String outputDir) throws IOException {
		try {
			byte[] buffer = new byte[DEFAULT_BUFFER];
			ZipFile zipFile = new ZipFile(file);
			try {
				String outputPath = new File(outputDir).getCanonicalPath();
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File entryDestination = new File(outputDir, entry.getName());
					// reject entries that would be written outside the output directory
					String entryPath = entryDestination.getCanonicalPath();
					// An entry is kept only if it resolves to the output directory or inside it;
					// the added separator stops "/out2/x" passing for "/out". An entry named
					// "../x" fails here.
					if (!entryPath.equals(outputPath) && !entryPath.startsWith(outputPath + File.separator)) {
						throw new IOException("Entry is outside of the target dir: " + entry.getName());
					}
					if (entry.isDirectory()) {
						entryDestination.mkdirs();
					} else {
						// Parents are created for every file, since a zip need not list a
						// directory entry before its files.
						entryDestination.getParentFile().mkdirs();
						InputStream in = zipFile.getInputStream(entry);
						OutputStream out = new FileOutputStream(entryDestination);
						try {
							org.apache.commons.io.IOUtils.copyLarge(in, out, buffer);
						} finally {
							org.apache.commons.io.IOUtils.closeQuietly(in);
							org.apache.commons.io.IOUtils.closeQuietly(out);
						}
					}
				}
			} finally {
				try {
					zipFile.close();
				} catch (IOException ignore) {
				}
			}
		} catch (IOException e) {
			// Every failure, including the outside-directory check, is rethrown with the archive
			// name; entries already written stay on disk.
			throw new IOException(file.getName() + " unzip failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Streams the file through a DigestInputStream into a NullOutputStream so the digest sees
	 * every byte, then compares lowercase hex case-sensitively, so an uppercase or null expected
	 * value fails. Read and algorithm errors become NfiException.
	 */
	public static void validateMd5(String expectedMd5, File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(file);
			try {
				is = new DigestInputStream(is, md);
				copy(is, new NullOutputStream());
			} finally {
				is.close();
			}

			byte[] digest = md.digest();
			String actualMd5 = new String(Hex.encodeHex(digest));
			if (!StringUtils.equals(expectedMd5, actualMd5)) {
				throw new NfiException("Wrong md5: expected=" + expectedMd5 + ", actual=" + actualMd5);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new NfiException(e.getMessage(), e);
		} catch (IOException e) {
			throw new NfiException("File can't be read", e);
		}
	}

	/**
	 * Creates the directory with its missing parents. A failure is logged to log, not thrown; the
	 * caller's next use of the directory reports it.
	 */
	public static void createDirectories(Path dir, Log log) {
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			log.warn("Directory can't be created: " + dir + ": " + e);
		}
	}

	public static void createDirectories(File dir, Log log) {
		createDirectories(dir.toPath(), log);
	}

	/**
	 * The canonical path for messages; the absolute path when it can't be resolved.
	 */
	public static String getCanonicalPath(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}

	public static String escapeFileName(String fileName) {
		return FILE_ESCAPE_PATTERN.matcher(fileName).replaceAll("_");
	}

	public static String readProcessOutput(Process p, String userInput) {
		return readProcessOutput(p, userInput, PROCESS_TIMEOUT);
	}

	public static String readProcessOutput(Process p, String userInput, long timeout) {
		int exitCode;
		try {
			// consume process streams concurrently so the process doesn't block on full buffers
			StreamConsumer stdout = new StreamConsumer(p.getInputStream(), "STDOUT");
			StreamConsumer stderr = new StreamConsumer(p.getErrorStream(), "STDERR");
			stdout.start();
			stderr.start();

			// Closing the stream after writing lets the process see the end of its input; the
			// readers already run, so a process writing while it reads doesn't stall.
			if (userInput != null) {
				try (OutputStream output = p.getOutputStream()) {
					output.write(userInput.getBytes());
					output.flush();
				} catch (IOException e) {
					throw new ExecutionException("Process output stream write failed: " + e.getMessage(), e);
				}
			}

			// process result
			exitCode = waitForProcess(p, timeout);

			// Each reader gets up to 2 seconds to finish after the process ends and is interrupted
			// past that.
			waitFor(stdout, 2000L);
			waitFor(stderr, 2000L);

			checkStreamErrors(stdout);
			checkStreamErrors(stderr);

			// handle result code and error output
			String err = stderr.getValue().trim();
			if (!err.isEmpty()) {
				throw new ExecutionException("Operation finished with errors (exit code " + exitCode + "): " + err);
			}

			if (exitCode == Integer.MIN_VALUE) {
				throw new ExecutionException("Operation stopped by timeout");
			}
			if (exitCode != 0) {
				throw new ExecutionException("Operation finished with unexpected result code: " + exitCode);
			}

			return stdout.getValue();

		} catch (InterruptedException e) {
			throw new ExecutionException("Process interrupted unexpectedly: " + e.getMessage(), e);
		} finally {
			p.destroy();
		}
	}

	/**
	 * Waits on a ProcessWorker thread rather than directly so the wait can be bounded; that thread
	 * is interrupted once timeout passes.
	 */
	public static int waitForProcess(Process p, long timeout) throws InterruptedException {
		// wait for process result with timeout
		ProcessWorker pWorker = new ProcessWorker(p);
		Thread pThread = new Thread(pWorker);
		pThread.start();

		waitFor(pThread, timeout);

		int exitCode;
		try {
			// exitValue throws IllegalThreadStateException while the process still runs, which is
			// how a timeout is detected.
			exitCode = p.exitValue();
		} catch (IllegalThreadStateException e) {
			// process have not finished. Destroy it.
			p.destroy();
			// After a timeout this is normally Integer.MIN_VALUE, the worker's initial value.
			exitCode = pWorker.getExitCode();
		}
		return exitCode;
	}

	public static void waitFor(Thread t, long timeout) throws InterruptedException {
		t.join(timeout);

		// if the thread is still alive, timeout was reached: interrupt it
		if (t.isAlive()) {
			t.interrupt();
		}
	}

	// check for io/errors in stream readers
	private static void checkStreamErrors(StreamConsumer consumer) throws InterruptedException {
		String errMsg = consumer.getErrorMessage();
		if (errMsg != null) {
			throw new ExecutionException("Process stream read failed: " + errMsg);
		}
	}

}
