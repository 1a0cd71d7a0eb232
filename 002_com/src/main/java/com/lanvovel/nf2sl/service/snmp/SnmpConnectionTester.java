/*
 * Tests whether an SNMP agent at one UDP address answers, using either a single GET or a walk of a
 * subtree. The constructor checks an SnmpRequest and the credentials and stores them in final
 * fields. Each public call opens its own Snmp session with configureSnmp and gets a Target from
 * buildTarget; a GET also builds its PDU with buildRequest. The session is closed when the call
 * ends. Results come back as text, one binding per line written by append, plus a count of
 * bindings. The walk runs asynchronously through TreeUtils, so the calling thread blocks on the
 * TreeListenerImpl monitor until the walk reports that it has finished.
 */
package com.lanvovel.nf2sl.service.snmp;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.SnmpRequest;
import com.lanvovel.nf2sl.service.entity.SnmpResponse;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.SnmpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeListener;
import org.snmp4j.util.TreeUtils;

public class SnmpConnectionTester {
    private final InetAddress address;
    private final int port;
    private final SnmpCredentials cred;
    /**
     * Null when the request lists no OIDs, so that GET and walk fall back to their own default
     * OIDs.
     */
    private final List<OID> oids;
    private final int retries;
    private final long timeout;

    public SnmpConnectionTester(SnmpRequest req, SnmpCredentials cred) {
        if (StringUtils.isEmpty(req.getAddress())) {
            throw new IllegalArgumentException("Address is a required field");
        }
        // Guava's InetAddresses.forString accepts only IP literals and throws
        // IllegalArgumentException for host names, so no DNS lookup happens here.
        address = InetAddresses.forString(req.getAddress());

        if (!InetAddressUtils.isValidPort(req.getPort())) {
            throw new IllegalArgumentException("Invalid SNMP port: " + req.getPort());
        }
        port = req.getPort();

        if (cred == null) {
            throw new IllegalArgumentException("Credentials is a required field");
        }
        this.cred = cred;

        // Each string is parsed by the OID constructor, so dotted text such as "1.3.6.1.2.1.1.5.0"
        // becomes an OID; an empty list is treated the same as null.
        oids = CollectionUtils.isNotEmpty(req.getOids()) ? req.getOids().stream().map(OID::new).toList() : null;

        if (req.getTimeout() <= 0) {
            throw new IllegalArgumentException("Invalid timeout: " + req.getTimeout());
        }
        timeout = (long) req.getTimeout();

        // Zero retries is rejected as well, so at least one retry is always configured.
        if (req.getRetries() <= 0) {
            throw new IllegalArgumentException("Invalid retries: " + req.getRetries());
        }
        retries = req.getRetries();
    }

    public SnmpResponse snmpGet() {
        SnmpResponse response = new SnmpResponse();
        // Try-with-resources closes the session and its UDP transport even when an exception is
        // thrown.
        try (Snmp snmp = configureSnmp()) {
            Target target = buildTarget();
            PDU request = buildRequest();
            // This call blocks until a response arrives or the target's timeout and retries run
            // out.
            ResponseEvent respEvent = snmp.get(request, target);
            if (respEvent != null) {
                // A null response PDU with no error means the request timed out, which is the
                // final else branch.
                if (respEvent.getResponse() != null) {
                    PDU responsePDU = respEvent.getResponse();
                    StringBuilder bld = new StringBuilder();
                    int cnt = 0;
                    for (VariableBinding var : responsePDU.getAll()) {
                        append(bld, var).append('\n');
                        ++cnt;
                    }
                    // A response that has no bindings reports "Empty response" with a count of
                    // zero.
                    response.setText(bld.isEmpty() ? "Empty response" : bld.toString());
                      response.setOidCount(cnt);
                } else if(respEvent.getError() != null) {
                    response.setText("Error: " + respEvent.getError());
                } else {
                    response.setText("Timeout or no response.");
                }
            } else {
                response.setText("Error: An unknown error occurred.");
            }
        } catch (IOException e) {
            throw new NfiException("SNMP GET failed: " + e, e);
        }
        return response;
    }

    public SnmpResponse snmpWalk() {
        try (Snmp snmp = configureSnmp()) {
            Target target = buildTarget();
            TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());

            StringBuilder builder = new StringBuilder();
            // Without configured OIDs the walk starts at root OID 1, so it covers the whole tree
            // the agent exposes.
            OID[] rootOids = oids != null ? oids.toArray(new OID[0]) : new OID[] {new OID(new int[]{1})};
            TreeListenerImpl listener = new TreeListenerImpl(builder);
            // The monitor is taken before the walk starts. Because finished() is synchronized, it
            // cannot call notifyAll until wait() releases the lock, so no notification is lost.
            synchronized (listener) {
                // the walk runs asynchronously; wait until the listener reports completion
                treeUtils.walk(target, rootOids, null, listener);
                try {
                    // This check covers a walk that completes before the wait begins, which would
                    // otherwise block forever.
                    if (!listener.isFinished()) {
                        listener.wait();
                    }
                } catch (InterruptedException e) {
                    // On interrupt the text gathered so far is returned with this note appended,
                    // and the count covers only the bindings already received.
                    builder.append("SNMP walk interrupted");
                }
            }
            return new SnmpResponse(listener.getCount(), builder.toString());
        } catch (IOException e) {
            throw new NfiException("SNMP walk failed: " + e, e);
        }
    }

    /**
     * The caller owns the returned session and must close it, which both public methods do through
     * try-with-resources.
     */
    @SuppressWarnings("java:S2095")
    private Snmp configureSnmp() throws IOException {
        MessageDispatcher md = new MessageDispatcherImpl();
        if (cred.getVersion() == SnmpConstants.version3) {
            // A fresh local engine ID and zero engine boots are used, and every security protocol
            // is enabled, so any auth or privacy protocol the credentials name can be resolved.
            USM usm = new USM(new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.any),
                    new OctetString(MPv3.createLocalEngineID()), 0);
            MPv3 mpv3 = new MPv3(usm);
            md.addMessageProcessingModel(mpv3);
            // The user must be registered after the USM is created so that v3 messages can be
            // authenticated.
            SnmpUtils.registerUser(usm, cred);
        } else if (cred.getVersion() == SnmpConstants.version2c) {
            md.addMessageProcessingModel(new MPv2c());
        } else if (cred.getVersion() == SnmpConstants.version1) {
            md.addMessageProcessingModel(new MPv1());
        } else {
            throw new IllegalArgumentException("Invalid SNMP version: " + cred.getVersion());
        }
        DefaultUdpTransportMapping mapping = new DefaultUdpTransportMapping();
        Snmp snmp = new Snmp(md, mapping);
        try {
            // Listening starts the UDP transport; without it no responses would be received. If it
            // fails, the session is closed before rethrowing so the socket is not leaked.
            snmp.listen();
        } catch (IOException | RuntimeException e) {
            snmp.close();
            throw e;
        }
        return snmp;
    }

    private Target buildTarget() {
        return SnmpUtils.buildTarget(cred, SnmpUtils.getSecurityName(cred),
                new UdpAddress(address, port), retries, timeout);
    }

    private PDU buildRequest() {
        PDU pdu;
        // The version decides the PDU class: SNMPv3 needs a ScopedPDU, v1 needs PDUv1, and v2c
        // uses a plain PDU.
        if (cred.getVersion() == SnmpConstants.version3) {
            pdu = new ScopedPDU();
        } else if (cred.getVersion() == SnmpConstants.version1) {
            pdu = new PDUv1();
        } else {
            pdu = new PDU();
        }
        pdu.setType(PDU.GET);
        // The default GET asks for sysDescr, sysObjectID and sysName.
        List<OID> oids = this.oids != null ? this.oids : List.of(SnmpConstants.sysDescr,
                SnmpConstants.sysObjectID, SnmpConstants.sysName);
        pdu.addAll(oids.stream().map(VariableBinding::new).toList());
        return pdu;
    }

    /**
     * Writes one line body. For example, a sysName binding becomes "1.3.6.1.2.1.1.5.0 OctetString:
     * host1"; when the variable is null, only the OID is written.
     */
    private static StringBuilder append(StringBuilder bld, VariableBinding var) {
        if (var.getOid() != null) {
            bld.append(var.getOid().toDottedString());
        } else {
            bld.append("Unknown OID");
        }
        if (var.getVariable() != null) {
            bld.append(' ').append(var.getVariable().getClass().getSimpleName())
                    .append(": ").append(var.getVariable().toString());
        }
        return bld;
    }

    /**
     * Gathers walk events into the shared builder; every access to its state goes through this
     * object's monitor.
     */
    private static class TreeListenerImpl implements TreeListener {

        private final StringBuilder builder;
        private boolean finished = false;
        private int count;

        public TreeListenerImpl(StringBuilder builder) {
            this.builder = builder;
        }

        @Override
        public synchronized boolean next(TreeEvent event) {
            if (!finished) {
                appendEvent(event);
                return true;
            }
            return false;
        }

        @Override
        public synchronized void finished(TreeEvent event) {
            if (!finished) {
                finished = true;
                appendEvent(event);
            }
            // notifyAll runs even on a repeated finished call, so the waiting caller is always
            // woken.
            notifyAll();
        }

        /**
         * Not synchronized itself, but snmpWalk only calls it while holding this listener's
         * monitor.
         */
        public boolean isFinished() {
            return finished;
        }

        public int getCount() {
            return count;
        }

        /**
         * Only variable bindings add to count; error messages and exceptions are written as text
         * lines but are not counted.
         */
        private void appendEvent(TreeEvent event) {
            if (event.getVariableBindings() != null) {
                for (VariableBinding var : event.getVariableBindings()) {
                    append(builder, var).append('\n');
                    ++count;
                }
            } else if (event.getErrorMessage() != null) {
                builder.append("Error ").append(event.getStatus())
                        .append(": ").append(event.getErrorMessage()).append('\n');
            } else if (event.getException() != null) {
                builder.append(event.getException().toString()).append('\n');
            }
        }

    }

}
