package com.lanvovel.nf2sl.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * A module package zip as PackageService installs it: manifest.xml (service.io.PackageDefinition), one module library
 * per module holding the metadata XML the module-reader stand-in prints (service.module.reader), data set CSV files and
 * validator jars. Example:
 * <pre>
 * byte[] zip = new ModulePackage(9001, "my set")
 *         .rule(91001, "My rule", true, ModulePackage.kron(1, "Poll", 10, 600, 60)
 *                 + ModulePackage.watchLists(ModulePackage.watchList(1, "Hosts", "8:4:ip")))
 *         .dataSet(91001, 1, "10.0.0.1\n10.0.0.2\n").zip();
 * </pre>
 */
public class ModulePackage {

    private final int id;
    private final String name;
    private final Map<Integer, StringBuilder> rules = new LinkedHashMap<>();
    private final StringBuilder converters = new StringBuilder();
    private final StringBuilder dependencies = new StringBuilder();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private String version = "1.0";

    public ModulePackage(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The package version (manifest) and module versions; "1.0" unless set. */
    public ModulePackage version(String version) {
        this.version = version;
        return this;
    }

    /**
     * A rule module (-pmodule): {@code <module><attr>id, name</attr><version/>groups</module>}, groups being the
     * XML of kron(), contentPolicy(), customParams() and watchLists() put together.
     */
    public ModulePackage rule(int moduleId, String moduleName, boolean enabled, String groups) {
        String file = System.mapLibraryName("m" + moduleId);
        files.put(file, ("<module><attr><id>" + moduleId + "</id><name>" + moduleName + "</name></attr><version>"
                + version + "</version>" + groups + "</module>").getBytes(UTF_8));
        rules.put(moduleId, new StringBuilder("<module id=\"" + moduleId + "\" file=\"" + file
                + "\" action=\"update\" enabled=\"" + enabled + "\">"));
        return this;
    }

    /** A converter module (-cmodule) with one converter of that id whose IPFIX template has the given fields. */
    public ModulePackage converter(int moduleId, String converterName, String... fields) throws Exception {
        String file = System.mapLibraryName("c" + moduleId);
        files.put(file, ("<converters><converter><id>" + moduleId + "</id><name>" + converterName
                + "</name><fingerprint>" + fingerprint(fields) + "</fingerprint><version>" + version + "</version>"
                + template(fields) + "</converter></converters>").getBytes(UTF_8));
        converters.append("<module id=\"").append(moduleId).append("\" file=\"").append(file)
                .append("\" action=\"update\"/>");
        return this;
    }

    public ModulePackage dependency(int ruleId, int converterId) {
        dependencies.append("<dependency rule_id=\"").append(ruleId).append("\" converter_id=\"")
                .append(converterId).append("\"/>");
        return this;
    }

    /** The data set a rule module's watch list gets when the module is installed (rule() first). */
    public ModulePackage dataSet(int moduleId, int watchListId, String csv) {
        String file = "ds_" + moduleId + "_" + watchListId + ".csv";
        files.put(file, csv.getBytes(UTF_8));
        rules.get(moduleId).append("<dataSet watchListId=\"").append(watchListId).append("\" file=\"").append(file)
                .append("\"/>");
        return this;
    }

    /** Any other file, e.g. a validator jar ("x.jar") or a file a test wants to see ignored. */
    public ModulePackage file(String fileName, byte[] content) {
        files.put(fileName, content);
        return this;
    }

    /**
     * The validator jar of a validator module of the reactor (e.g. "005_service"): its sources compiled against this
     * class path and its resources (the META-INF/services provider files), as the module's own build packs them.
     */
    public ModulePackage validator(String serviceModule) throws Exception {
        return file("validators-" + serviceModule + ".jar", validatorJar(serviceModule));
    }

    public static byte[] validatorJar(String serviceModule) throws Exception {
        Path web = Path.of(ModulePackage.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().getParent();
        Path module = web.resolveSibling(serviceModule);
        Path classes = Files.createTempDirectory(Files.createDirectories(web.resolve("target/validators")),
                serviceModule);
        List<String> args;
        try (Stream<Path> sources = Files.walk(module.resolve("src/main/java"))) {
            args = sources.filter(p -> p.toString().endsWith(".java")).map(Path::toString)
                    .collect(Collectors.toList());
        }
        args.addAll(0, List.of("--release", "17", "-nowarn", "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString()));
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException(serviceModule + " does not compile");
        }
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            for (Path dir : List.of(classes, module.resolve("src/main/resources"))) {
                try (Stream<Path> all = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) all.filter(Files::isRegularFile)::iterator) {
                        zip.putNextEntry(new ZipEntry(dir.relativize(p).toString().replace('\\', '/')));
                        zip.write(Files.readAllBytes(p));
                    }
                }
            }
        }
        return jar.toByteArray();
    }

    public byte[] zip() throws Exception {
        StringBuilder manifest = new StringBuilder("<package><id>" + id + "</id><name>" + name
                + "</name><platform>linux64</platform><version>" + version + "</version>");
        if (!rules.isEmpty()) {
            manifest.append("<rules>");
            rules.values().forEach(m -> manifest.append(m).append("</module>"));
            manifest.append("</rules>");
        }
        if (converters.length() > 0) {
            manifest.append("<converters>").append(converters).append("</converters>");
        }
        manifest.append(dependencies).append("</package>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manifest.xml"));
            zip.write(manifest.toString().getBytes(UTF_8));
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
            }
        }
        return out.toByteArray();
    }

    /** A cron (kron) policy group of one policy with its interval bounds and default, in seconds. */
    public static String kron(int ordinal, String policyName, int min, int max, int interval) {
        return "<kronPoliciesGroup><policy><ordinal>" + ordinal + "</ordinal><name>" + policyName
                + "</name><interval><min>" + min + "</min><max>" + max + "</max><default>" + interval
                + "</default></interval></policy></kronPoliciesGroup>";
    }

    /** A content policy group of one policy. */
    public static String contentPolicy(int ordinal, String policyName) {
        return "<contentPoliciesGroup><policy><ordinal>" + ordinal + "</ordinal><name>" + policyName
                + "</name><fingerprint>" + String.format("%032x", ordinal) + "</fingerprint></policy>"
                + "</contentPoliciesGroup>";
    }

    /** The custom parameters group of the params given by intParam() and stringParam(). */
    public static String customParams(String... params) {
        return "<customParametersGroup>" + String.join("", params) + "</customParametersGroup>";
    }

    /** tag: int32CustomParam or durationCustomParam. */
    public static String intParam(String tag, int paramId, String description, long min, long max, long value) {
        return "<" + tag + "><id>" + paramId + "</id><ordinal>" + paramId + "</ordinal><description>" + description
                + "</description><minValue>" + min + "</minValue><maxValue>" + max + "</maxValue><defaultValue>"
                + value + "</defaultValue></" + tag + ">";
    }

    public static String stringParam(int paramId, String description, String value) {
        return "<stringCustomParam><id>" + paramId + "</id><ordinal>" + paramId + "</ordinal><description>"
                + description + "</description><defaultValue>" + value + "</defaultValue></stringCustomParam>";
    }

    public static String watchLists(String... lists) {
        return "<watchListGroup>" + String.join("", lists) + "</watchListGroup>";
    }

    /** A watch list whose IPFIX template has fields "type:length:name" (type and length as in ipfix-fields.xml). */
    public static String watchList(int listId, String listName, String... fields) {
        return "<watchList><id>" + listId + "</id><name>" + listName + "</name><ordinal>" + listId + "</ordinal>"
                + template(fields) + "</watchList>";
    }

    private static String template(String... fields) {
        StringBuilder t = new StringBuilder("<template type=\"ipfix\">");
        for (String f : fields) {
            String[] p = f.split(":");
            t.append("<field><type>").append(p[0]).append("</type><length>").append(p[1]).append("</length>")
                    .append(p.length > 2 ? "<name>" + p[2] + "</name>" : "").append("</field>");
        }
        return t.append("</template>").toString();
    }

    /** As TemplateUtils computes a template's fingerprint (fields of enterprise number 0). */
    private static String fingerprint(String... fields) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        for (String f : fields) {
            String[] p = f.split(":");
            out.writeShort(Integer.parseInt(p[0]));
            out.writeShort(Integer.parseInt(p[1]));
        }
        return ByteUtils.byteArrayToString(MessageDigest.getInstance("md5").digest(buf.toByteArray()));
    }
}
