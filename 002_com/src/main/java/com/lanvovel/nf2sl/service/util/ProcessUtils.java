package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.service.exception.ExecutionException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs external commands to their end and collects their output. Unlike IOUtils, whose wait and
 * stream helpers it shares, failures carry the command's exit code, and a caller may ask to get
 * the output of a failed command instead of an exception.
 */
public final class ProcessUtils {

    private static final long PROCESS_TIMEOUT = 2 * 60_000L;

    private ProcessUtils() {
    }

    public static String readProcessOutput(Process p, String userInput) {
        return readProcessOutput(p, userInput, PROCESS_TIMEOUT);
    }

    public static String readProcessOutput(Process p, String userInput, long timeout) {
        return readProcessOutput(p, userInput, timeout, false);
    }

    /**
     * Writes userInput (if not null) to the process, waits up to timeout ms for it to end and
     * returns its standard output. The process is destroyed on return.
     *
     * @param ignoreErrors true to return the output even after a timeout, a non-zero exit code or
     *                     error output
     * @throws ExecutionException if the command fails (error output, timeout, non-zero exit code
     *                            as error code) and errors aren't ignored
     */
    public static String readProcessOutput(Process p, String userInput, long timeout, boolean ignoreErrors) {
        try {
            // both streams are consumed concurrently so the process doesn't block on full buffers
            StreamConsumer stdout = new StreamConsumer(p.getInputStream(), "STDOUT");
            StreamConsumer stderr = new StreamConsumer(p.getErrorStream(), "STDERR");
            stdout.start();
            stderr.start();

            if (userInput != null) {
                try (OutputStream output = p.getOutputStream()) {
                    output.write(userInput.getBytes());
                } catch (IOException e) {
                    throw new ExecutionException("Process output stream write failed: " + e.getMessage(), e);
                }
            }

            int exitCode = waitForProcess(p, timeout);
            IOUtils.waitFor(stdout, 2000L);
            IOUtils.waitFor(stderr, 2000L);
            if (ignoreErrors) {
                return stdout.getValue();
            }

            for (StreamConsumer c : new StreamConsumer[] {stdout, stderr}) {
                if (c.getErrorMessage() != null) {
                    throw new ExecutionException("Process stream read failed: " + c.getErrorMessage());
                }
            }
            String err = stderr.getValue().trim();
            if (exitCode == Integer.MIN_VALUE) {
                throw new ExecutionException("Operation stopped by timeout");
            }
            if (!err.isEmpty()) {
                throw new ExecutionException("Operation finished with errors (exit code " + exitCode + "): " + err, exitCode);
            }
            if (exitCode != 0) {
                throw new ExecutionException("Operation finished with unexpected result code: " + exitCode, exitCode);
            }
            return stdout.getValue();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException("Process interrupted unexpectedly: " + e.getMessage(), e);
        } finally {
            p.destroy();
        }
    }

    /**
     * @return the exit code, or Integer.MIN_VALUE if the process outlived timeout ms and was
     * destroyed
     */
    public static int waitForProcess(Process p, long timeout) throws InterruptedException {
        return IOUtils.waitForProcess(p, timeout);
    }
}
