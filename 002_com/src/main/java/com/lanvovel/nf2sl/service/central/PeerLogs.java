/*
 * Downloads a peer's log archive as a zip stream over an INfiClient. open logs in and requests
 * PATH. On success, it ties the response body to a cleanup that closes the response and logs out
 * when the PeerLogs is closed. On an error status or any runtime exception, the same cleanup runs
 * at once and the exception propagates. retry repeats a download attempt up to ATTEMPTS times with
 * a pause between tries.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.client.INfiClient;
import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.web.entity.ExceptionElement;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Response;

import java.io.Closeable;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Downloaded peer logs archive with unified open logic.
 * 
 * <br><b>Example:</b><br>
 * <pre><code>
 * try (PeerLogs logs = PeerLogs.open(peer, client)) {
 *     InputStream zip = logs.getInput();
 *     // read the zip archive
 * }
 * </code></pre>
 */
public final class PeerLogs implements Closeable {

    private static final Log log = LogFactory.getLog(PeerLogs.class);

    public static final String PATH = "/nfirapi/central/internal/logs";
    public static final int ATTEMPTS = 3;
    public static final long PAUSE_MS = 3_000;

    private final NfoPeer peer;
    private final InputStream input;
    private final Runnable end;

    PeerLogs(NfoPeer peer, InputStream input, Runnable end) {
        this.peer = peer;
        this.input = input;
        this.end = end;
    }

    /**
     * Opens peer logs archive: login, GET, close response and logout on failure.
     *
     * @throws NfiException on HTTP error status, with peer controller message if available
     */
    public static PeerLogs open(NfoPeer peer, INfiClient client) {
        // The filter sets a 3000 ms connect timeout on each request made through this client.
        client.addFilter(new ConnectTimeout());
        client.login();
        Response resp = null;
        try {
            resp = client.getResource(PATH).request("application/zip").get();
            if (resp.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new NfiException(failure(resp));
            }
            // A separate variable is needed because resp is reassigned and so cannot be captured
            // by the lambda.
            Response ok = resp;
            // The response stays open until close, because the returned stream reads from its
            // body.
            return new PeerLogs(peer, resp.readEntity(InputStream.class), () -> end(ok, client));
        } catch (RuntimeException e) {
            // resp is null if the request itself threw; end then skips closing and still logs out.
            end(resp, client);
            throw e;
        }
    }

    /**
     * Prefers the peer's error message from the body and falls back to text such as "status 500".
     * A body that cannot be read is only logged at debug level.
     */
    private static String failure(Response resp) {
        String message = null;
        try {
            message = resp.hasEntity() ? resp.readEntity(ExceptionElement.class).getMessage() : null;
        } catch (Exception e) {
            log.debug("Peer error not read: " + e);
        }
        return StringUtils.isNotBlank(message) ? message : "status " + resp.getStatus();
    }

    /**
     * Each failed attempt adds one message to failures. Any exception is retried, including an
     * NfiException thrown by open. After the third failure it throws "msg (attempts: 3)". An
     * interrupt during the pause restores the flag and ends the loop with InterruptedIOException.
     */
    public static <T> T retry(Callable<T> attempt, List<String> failures, long pauseMs) throws InterruptedIOException {
        for (int n = 1; ; n++) {
            try {
                return attempt.call();
            } catch (Exception e) {
                String failure = StringUtils.defaultIfBlank(e.getMessage(), e.toString());
                failures.add(failure);
                if (n >= ATTEMPTS) {
                    throw new NfiException(failure + " (attempts: " + n + ")", e);
                }
                log.info("Peer logs: attempt " + (n + 1) + " of " + ATTEMPTS + " after: " + failure);
                try {
                    Thread.sleep(pauseMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Logs download interrupted");
                }
            }
        }
    }

    public NfoPeer getPeer() {
        return peer;
    }

    public InputStream getInput() {
        return input;
    }

    @Override
    public void close() {
        end.run();
    }

    /**
     * Each step swallows its own exception, so logout is still tried when closing the response
     * fails.
     */
    private static void end(Response resp, INfiClient client) {
        if (resp != null) {
            try { resp.close(); } catch (Exception e) { log.debug("Peer logs response close failed: " + e); }
        }
        try { client.logout(); } catch (Exception e) { log.debug("Peer logout failed: " + e); }
    }

    private static final class ConnectTimeout implements ClientRequestFilter {

        @Override
        public void filter(ClientRequestContext request) {
            // This is the Jersey client property for the connect timeout, in milliseconds.
            request.setProperty("jersey.config.client.connectTimeout", 3000L);
        }
    }
}
