/*
 * Ties one error buffer to two producers: the file reader it creates and
 * PeerControllerLogErrorBridge. Senders drain the buffer through batch and ack calls. close
 * unbinds the buffer from the bridge before clearing it.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.IConfigurationManager;
import com.lanvovel.nf2sl.service.entity.PeerLogError;

import java.util.Collection;
import java.util.List;

public class PeerLogErrorsCollector {

    private final PeerLogErrorBuffer buffer;
    private final PeerFileLogErrorsReader externalProcessLogReader;

    public PeerLogErrorsCollector(IConfigurationManager configManager, List<String> externalProcessLogSpecs,
                                  int maxPending, int maxBatchSize, boolean startAtEndOnFirstScan) {
        this.buffer = new PeerLogErrorBuffer(maxPending, maxBatchSize);
        // The bridge is bound in the constructor, so each collector should be closed to call
        // unbind.
        PeerControllerLogErrorBridge.bind(buffer);
        this.externalProcessLogReader = new PeerFileLogErrorsReader(
            configManager, externalProcessLogSpecs, startAtEndOnFirstScan, buffer);
    }

    public void scan() {
        externalProcessLogReader.scan();
    }

    public List<PeerLogError> getPendingErrorsBatch() {
        return buffer.getPendingErrorsBatch();
    }

    public void offerOrReplaceDuplicate(PeerLogError error) {
        buffer.offerOrReplaceDuplicate(error);
    }

    public void ackPending(Collection<PeerLogError> sent) {
        buffer.ackPending(sent);
    }

    public void close() {
        PeerControllerLogErrorBridge.unbind(buffer);
        // Any pending entries that were never acknowledged are discarded.
        buffer.clear();
    }
}
