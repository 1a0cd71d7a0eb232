package com.lanvovel.output;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the output library's UDP syslog receiver: it binds its address while it has
 * consumers and hands every datagram, as one UTF-8 message without trailing white space, to each
 * of them. When the last consumer leaves it closes and tells its pool (onRemove).
 */
public class UdpSyslogServer {

    private final InetSocketAddress address;
    private final Consumer<InetSocketAddress> onRemove;
    private final List<Consumer<String>> consumers = new CopyOnWriteArrayList<>();
    private DatagramSocket socket;

    public UdpSyslogServer(InetSocketAddress address, Consumer<InetSocketAddress> onRemove) {
        this.address = address;
        this.onRemove = onRemove;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    synchronized void add(Consumer<String> consumer) {
        if (socket == null) {
            try {
                socket = new DatagramSocket(address);
            } catch (IOException e) {
                throw new UncheckedIOException("Syslog receiver bind failed: " + address, e);
            }
            DatagramSocket s = socket;
            Thread t = new Thread(() -> receive(s), "syslog-udp-" + address);
            t.setDaemon(true);
            t.start();
        }
        consumers.add(consumer);
    }

    void remove(Consumer<String> consumer) {
        boolean last;
        // onRemove is called outside this lock: the pool calls stop() while holding its own.
        synchronized (this) {
            consumers.remove(consumer);
            last = consumers.isEmpty();
            if (last) {
                stop();
            }
        }
        if (last) {
            onRemove.accept(address);
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buf = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!s.isClosed()) {
            try {
                packet.setLength(buf.length);
                s.receive(packet);
            } catch (IOException e) {
                continue;
            }
            String message = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).stripTrailing();
            consumers.forEach(c -> c.accept(message));
        }
    }
}
