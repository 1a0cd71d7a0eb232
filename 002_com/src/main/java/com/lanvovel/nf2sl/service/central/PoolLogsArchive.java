package com.lanvovel.nf2sl.service.central;

import com.lanvovel.nf2sl.service.entity.NfoPeer;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the "download all logs" zip of a pool. The download of each peer's logs is retried on
 * failure, and a peer whose logs still cannot be downloaded is represented by a small
 * {@value #ERROR_FILE} in its folder instead of aborting the run.
 *
 * <p>Every peer's logs stay in its own top-level folder; the entries of a peer's archive are
 * relocated below that folder. Each peer's archive is fetched into a temporary file first, checked,
 * and only then copied into the shared zip stream.
 */
public final class PoolLogsArchive {

    /**
     * Closing the zip at the end of write also closes the caller's output stream.
     */
    private static final Log log = LogFactory.getLog(PoolLogsArchive.class);

    /** A small text file left in the folder of a peer whose logs could not be downloaded. */
    static final String ERROR_FILE = "download_error.txt";

    static final String TEMP_FILE_PREFIX = "nfo_peer_logs_";

    /** Fetches the logs archive of a peer. */
    @FunctionalInterface
    public interface Source {

        PeerLogs open(NfoPeer peer) throws Exception;
    }

    private final ZipOutputStream zip;

    /** The names of the entries already written to the zip; they are unique across the whole archive. */
    private final Set<String> names = new HashSet<>();

    private PoolLogsArchive(ZipOutputStream zip) {
        this.zip = zip;
    }

    /**
     * Writes the logs of every peer to the output stream.
     *
     * @return the number of peers whose logs could not be downloaded
     */
    public static int write(List<NfoPeer> peers, Source source, OutputStream output) throws IOException {
        // The default pause between download attempts, handed on to PeerLogs.retry.
        return write(peers, source, output, 3000L);
    }

    static int write(List<NfoPeer> peers, Source source, OutputStream output, long retryDelay) throws IOException {
        // Folders are assigned for the whole list up front, so every peer's folder name is fixed
        // and unique before anything is written.
        Map<String, String> folders = folders(peers);
        int failed = 0;
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.setLevel(Deflater.BEST_SPEED);
            PoolLogsArchive archive = new PoolLogsArchive(zip);
            for (NfoPeer peer : peers) {
                // Interruption is checked only between peers; the exception still closes the zip
                // through the try block.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Logs download interrupted");
                }
                if (!archive.add(peer, folders.get(peer.getUuid()), source, retryDelay)) {
                    failed++;
                }
            }
        }
        return failed;
    }

    /** @return false when the logs of the peer could not be downloaded and an error file was added */
    private boolean add(NfoPeer peer, String folder, Source source, long retryDelay) throws IOException {
        // The folder entry comes first, so even a peer that ends up with only the error file has
        // its folder.
        put(new ZipEntry(folder + "/"), null);
        // Pushes the data written so far to the output before a download that may take several
        // attempts.
        zip.flush();
        // One temporary file per peer, removed in the finally block on success, failure and
        // exception alike.
        Path peerArchive = Files.createTempFile(TEMP_FILE_PREFIX, ".zip");
        try {
            List<String> failures = new ArrayList<>();
            try {
                // Each failed attempt adds its message to failures, so on success the attempt
                // count is failures.size() + 1.
                PeerLogs.retry(() -> download(peer, source, peerArchive), failures, retryDelay);
            } catch (NfiException e) {
                log.warn("Peer logs failed: peer = " + peer.getUuid() + ": " + e.getMessage());
                addError(peer, folder, failures);
                return false;
            }
            // The file was fully read and checked by download, so only a verified archive is
            // copied.
            try (ZipFile peerZip = new ZipFile(peerArchive.toFile())) {
                copy(peerZip, folder);
            }
            log.info("Peer logs added: peer = " + peer.getUuid() + ", attempts = " + (failures.size() + 1));
            return true;
        } finally {
            Files.deleteIfExists(peerArchive);
        }
    }

    /**
     * Downloads the logs archive of the peer into a file and reads the whole archive once: each
     * entry must be decompressable and match its checksum. A damaged archive fails this attempt,
     * so the download can be retried before anything of it is copied into the zip.
     */
    private static Void download(NfoPeer peer, Source source, Path peerArchive) throws Exception {
        try (PeerLogs logs = source.open(peer)) {
            // REPLACE_EXISTING is needed because createTempFile already made the file and a retry
            // overwrites an earlier attempt's bytes.
            Files.copy(logs.getInput(), peerArchive, StandardCopyOption.REPLACE_EXISTING);
        }
        try (ZipFile peerZip = new ZipFile(peerArchive.toFile())) {
            Enumeration<? extends ZipEntry> entries = peerZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                CRC32 crc = new CRC32();
                try (InputStream in = new CheckedInputStream(peerZip.getInputStream(entry), crc)) {
                    // the decompression and the checksum check are the whole point of the read
                    in.transferTo(OutputStream.nullOutputStream());
                }
                // A CRC of -1 means the entry records none, so only the decompression could be
                // checked.
                if (entry.getCrc() != -1 && entry.getCrc() != crc.getValue()) {
                    throw new ZipException("the logs archive of the peer is damaged: " + entry.getName());
                }
            }
        }
        // Only the file written as a side effect matters; the Void result lets this be passed to
        // PeerLogs.retry.
        return null;
    }

    private void copy(ZipFile peerZip, String folder) throws IOException {
        Enumeration<? extends ZipEntry> entries = peerZip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entryName(folder, entry.getName());
            // Entries with no usable name part are dropped, and a name already in the zip is
            // skipped because ZipOutputStream rejects duplicate entries.
            if (name == null || names.contains(name)) {
                continue;
            }
            ZipEntry out = new ZipEntry(name);
            // Keeps the entry's original time when it has one; -1 means none was recorded.
            if (entry.getTime() != -1) {
                out.setTime(entry.getTime());
            }
            if (name.endsWith("/")) {
                put(out, null);
            } else {
                try (InputStream in = peerZip.getInputStream(entry)) {
                    put(out, in);
                }
            }
        }
    }

    private void put(ZipEntry entry, InputStream content) throws IOException {
        // Every name is recorded, including folder and error entries, so copy can skip names
        // already taken anywhere in the archive.
        names.add(entry.getName());
        zip.putNextEntry(entry);
        if (content != null) {
            content.transferTo(zip);
        }
        zip.closeEntry();
    }

    private void addError(NfoPeer peer, String folder, List<String> failures) throws IOException {
        // Produces a header line, a blank line, then one line per attempt, e.g. "Attempt 1:
        // <message>".
        StringBuilder text = new StringBuilder("The logs of peer " + peer.getName() + " ("
                + peer.getIpAddress() + ", UUID " + peer.getUuid() + ") could not be downloaded.\n\n");
        for (int i = 0; i < failures.size(); i++) {
            text.append("Attempt ").append(i + 1).append(": ").append(failures.get(i)).append('\n');
        }
        put(new ZipEntry(folder + "/" + ERROR_FILE),
                new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Assigns every peer a folder name, so that the logs of different peers never mix up. */
    static Map<String, String> folders(List<NfoPeer> peers) {
        Map<String, String> folders = new HashMap<>();
        Set<String> taken = new HashSet<>();
        for (NfoPeer p : peers) {
            String name = fileName(p.getName());
            // Falls back to the IP address, then to "peer" when neither gives a usable name.
            if (name == null) {
                name = StringUtils.defaultIfEmpty(fileName(p.getIpAddress()), "peer");
            }
            String folder = name;
            // escaped names may clash; folder names are compared case-insensitively
            for (int i = 2; !taken.add(folder.toLowerCase(Locale.ROOT)); i++) {
                folder = name + "_" + i;
            }
            folders.put(p.getUuid(), folder);
        }
        return folders;
    }

    /** Escapes a string so that it can be used (and displayed) as a part of a file name. */
    static String fileName(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Dots are stripped at both ends, so no name can be "." or ".."; a name made only of dots
        // ends up empty and gives null.
        String name = StringUtils.strip(ASCIIUtils.escapeFileName(value.trim()).toString(), ".");
        return name.isEmpty() ? null : name;
    }

    /** Relocates a name of an entry of a peer archive below the folder of the peer. */
    static String entryName(String folder, String name) {
        StringBuilder out = new StringBuilder(folder);
        // Backslashes count as separators, and split drops empty parts. Example: ("p",
        // "..\\logs//a.txt") gives "p/logs/a.txt".
        for (String part : StringUtils.split(StringUtils.replaceChars(name, '\\', '/'), '/')) {
            if (".".equals(part) || "..".equals(part)) {
                // never create folders or entries outside of the peer's folder
                continue;
            }
            out.append('/').append(part);
        }
        // Nothing but the folder remains, as for "/", "." or "../..", so the entry is dropped.
        if (out.length() == folder.length()) {
            return null;
        }
        // A trailing separator marks a directory and is kept: "logs/" gives "p/logs/".
        if (name.endsWith("/") || name.endsWith("\\")) {
            out.append('/');
        }
        return out.toString();
    }
}
