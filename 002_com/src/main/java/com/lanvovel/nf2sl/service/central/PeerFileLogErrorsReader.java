/*
 * Tails log files under the home directory's logs folder and its bak subfolder, and turns error
 * lines into PeerLogError entries offered to a shared buffer. scan takes each configured spec and
 * resolves it to files by glob or exact name. It sorts them by modification time, then by name,
 * and reads each file from a byte cursor that persists across scans. Cursors are kept per spec and
 * then per file key, so a file renamed within the scanned folders keeps its position. After a
 * spec's files are read, cursors for files no longer resolved are dropped. scan is synchronized,
 * and it is the only path into the cursor maps.
 */
package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.IConfigurationManager;
import com.lanvovel.nf2sl.service.entity.PeerLogError;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PeerFileLogErrorsReader {

    private static final Log log = LogFactory.getLog(PeerFileLogErrorsReader.class);

    /**
     * A structured line is "MM-dd HH:mm:ss.SSS LEVEL message": group 1 is the timestamp without a
     * year, group 2 the upper-case level and group 3 the rest. For example, "01-02 10:22:01.123
     * ERROR disk full" yields level ERROR and message "disk full".
     */
    private static final Pattern LOG_PATTERN = Pattern.compile("^(\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+([A-Z]+)\\b\\s*(.*)$");
    private static final Pattern TIMESTAMP_PREFIX_PATTERN = Pattern.compile("^(\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}).*$");
    /**
     * The lazy prefix makes group 1 the first four digits of the first NNNN-NN-NN run in a file
     * name.
     */
    private static final Pattern FILE_YEAR_PATTERN = Pattern.compile(".*?(\\d{4})-\\d{2}-\\d{2}.*");
    /**
     * These markers are used only for lines that do not match LOG_PATTERN. The spaces around ERROR
     * keep words such as "ERRORS" from matching.
     */
    private static final List<String> ERROR_MARKERS = List.of(" ERROR ", "[ERROR]");

    /**
     * The input pattern needs a year prepended to the logged timestamp. The output pattern differs
     * from it only in the comma before the milliseconds.
     */
    private static final DateTimeFormatter TIMESTAMP_INPUT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter TIMESTAMP_OUTPUT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    private final IConfigurationManager configManager;
    private final List<String> externalLogSpecs;
    private final boolean startAtEndOnFirstScan;
    private final PeerLogErrorBuffer buffer;
    /**
     * Holds one state per spec string, kept for the reader's lifetime; entries are added but never
     * removed.
     */
    private final Map<String, SpecCursorState> cursors = new LinkedHashMap<>();

    public PeerFileLogErrorsReader(IConfigurationManager configManager, List<String> externalLogSpecs,
                                   boolean startAtEndOnFirstScan, PeerLogErrorBuffer buffer) {
        this.configManager = configManager;
        // A null list becomes empty, which makes scan return at once.
        this.externalLogSpecs = externalLogSpecs != null ? List.copyOf(externalLogSpecs) : Collections.emptyList();
        this.startAtEndOnFirstScan = startAtEndOnFirstScan;
        this.buffer = buffer;
    }

    /**
     * Does nothing without a buffer or specs. The logs directory is resolved again on every call
     * rather than cached.
     */
    public synchronized void scan() {
        if (buffer == null || externalLogSpecs.isEmpty()) {
            return;
        }
        Path logsDir = resolveLogsDir();
        for (String spec : externalLogSpecs) {
            scanSpec(logsDir, spec);
        }
    }

    private Path resolveLogsDir() {
        String home = configManager != null ? configManager.getHomePath() : null;
        if (StringUtils.isBlank(home)) {
            // A blank or missing home falls back to the working directory, giving ./logs.
            home = ".";
        }
        return Paths.get(home, "logs");
    }

    private void scanSpec(Path logsDir, String spec) {
        if (StringUtils.isBlank(spec)) {
            return;
        }
        SpecCursorState specState = cursors.computeIfAbsent(spec, key -> new SpecCursorState());
        List<Path> files = resolveFiles(logsDir, spec);
        if (files.isEmpty()) {
            // The early return marks the spec as initialized, so files that appear later are read
            // from their start even when startAtEndOnFirstScan is set. It also skips the pruning
            // below, so existing cursors stay.
            specState.initialized = true;
            return;
        }
        // when the spec is scanned for the first time and startAtEndOnFirstScan is true
        // do not scan existing content of all files: read only content written during service runtime
        // do not set it to true for second and other scans in the same service runtime
        boolean skipExistingContent = !specState.initialized && startAtEndOnFirstScan;
        // Collects the key of each file reached in this pass; any cursor whose key is missing from
        // it is removed at the end.
        Set<String> checkedFileKeys = new LinkedHashSet<>();
        for (Path file : files) {
            try {
                scanResolvedFile(specState, file, skipExistingContent, checkedFileKeys);
            } catch (IOException e) {
                log.warn("Peer external log scan failed: spec: " + spec + ", file: " + file, e);
            }
        }
        specState.initialized = true;
        specState.files.entrySet().removeIf(entry -> !checkedFileKeys.contains(entry.getKey()));
    }

    private List<Path> resolveFiles(Path logsDir, String spec) {
        List<Path> out = new ArrayList<>();
        if (hasGlob(spec)) {
            // The glob is matched against the bare file name only, in logs and in logs/bak. For
            // example, "peer*.log" matches logs/peer1.log and logs/bak/peer0.log.
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + spec);
            out.addAll(listMatchingFiles(logsDir, matcher));
            out.addAll(listMatchingFiles(logsDir.resolve("bak"), matcher));
        } else {
            // A literal name is looked up in both folders, so a backup copy with the same name is
            // read too.
            addIfRegularFile(out, logsDir.resolve(spec));
            addIfRegularFile(out, logsDir.resolve("bak").resolve(spec));
        }
        // Ordering oldest first reads rotated files before the live one. Files whose time cannot
        // be read sort first, and ties are broken by name.
        out.sort(Comparator.comparingLong(this::safeLastModified).thenComparing(path -> path.getFileName().toString()));
        return out;
    }

    private List<Path> listMatchingFiles(Path dir, PathMatcher matcher) {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        // Files.list is not recursive, and closing the stream in the try releases the directory
        // handle.
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(path -> matcher.matches(path.getFileName()))
                .toList();
        } catch (IOException e) {
            log.warn("Peer external log glob resolve failed: dir: " + dir, e);
            return Collections.emptyList();
        }
    }

    private static void addIfRegularFile(List<Path> out, Path file) {
        if (Files.isRegularFile(file)) {
            out.add(file);
        }
    }

    private void scanResolvedFile(SpecCursorState specState, Path file, boolean skipExistingContent,
                                  Set<String> checkedFileKeys) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        String fileKey = buildFileKey(file, attrs);
        long size = attrs.size();
        // The key is recorded before the cursor logic, so a file skipped on the first scan still
        // keeps its cursor.
        checkedFileKeys.add(fileKey);
        FileCursor cursor = specState.files.computeIfAbsent(fileKey, key -> new FileCursor());
        // The path is refreshed because a key taken from the file system can follow a file that
        // has been renamed.
        cursor.file = file;
        cursor.fileKey = fileKey;
        if (!cursor.initialized) {
            cursor.initialized = true;
            // On first sight the cursor starts at the current end when existing content is
            // skipped, and at zero otherwise. A file first seen on a later scan of its spec always
            // starts at zero.
            cursor.offset = skipExistingContent ? size : 0L;
            if (skipExistingContent) {
                return;
            }
        } else if (size < cursor.offset) {
            // file was rotated or truncated, start from the beginning
            cursor.offset = 0L;
        }
        readNewLines(cursor, file, fileKey);
    }

    /**
     * Reads complete lines from the cursor offset and offers each error line to the buffer. The
     * offset moves past a line only once that line is known to be finished.
     */
    private void readNewLines(FileCursor cursor, Path file, String fileKey) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            raf.seek(cursor.offset);
            String line;
            // RandomAccessFile.readLine maps each byte to one char and stops at \n, \r or \r\n.
            while ((line = raf.readLine()) != null) {
                // Returning here leaves the offset at the start of the unfinished line.
                if (!endsWithLineBreak(raf)) {
                    // The writer has not finished this line yet; read it whole on a later scan.
                    return;
                }
                // Turning the chars back into their original bytes and decoding them as UTF-8
                // restores multibyte characters.
                line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                long lineStartOffset = cursor.offset;
                cursor.offset = raf.getFilePointer();
                // The start offset goes into the id, so a line read twice produces the same id.
                PeerLogError error = parseErrorLine(file.getFileName().toString(), fileKey, lineStartOffset, line);
                if (error != null) {
                    buffer.offer(error);
                }
            }
            // At end of file this equals the offset already stored after the last line.
            cursor.offset = raf.getFilePointer();
        }
    }

    /**
     * If readLine stopped before the file's length, it must have consumed a terminator. A non-null
     * line at end of file consumed at least one byte, so end - 1 is never negative. A trailing
     * lone \r counts as a break; if \n follows later, the next scan reads an empty line, which is
     * ignored as blank.
     */
    private static boolean endsWithLineBreak(RandomAccessFile raf) throws IOException {
        long end = raf.getFilePointer();
        if (end < raf.length()) {
            return true;
        }
        raf.seek(end - 1);
        int last = raf.read();
        return last == '\n' || last == '\r';
    }

    /**
     * Structured lines count only when their level is ERROR. Other lines count when they contain a
     * marker, and get a timestamp only if they start with one, or null otherwise.
     */
    private PeerLogError parseErrorLine(String sourceFileName, String fileKey, long lineStartOffset, String line) {
        if (StringUtils.isBlank(line)) {
            return null;
        }
        Matcher matcher = LOG_PATTERN.matcher(line);
        if (matcher.matches()) {
            String level = matcher.group(2);
            // A structured line with another level is ignored even if its text contains an error
            // marker.
            if (!"ERROR".equals(level)) {
                return null;
            }
            String timestamp = getTimestamp(sourceFileName, matcher.group(1));
            String message = StringUtils.trimToEmpty(matcher.group(3));
            if (StringUtils.isBlank(message)) {
                // For a structured line with nothing after the level, the whole trimmed line
                // becomes the message.
                message = StringUtils.trimToEmpty(line);
            }
            return new PeerLogError(buildErrorId(sourceFileName, fileKey, lineStartOffset), timestamp, sourceFileName, message);
        }
        if (!containsErrorMarker(line)) {
            return null;
        }
        String timestamp = extractTimestamp(sourceFileName, line);
        String message = StringUtils.trimToEmpty(line);
        if (StringUtils.isBlank(message)) {
            return null;
        }
        return new PeerLogError(buildErrorId(sourceFileName, fileKey, lineStartOffset), timestamp, sourceFileName, message);
    }

    /**
     * Builds the id as "name|key|offset". Content rewritten at the same offsets after a truncation
     * gets the same ids, so the buffer drops it while an entry with that id is still pending.
     */
    private static String buildErrorId(String sourceFileName, String fileKey, long lineStartOffset) {
        return sourceFileName + "|" + fileKey + "|" + lineStartOffset;
    }

    private static boolean containsErrorMarker(String line) {
        for (String marker : ERROR_MARKERS) {
            if (line.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    private String extractTimestamp(String sourceFileName, String line) {
        Matcher matcher = TIMESTAMP_PREFIX_PATTERN.matcher(line);
        if (matcher.matches()) {
            return getTimestamp(sourceFileName, matcher.group(1));
        }
        return null;
    }

    /**
     * In two steps they make a timestamp of the same format as from the peer controller.
     * First they append to date a year from file name. If the file name has no year, they use current year.
     * Second they parse date to other format.
     */
    private String getTimestamp(String sourceFileName, String timestamp) {
        if (StringUtils.isBlank(timestamp)) {
            return null;
        }
        // The year comes from the file name if it has one; otherwise the current year is used, for
        // example for a stamp "02-29 ..." in a non-leap year, where parsing then fails.
        Integer year = extractYearFromFileName(sourceFileName);
        if (year == null) {
            year = Year.now().getValue();
        }
        try {
            // This turns "MM-dd HH:mm:ss.SSS" into "yyyy-MM-dd HH:mm:ss,SSS".
            LocalDateTime ts = LocalDateTime.parse(year + "-" + timestamp, TIMESTAMP_INPUT_FORMAT);
            return TIMESTAMP_OUTPUT_FORMAT.format(ts);
        } catch (Exception e) {
            log.warn(e);
            // On a parse failure, the yearless input is returned unchanged.
            return timestamp;
        }
    }

    private Integer extractYearFromFileName(String sourceFileName) {
        if (StringUtils.isBlank(sourceFileName)) {
            return null;
        }
        Matcher matcher = FILE_YEAR_PATTERN.matcher(sourceFileName);
        if (!matcher.matches()) {
            return null;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            log.warn(e);
            return null;
        }
    }

    private static boolean hasGlob(String spec) {
        // Any of * ? [ { makes the spec a glob, so a literal name containing one of them is also
        // treated as a pattern.
        return spec.indexOf('*') >= 0 || spec.indexOf('?') >= 0 || spec.indexOf('[') >= 0 || spec.indexOf('{') >= 0;
    }

    private static String buildFileKey(Path file, BasicFileAttributes attrs) {
        // BasicFileAttributes.fileKey is null on file systems that do not supply one.
        Object fileKey = attrs.fileKey();
        if (fileKey != null) {
            return fileKey.toString();
        }
        // Fallback for file systems without file keys. This key follows the file's path, so a
        // moved file gets a new key.
        return file.toAbsolutePath().toString();
    }

    private long safeLastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            log.warn(e);
            // Long.MIN_VALUE makes files whose time cannot be read sort before all others.
            return Long.MIN_VALUE;
        }
    }

    /**
     * files maps file keys to cursors; initialized becomes true after the spec's first scan that
     * finished its loop or found no files.
     */
    private static class SpecCursorState {
        private final Map<String, FileCursor> files = new LinkedHashMap<>();
        private boolean initialized;
    }

    private static class FileCursor {
        private Path file;
        private String fileKey;
        /**
         * offset is the byte position where the next unread line starts.
         */
        private long offset;
        private boolean initialized;
    }
}
