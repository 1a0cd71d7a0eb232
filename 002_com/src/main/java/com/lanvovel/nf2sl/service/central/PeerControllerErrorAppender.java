/*
 * Forwards each log event it receives, as an immutable copy, to the consumer given at
 * construction; it has no filter or layout, and null events are dropped.
 */
package com.lanvovel.nf2sl.service.central;

import java.util.function.Consumer;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

final class PeerControllerErrorAppender extends AbstractAppender {

    private final Consumer<LogEvent> logEventConsumer;

    PeerControllerErrorAppender(String name, Consumer<LogEvent> logEventConsumer) {
        super(name, null, null, true);
        this.logEventConsumer = logEventConsumer;
    }

    @Override
    public void append(LogEvent event) {
        if (event != null && logEventConsumer != null) {
            // Log4j can reuse mutable event objects, so the copy lets the consumer keep the event
            // after this call returns.
            logEventConsumer.accept(event.toImmutable());
        }
    }

}
