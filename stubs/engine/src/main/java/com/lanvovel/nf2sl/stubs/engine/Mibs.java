// Part of the flow engine stand-in (not the engine's MIB compiler): reads the OBJECT IDENTIFIER,
// MODULE-IDENTITY, OBJECT-IDENTITY, OBJECT-TYPE and NOTIFICATION-TYPE assignments of every file in
// the MIB folders and resolves their OIDs from the ASN.1 roots (ccitt 0, iso 1, joint-iso-ccitt 2).
// Names whose parent no file defines are left out; textual conventions are not followed.
package com.lanvovel.nf2sl.stubs.engine;

import com.lanvovel.nf2sl.stubs.engine.Coss.Tlv;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Mibs {

    /** Node kinds as the web application reads them: 21 notification (left out of its forest), 22 group. */
    private static final Map<String, Integer> KINDS = Map.of("NOTIFICATION-TYPE", 21, "OBJECT-GROUP", 22,
            "OBJECT-IDENTITY", 23, "MODULE-IDENTITY", 24);
    private static final Map<String, Integer> SYNTAX = Map.ofEntries(Map.entry("OBJECT IDENTIFIER", 1),
            Map.entry("OCTET STRING", 2), Map.entry("INTEGER", 3), Map.entry("NetworkAddress", 4),
            Map.entry("IpAddress", 5), Map.entry("Counter", 6), Map.entry("Counter32", 6), Map.entry("Gauge", 7),
            Map.entry("Gauge32", 7), Map.entry("TimeTicks", 8), Map.entry("Opaque", 9), Map.entry("Counter64", 11),
            Map.entry("BITS", 12), Map.entry("Unsigned32", 15), Map.entry("Integer32", 16));
    private static final Map<String, Integer> ACCESS = Map.of("read-only", 18, "read-write", 19, "write-only", 20,
            "not-accessible", 21, "read-create", 48, "accessible-for-notify", 67);
    private static final int INDEX_FLAG = 1;
    private static final int TABLE_FLAG = 1 << 3;

    private static final Pattern ASSIGNMENT = Pattern.compile("\\b([a-z][\\w-]*)\\s+(OBJECT\\s+IDENTIFIER(?=\\s*::=)"
            + "|MODULE-IDENTITY|OBJECT-IDENTITY|OBJECT-TYPE|NOTIFICATION-TYPE|OBJECT-GROUP)(.*?)::=\\s*\\{([^}]*)}",
            Pattern.DOTALL);
    private static final Pattern SKIPPED = Pattern.compile("\"[^\"]*\"|--.*?(?:--|\\n|$)", Pattern.DOTALL);
    private static final Pattern COMPONENT = Pattern.compile("([a-z][\\w-]*)?\\s*(?:\\(\\s*(\\d+)\\s*\\))?|(\\d+)");

    private record Node(String name, String kind, String body, String[] value) {
    }

    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, String> oids = new HashMap<>(Map.of("ccitt", "0", "iso", "1", "joint-iso-ccitt", "2"));

    private Mibs(String[] dirs) {
        for (String dir : dirs) {
            File[] files = dir.isEmpty() ? null : new File(dir).listFiles(f -> f.isFile() && !f.isHidden());
            for (File f : files != null ? files : new File[0]) {
                try {
                    read(Files.readString(f.toPath(), StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    System.out.println("MIB file " + f + " can't be read: " + e);
                }
            }
        }
    }

    /** The 380 sections of record 15: 381 OID, 382 type, 383 flags, 384 name, 385 access, 386 augments. */
    static List<Tlv> oids(String[] dirs) {
        Mibs mibs = new Mibs(dirs);
        List<Tlv> list = new ArrayList<>();
        for (Node n : mibs.nodes.values()) {
            String oid = mibs.resolve(n.name());
            if (oid == null) {
                continue;
            }
            Node row = mibs.nodes.get(n.value()[0].trim());
            String augments = row != null ? mibs.resolve(clause(row.body(), "AUGMENTS")) : null;
            int flags = (clause(n.body(), "INDEX") != null || clause(n.body(), "AUGMENTS") != null ? TABLE_FLAG : 0)
                    | (row != null && List.of(words(clause(row.body(), "INDEX"))).contains(n.name()) ? INDEX_FLAG : 0);
            list.add(Tlv.section(380, List.of(Tlv.string(381, oid), Tlv.int32(382, mibs.type(n)),
                    Tlv.int32(383, flags), Tlv.string(384, n.name()),
                    Tlv.int32(385, ACCESS.getOrDefault(word(n.body(), "(?:MAX-)?ACCESS"), 0)),
                    Tlv.string(386, augments != null ? augments : ""))));
        }
        return list;
    }

    private void read(String text) {
        // strings and comments hold no assignment
        text = SKIPPED.matcher(text).replaceAll(s -> s.group().startsWith("\"") ? "\"\"" : "\n");
        Matcher m = ASSIGNMENT.matcher(text);
        while (m.find()) {
            nodes.put(m.group(1), new Node(m.group(1), m.group(2).replaceAll("\\s+", " "), m.group(3),
                    m.group(4).trim().split("\\s+(?![^(]*\\))")));
        }
    }

    /** The dotted OID of a name: its parent's, then each component's number. */
    private String resolve(String name) {
        if (name == null || oids.containsKey(name)) {
            return name != null ? oids.get(name) : null;
        }
        Node n = nodes.get(name);
        oids.put(name, null);
        String oid = n != null ? resolve(n.value()[0].matches("\\d+") ? null : n.value()[0]) : null;
        for (int i = 1; oid != null && i < n.value().length; i++) {
            Matcher c = COMPONENT.matcher(n.value()[i]);
            oid = c.matches() && (c.group(2) != null || c.group(3) != null)
                    ? oid + "." + (c.group(2) != null ? c.group(2) : c.group(3)) : null;
        }
        oids.put(name, oid);
        return oid;
    }

    private int type(Node n) {
        if (!"OBJECT-TYPE".equals(n.kind())) {
            return KINDS.getOrDefault(n.kind(), 0);
        }
        Matcher m = Pattern.compile("SYNTAX\\s+(OBJECT\\s+IDENTIFIER|OCTET\\s+STRING|[\\w-]+)").matcher(n.body());
        return m.find() ? SYNTAX.getOrDefault(m.group(1).replaceAll("\\s+", " "), 0) : 0;
    }

    /** The first word of a clause such as "MAX-ACCESS read-only", or "" without it. */
    private static String word(String body, String clause) {
        Matcher m = Pattern.compile("\\b" + clause + "\\s+([\\w-]+)").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    /** The inside of a braced clause such as "INDEX { a, IMPLIED b }". */
    private static String clause(String body, String clause) {
        Matcher m = Pattern.compile("\\b" + clause + "\\s*\\{([^}]*)}").matcher(body);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String[] words(String list) {
        return list != null ? list.replace("IMPLIED", "").trim().split("[\\s,]+") : new String[0];
    }
}
