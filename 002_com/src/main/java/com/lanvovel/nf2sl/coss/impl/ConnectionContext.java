/*
 * Holds the per-connection session state: the two cookies and the protocol version stamped onto
 * each new packet, the server handle with its PID and lifecycle state, and an error message.
 * refresh adopts the cookies and version that arrive from the peer. invalidate resets everything
 * to a stopped session with a new random local cookie. State changes pass through setServerState
 * so listeners hear them, and await/signal use a condition of the same lock that lock/unlock
 * manage.
 */
package com.lanvovel.nf2sl.coss.impl;

import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.IServerStateListener;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.service.entity.IPceServer;
import com.lanvovel.nf2sl.service.exception.LockTimeoutException;
import com.lanvovel.nf2sl.service.exception.NfiException;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionContext implements IConnectionContext {

    private static final Log log = LogFactory.getLog(ConnectionContext.class);

    /**
     * Sent in every packet from createPacket; refresh overwrites it with whatever version the peer
     * reports.
     */
    private int protocolVersion = 0x01;

    /**
     * Cookie supplied by the peer; zero means none has been stored since the last invalidate,
     * which refresh treats as first contact.
     */
    private final AtomicInteger hisCookie = new AtomicInteger(); // coss
    
    /**
     * Local cookie, reseeded by invalidate and replaced by refresh when the peer echoes a
     * different value.
     */
    private final AtomicInteger myCookie = new AtomicInteger(); // srv

    private int keepAliveCounter;
    
    private final AtomicBoolean keepAliveSrvRestartEnabled = new AtomicBoolean(true);

	private final AtomicReference<IPceServer> server = new AtomicReference<IPceServer>();

	private volatile int pid = -1;

    private final AtomicReference<ServerState> serverState = new AtomicReference<ServerState>();

    private volatile String errorMessage;

    /**
     * Starts as an empty immutable list so setServerState can iterate before any listeners are
     * injected.
     */
    private List<IServerStateListener> stateListeners = Collections.emptyList();

    private final Lock lock = new ReentrantLock();
    
    private final Condition cond = lock.newCondition();

    /**
     * Milliseconds that lock waits; zero or below makes lock block without limit.
     */
    private final long lockTimeout;

    public ConnectionContext(long lockTimeout) {
        // Runs before the timeout is stored, which does not matter because invalidate only touches
        // session fields; the listener list is still empty, so the first move from null to STOPPED
        // notifies nobody.
        invalidate();
        this.lockTimeout = lockTimeout;
    }

    @Override
    public void invalidate() {
        hisCookie.set(0);
        // nextInt(0xFFFF) yields 0 through 65534, so the new cookie can itself be zero.
        myCookie.set(new Random().nextInt(0xFFFF));
        keepAliveCounter = 0;
        server.set(null);
        // Goes through setServerState so listeners see the drop to STOPPED whenever the state was
        // something else.
        setServerState(ServerState.STOPPED);
        errorMessage = null;
    }

    /**
     * myCookie is the value the peer echoes as ours and hisCookie is the peer's own. With no
     * stored hisCookie, a zero echo is a clean first contact, and a nonzero echo replaces our
     * cookie. With a stored hisCookie, any differing value from the peer wins. Example: stored
     * his=0, mine=500, packet (myCookie=0, hisCookie=77) stores his=77 and keeps mine=500.
     */
    @Override
    public void refresh(int myCookie, int hisCookie, int protocolVersion) {
        int oldHisCookie = this.hisCookie.get();
        if (oldHisCookie == 0) {
            if (myCookie == 0) {
                log.debug("PCE: set hisCookie: " + hisCookie);
            } else {
                log.warn("PCE: unknown hisCookie: " + hisCookie);
                // update in this case
                int oldMyCookie = this.myCookie.getAndSet(myCookie);
                if (oldMyCookie != myCookie) {
                    log.warn("PCE: unexpected myCookie: " + myCookie);
                }
            }
            // Writes only if no other thread changed hisCookie since it was read above, so a
            // concurrent refresh is not overwritten.
            this.hisCookie.compareAndSet(oldHisCookie, hisCookie);
        } else {
            if (oldHisCookie != hisCookie) {
                log.warn("PCE: received new hisCookie: " + hisCookie);
                this.hisCookie.compareAndSet(oldHisCookie, hisCookie);
            }
            if (myCookie != this.myCookie.get()) {
                log.warn("PCE: received wrong myCookie: " + myCookie + ", expected: " + this.myCookie);
                // force usage
                this.myCookie.set(myCookie);
            }
        }
        // The peer's version wins, so later packets from createPacket carry it.
        if (this.protocolVersion != protocolVersion) {
            log.warn("PCE: unexpected protocol version: " + protocolVersion);
            this.protocolVersion = protocolVersion;
        }
    }

	@Override
	public IPceServer getServer() {
		return server.get();
	}

	@Override
	public void setServer(IPceServer server) {
		this.server.set(server);
	}

	@Override
	public int getPID() {
		return pid;
	}

	@Override
	public void setPID(int pid) {
		this.pid = pid;
	}

    @Override
    public Packet createPacket() {
        Packet p = new Packet();
        p.setProtocolVersion(protocolVersion);
        p.setHisCookie(hisCookie.get());
        p.setMyCookie(myCookie.get());
        return p;
    }

    @Override
    public int getAndIncrementKeepAliveCounter() {
        // Returns the value before the increment: from 0, the first call returns 0 and leaves 1.
        return keepAliveCounter++;
    }

	@Override
    public void setKeepAliveCounter(int keepAliveCounter) {
        this.keepAliveCounter = keepAliveCounter;
    }

    @Override
    public ServerState getServerState() {
        return serverState.get();
    }

    @Override
    public void setServerState(ServerState serverState) {
        // Listeners hear only real changes, each in turn; one that fails is logged and skipped.
        if (this.serverState.getAndSet(serverState) != serverState) {
            for (IServerStateListener l : stateListeners) {
                try {
                    l.onChange(pid, serverState);
                } catch (Exception e) {
                    log.warn("Server state listener failed: " + serverState, e);
                }
            }
        }
    }

    public void setServerStateListeners(List<IServerStateListener> stateListeners) {
        this.stateListeners = stateListeners;
    }

	@Override
	public void setConnectedServer(IPceServer server) {
		setServer(server);
        setServerState(ServerState.STARTED);
	}

	@Override
    public boolean isConnected() {
        ServerState s = serverState.get();
        // SEND_WL counts as connected alongside STARTED, while isStarted accepts only STARTED;
        // both also need a server set.
        return server.get() != null && (s == ServerState.STARTED || s == ServerState.SEND_WL);
    }
	
    @Override
    public boolean isStarted() {
        return server.get() != null && serverState.get() == ServerState.STARTED;
    }

    @Override
    public boolean isStarting() {
        ServerState s = serverState.get();
        // Ignores the server, so any state other than these two, such as SEND_WL, counts as
        // starting.
        return s != ServerState.STARTED && s != ServerState.STOPPED;
    }

	@Override
    public void lock() throws LockTimeoutException {
        // With a positive timeout, failing to get the lock in time throws LockTimeoutException,
        // and an interrupt while waiting is wrapped in NfiException; otherwise the wait has no
        // limit.
        if (lockTimeout > 0) {
            try {
                if (!lock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) {
                    throw new LockTimeoutException("NetFlow Optimizer is busy while loading a big data set. "
                            + "Do not restart NFO. Check the blue message for status and try again later.");
                }
            } catch (InterruptedException e) {
                throw new NfiException("Lock interruption", e);
            }
        } else {
            lock.lock();
        }
    }

    @Override
    public void unlock() {
        // Must run on the thread holding the lock, once for each successful lock, since the lock
        // is reentrant.
        lock.unlock();
    }

    @Override
    public void await(long timeout) throws InterruptedException {
        // Caller must hold the lock; await releases it while waiting and takes it back before
        // returning, whether woken by signal, by the timeout or spuriously.
        cond.await(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void signal() {
        // Wakes at most one thread waiting in await; caller must hold the lock.
        cond.signal();
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
    
    @Override
    public void setErrorMessage(String msg) {
        errorMessage = msg;
    }
    
    @Override
    public boolean isKeepAliveSrvRestartEnabled() {
        return keepAliveSrvRestartEnabled.get();
    }
    
    @Override
    public void setKeepAliveSrvRestartEnabled(boolean enable) {
        keepAliveSrvRestartEnabled.set(enable);
    }
}
