/*
 * Installs one appender on the Log4j root logger per process and turns ERROR and FATAL events into
 * PeerLogError records in whichever buffer is bound at that moment. Callers bind a buffer before
 * the work they want to watch and unbind it afterwards; binding a new buffer replaces the old one
 * and empties the new one. Each record gets a UTC timestamp, a short source name built from the
 * logger name, a message combined with any exception text, and an id unique within the process.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.entity.PeerLogError;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public final class PeerControllerLogErrorBridge {

    private static final Log log = LogFactory.getLog(PeerControllerLogErrorBridge.class);

    private static final String APPENDER_NAME = "peer-controller-error-bridge";
    private static final String NFO_CONTROLLER_PREFIX = "nfo_controller:";
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS 'UTC'").withZone(ZoneOffset.UTC);

    /**
     * Holds at most one buffer; null means events are dropped.
     */
    private static final AtomicReference<PeerLogErrorBuffer> CURRENT_BUFFER = new AtomicReference<>();
    private static final AtomicLong EVENT_SEQUENCE = new AtomicLong();
    /**
     * Stays false after a failed install, so the next bind or isInstalled call tries again.
     */
    private static volatile boolean installed;

    private PeerControllerLogErrorBridge() {
    }

    public static boolean bind(PeerLogErrorBuffer buffer) {
        CURRENT_BUFFER.set(buffer);
        if (buffer != null) {
            // each binding starts with an empty buffer
            buffer.clear();
        }
        installIfNeeded();
        return installed;
    }

    public static void unbind(PeerLogErrorBuffer buffer) {
        if (buffer != null) {
            // Clears only if this buffer is still the bound one, so a late unbind of an older
            // buffer cannot detach a newer binding.
            CURRENT_BUFFER.compareAndSet(buffer, null);
        }
    }

    public static boolean isInstalled() {
        installIfNeeded();
        return installed;
    }

    /**
     * Synchronized so concurrent first calls add the appender only once.
     */
    private static synchronized void installIfNeeded() {
        if (installed) {
            return;
        }
        try {
            LoggerContext context = LoggerContext.getContext(false);
            Logger rootLogger = context.getRootLogger();
            // The name check also covers an appender already on the root logger, which is then
            // reused rather than added twice.
            if (!rootLogger.getAppenders().containsKey(APPENDER_NAME)) {
                PeerControllerErrorAppender appender = new PeerControllerErrorAppender(
                        APPENDER_NAME,
                        PeerControllerLogErrorBridge::onLogEvent
                );
                appender.start();
                rootLogger.addAppender(appender);
            }
            installed = true;
            log.info("Peer Controller error bridge installed");
        } catch (Throwable ex) {
            installed = false;
            log.warn("Peer Controller error bridge installation failed. Controller errors will not be transferred to NFO Central", ex);
        }
    }

    private static void onLogEvent(LogEvent event) {
        // The buffer is read once, so an unbind during this event does not change where it goes.
        PeerLogErrorBuffer buffer = CURRENT_BUFFER.get();
        if (buffer == null || event == null || event.getLevel() == null) {
            return;
        }
        // Passes only ERROR and more severe levels such as FATAL.
        if (!event.getLevel().isMoreSpecificThan(Level.ERROR)) {
            return;
        }
        try {
            String timestamp = TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(event.getTimeMillis()));
            String source = buildSource(event.getLoggerName());
            String message = buildMessage(event);
            // Events with neither message text nor an exception are skipped.
            if (StringUtils.isBlank(message)) {
                return;
            }
            // The sequence keeps ids apart within one millisecond: two events at 1000 ms get ids
            // ending in 1000|1 and 1000|2.
            String id = "nfo_controller|" + event.getTimeMillis() + "|" + EVENT_SEQUENCE.incrementAndGet();
            buffer.offer(new PeerLogError(id, timestamp, source, message));
        } catch (Throwable ignore) {
            // Log diagnostics must never interfere with the application path
        }
    }

    private static String buildSource(String loggerName) {
        if (StringUtils.isBlank(loggerName)) {
            return "nfo_controller";
        }
        // For a logger named a.b.Worker the source is nfo_controller:Worker; a name without dots
        // is used whole.
        int idx = loggerName.lastIndexOf('.');
        String shortName = idx >= 0 ? loggerName.substring(idx + 1) : loggerName;
        return NFO_CONTROLLER_PREFIX + shortName;
    }

    private static String buildMessage(LogEvent event) {
        String message = null;
        if (event.getMessage() != null) {
            message = StringUtils.trimToNull(event.getMessage().getFormattedMessage());
        }
        Throwable thrown = event.getThrown();
        if (thrown == null) {
            return message;
        }
        String thrownText = thrown.getClass().getName();
        if (StringUtils.isNotBlank(thrown.getMessage())) {
            thrownText += ": " + thrown.getMessage();
        }
        if (StringUtils.isBlank(message)) {
            return thrownText;
        }
        // For the message "Sync failed" with an IOException "timeout", the result is "Sync failed:
        // java.io.IOException: timeout"; a message that already contains that text is kept
        // unchanged, so it is not repeated.
        if (message.contains(thrownText)) {
            return message;
        }
        return message + ": " + thrownText;
    }

}
