package com.lanvovel.nf2sl.service.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.commons.logging.Log;

/**
 * File helpers on top of java.nio.file.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Copies the tree below src into dst, creating directories as needed.
     */
    public static void copyDirectory(Path src, Path dst, CopyOption... options) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(dst.resolve(src.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, dst.resolve(src.relativize(file).toString()), options);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static String readString(Path file, Charset charset) throws IOException {
        return Files.readString(file, charset);
    }

    /**
     * Restricts the file to its owner (rw-------). Where POSIX permissions aren't supported, or the
     * change fails, a warning is logged to log.
     */
    public static void setOwnerRW(Path file, Log log) {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException e) {
            log.warn("Owner-only permissions can't be set on " + file + ": " + e);
        }
    }
}
