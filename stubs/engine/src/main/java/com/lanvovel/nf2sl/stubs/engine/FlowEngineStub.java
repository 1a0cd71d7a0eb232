// Stand-in for the flow engine (NFO server), not the engine. It asks the web application for its
// configuration over COSS, then answers the web application's requests on its config port from
// what it was sent and what it holds: static configuration, loaded modules and log servers,
// configuration changes, keep-alives and its own counters. It receives NetFlow datagrams on the
// given UDP ports only to count them per exporter. Settings come from system properties, set by
// bin/start.sh from its arguments or environment.
package com.lanvovel.nf2sl.stubs.engine;

import com.lanvovel.nf2sl.stubs.engine.Coss.Packet;
import com.lanvovel.nf2sl.stubs.engine.Coss.Rec;
import com.lanvovel.nf2sl.stubs.engine.Coss.Tlv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FlowEngineStub {

    /** Answer code of a refused configuration change, and the syslog code of its severity. */
    private static final int REFUSED = 22;
    private static final int SEVERITY_ERROR = 3;

    private final String host = System.getProperty("engine.host", "127.0.0.1");
    private final int controllerPort = Integer.getInteger("engine.controllerPort", 20047);
    private final int configPort = Integer.getInteger("engine.configPort", 20048);
    private final String id = System.getProperty("engine.id", "flow-engine-stub");
    private final String moduleReader = System.getProperty("engine.moduleReader", "");
    private final String[] moduleDirs = System.getProperty("engine.moduleDirs", "").split(File.pathSeparator);
    private final String[] mibDirs = System.getProperty("engine.mibDirs", "").split(File.pathSeparator);

    private final int cookie = new Random().nextInt(0xFFFE) + 1;
    private final long startTime = System.currentTimeMillis();

    private final Map<Integer, Tlv> config = new LinkedHashMap<>();
    private final List<Tlv> logServers = new ArrayList<>();
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final Map<InetAddress, AtomicLong> devices = new ConcurrentHashMap<>();
    private long requests;
    private long accepted;
    private long refused;

    private record Policy(int id, String name, String fingerprint, int interval) {
    }

    private static final class Module {
        private int id;
        private final List<Policy> content = new ArrayList<>();
        private final List<Policy> cron = new ArrayList<>();
        private final List<Policy> converters = new ArrayList<>();
        private final Map<Integer, Integer> intervals = new HashMap<>();

        /** Takes the cron intervals of a 217 section: 218 items of ordinal 219 and interval 220. */
        private void setIntervals(Tlv cronSection) {
            if (cronSection != null) {
                for (Tlv item : cronSection.children()) {
                    intervals.put(item.child(219).uint16(), item.child(220).int32());
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new FlowEngineStub().run();
    }

    private void run() throws Exception {
        InetAddress address = InetAddress.getByName(host);
        putString(5, System.getProperty("engine.logDir"));
        putString(6, moduleDirs[0].isEmpty() ? null : moduleDirs[0]);
        putString(20, System.getProperty("engine.pidFile"));
        config.put(24, Tlv.int32(24, 0));

        ServerSocket server = new ServerSocket(configPort, 50, address);
        for (String port : System.getProperty("engine.nfPorts", "").split(",")) {
            if (!port.isBlank()) {
                receiveFlows(new DatagramSocket(Integer.parseInt(port.trim()), address));
            }
        }
        log("Listening on " + server.getLocalSocketAddress() + ", controller " + host + ":" + controllerPort);
        if (!configure()) {
            log("Configuration is not provided by the controller, exit");
            System.exit(1);
        }
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    private void putString(int tlvId, String value) {
        if (value != null) {
            config.put(tlvId, Tlv.string(tlvId, value));
        }
    }

    private void receiveFlows(DatagramSocket socket) {
        log("Receiving flows on " + socket.getLocalSocketAddress());
        new Thread(() -> {
            DatagramPacket p = new DatagramPacket(new byte[65535], 65535);
            try {
                while (true) {
                    socket.receive(p);
                    devices.computeIfAbsent(p.getAddress(), a -> new AtomicLong()).incrementAndGet();
                }
            } catch (IOException e) {
                log("Flow receiving stopped: " + e);
            }
        }).start();
    }

    /**
     * Sends record 4 with its id and no requested types, takes the configuration of record 5, and
     * acknowledges the configuration and the modules with two success codes in record 7.
     */
    private boolean configure() throws Exception {
        Socket socket = null;
        for (int i = 1; socket == null; i++) {
            try {
                socket = new Socket(host, controllerPort);
            } catch (IOException e) {
                if (i == 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            new Packet(cookie, 0, List.of(new Rec(4, List.of(Tlv.string(1, id), Tlv.uint16List(25, List.of())))))
                    .write(out);
            Packet answer = Packet.read(in);
            Rec conf = answer != null ? answer.record(5) : null;
            if (conf == null) {
                return false;
            }
            synchronized (this) {
                for (Tlv t : conf.tlvs()) {
                    if (t.children() == null) {
                        config.put(t.type(), t);
                    } else {
                        apply(t);
                    }
                }
            }
            log("Configured: " + config.keySet() + ", modules " + modules.keySet() + ", log servers "
                    + logServers.size());
            new Packet(cookie, answer.sender(), List.of(new Rec(7, List.of(Tlv.int32(0, 0), Tlv.int32(0, 0)))))
                    .write(out);
            return true;
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            Packet request;
            while ((request = Packet.read(in)) != null) {
                new Packet(cookie, request.sender(), answer(request)).write(out);
            }
        } catch (IOException e) {
            log("Request failed: " + e);
        }
    }

    private synchronized List<Rec> answer(Packet request) {
        requests++;
        List<Rec> answer = new ArrayList<>();
        for (Rec r : request.records()) {
            switch (r.type()) {
                case 4 -> answer.add(new Rec(5, asked(Coss.find(r.tlvs(), 25))));
                case 6 -> {
                    List<Tlv> messages = new ArrayList<>();
                    r.tlvs().forEach(t -> messages.addAll(change(t)));
                    answer.add(new Rec(7, messages));
                }
                case 10 -> answer.add(new Rec(11, List.of(Tlv.int32(19, Coss.find(r.tlvs(), 19).int32() + 1))));
                case 14 -> answer.add(new Rec(15, List.of(Tlv.section(52, Mibs.oids(mibDirs)))));
                default -> log("Record " + r.type() + " taken");
            }
        }
        return answer;
    }

    /** Answers the requested types; those it does not hold are listed in TLV 26. */
    private List<Tlv> asked(Tlv ids) {
        List<Tlv> answer = new ArrayList<>();
        List<Integer> unsupported = new ArrayList<>();
        for (int tlvId : ids != null ? ids.uint16List() : List.<Integer>of()) {
            switch (tlvId) {
                case 38, 39, 42, 43 -> answer.add(serverInfo(tlvId));
                case 41 -> answer.add(commonStatistics());
                case 58 -> answer.add(Tlv.leaf(58, deviceStatistics()));
                default -> {
                    if (config.containsKey(tlvId)) {
                        answer.add(config.get(tlvId));
                    } else {
                        unsupported.add(tlvId);
                    }
                }
            }
        }
        if (!unsupported.isEmpty()) {
            answer.add(Tlv.uint16List(26, unsupported));
        }
        return answer;
    }

    private List<Tlv> change(Tlv t) {
        String error = apply(t);
        if (error == null) {
            accepted++;
            return List.of(Tlv.int32(0, 0));
        }
        refused++;
        log("Refused: " + error);
        return List.of(Tlv.int32(0, REFUSED), Tlv.int32(1, SEVERITY_ERROR), Tlv.string(2, error));
    }

    /** Applies one configuration TLV; returns why it is refused, or null. */
    private String apply(Tlv t) {
        if (t.children() != null) {
            Tlv lib = t.child(200);
            switch (t.type()) {
                case 9 -> {
                    Tlv server = t.child(390);
                    if (server == null) {
                        return "Log server is not provided";
                    }
                    logServers.add(server);
                    return null;
                }
                case 28, 29 -> {
                    if (lib == null) {
                        return "Module library is not provided";
                    }
                    Module m = readModule(lib.text(), t.type() == 28);
                    m.setIntervals(t.child(217));
                    modules.put(lib.text(), m);
                    return null;
                }
                // content policy ranks are taken as sent
                case 40 -> {
                    return null;
                }
                default -> {
                    // services ("svc:" names) are the engine's own, always loaded
                    if (lib != null && lib.text().startsWith("svc:")) {
                        return null;
                    }
                    Module m = lib != null ? modules.get(lib.text()) : null;
                    if (m == null) {
                        return "Module is not loaded: " + (lib != null ? lib.text() : t.type());
                    }
                    m.setIntervals(t.child(217));
                    return null;
                }
            }
        }
        switch (t.type()) {
            case 10 -> {
                return logServers.removeIf(s -> sameServer(s, t)) ? null : "Log server is not configured";
            }
            case 30, 31 -> {
                return modules.remove(t.text()) != null ? null : "Module is not loaded: " + t.text();
            }
            default -> {
                if (!config.containsKey(t.type())) {
                    return "Unsupported configuration parameter: " + t.type();
                }
                config.put(t.type(), t);
                return null;
            }
        }
    }

    /** Same type, address and port: the first 262 bytes of the log server value. */
    private static boolean sameServer(Tlv a, Tlv b) {
        return Arrays.equals(a.value(), 0, 262, b.value(), 0, 262);
    }

    /**
     * Reads the module's metadata with the module-reader program, as the engine reads a library it
     * loads. Without the program or the file the module is held by name only.
     */
    private Module readModule(String name, boolean converter) {
        Module m = new Module();
        for (String dir : moduleDirs) {
            File f = new File(dir, name);
            if (moduleReader.isEmpty() || !f.isFile()) {
                continue;
            }
            try {
                Process p = new ProcessBuilder(moduleReader, converter ? "-cmodule" : "-pmodule", f.getAbsolutePath())
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                byte[] xml = p.getInputStream().readAllBytes();
                p.waitFor();
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(xml));
                if (converter) {
                    m.converters.addAll(policies(doc.getDocumentElement(), "converter", "id"));
                } else {
                    m.id = Integer.parseInt(text((Element) doc.getElementsByTagName("attr").item(0), "id"));
                    m.content.addAll(policies(group(doc, "contentPoliciesGroup"), "policy", "ordinal"));
                    m.cron.addAll(policies(group(doc, "kronPoliciesGroup"), "policy", "ordinal"));
                }
            } catch (Exception e) {
                log("Module " + f + " can't be read: " + e);
            }
            break;
        }
        return m;
    }

    private static Element group(Document doc, String tag) {
        return (Element) doc.getElementsByTagName(tag).item(0);
    }

    private static List<Policy> policies(Element parent, String tag, String idTag) {
        List<Policy> list = new ArrayList<>();
        NodeList nodes = parent != null ? parent.getElementsByTagName(tag) : null;
        for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            String interval = text(e, "default");
            list.add(new Policy(Integer.parseInt(text(e, idTag)), text(e, "name"), text(e, "fingerprint"),
                    interval != null ? Integer.parseInt(interval) : 0));
        }
        return list;
    }

    private static String text(Element e, String tag) {
        NodeList nodes = e.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    /** 38 content policies, 39 cron policies, 42 converters, 43 log servers. */
    private Tlv serverInfo(int section) {
        List<Tlv> items = new ArrayList<>();
        for (Module m : modules.values()) {
            switch (section) {
                case 38 -> m.content.forEach(p -> items.add(Tlv.section(300, List.of(
                        Tlv.leaf(301, HexFormat.of().parseHex(p.fingerprint())), Tlv.uint16(302, m.id),
                        Tlv.uint16(303, p.id()), Tlv.string(305, p.name())))));
                case 39 -> m.cron.forEach(p -> items.add(Tlv.section(310, List.of(
                        Tlv.uint16(311, m.id), Tlv.uint16(312, p.id()),
                        Tlv.int32(316, m.intervals.getOrDefault(p.id(), p.interval())), Tlv.string(317, p.name())))));
                case 42 -> m.converters.forEach(c -> items.add(Tlv.section(318, List.of(
                        Tlv.leaf(319, HexFormat.of().parseHex(c.fingerprint())), Tlv.uint16(320, c.id()),
                        Tlv.string(321, c.name())))));
                default -> {
                }
            }
        }
        if (section == 43) {
            logServers.forEach(s -> items.add(Tlv.section(322, List.of(Tlv.leaf(323, s.value())))));
        }
        return Tlv.section(section, items);
    }

    private Tlv commonStatistics() {
        long flows = devices.values().stream().mapToLong(AtomicLong::get).sum();
        return Tlv.section(41, List.of(
                statistic("Uptime, seconds", uptimeSeconds()),
                statistic("Requests", requests),
                statistic("Configuration changes accepted", accepted),
                statistic("Configuration changes refused", refused),
                statistic("Modules loaded", modules.size()),
                statistic("Log servers", logServers.size()),
                statistic("Flow datagrams received", flows)));
    }

    private static Tlv statistic(String description, long value) {
        return Tlv.section(350, List.of(Tlv.string(351, description), Tlv.int64(352, value)));
    }

    /** 36 bytes a device: service id, 16-byte address, total datagrams, datagrams per second. */
    private byte[] deviceStatistics() {
        Map<InetAddress, Long> counts = new HashMap<>();
        devices.forEach((a, n) -> counts.put(a, n.get()));
        long seconds = Math.max(1, uptimeSeconds());
        ByteBuffer b = ByteBuffer.allocate(counts.size() * 36);
        counts.forEach((a, n) -> {
            byte[] ip = a.getAddress();
            b.putInt(0);
            if (ip.length == 4) {
                b.put(new byte[10]).putShort((short) 0xFFFF);
            }
            b.put(ip).putLong(n).putLong(n / seconds);
        });
        return b.array();
    }

    private long uptimeSeconds() {
        return (System.currentTimeMillis() - startTime) / 1000;
    }

    private static void log(String msg) {
        System.out.println(Instant.now() + " " + msg);
    }
}
