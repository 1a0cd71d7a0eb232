package com.lanvovel.nf2sl.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the services that pack files and directory trees into a zip stream. Subclasses may
 * leave directories and files out of the archive.
 */
public class ZipService {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Adds the files of dir and its subdirectories under the entry prefix name; "logs" and "logs/"
     * both give entries like "logs/a.log". Excluded directories and files are skipped.
     */
    protected void zipDir(ZipOutputStream zipOut, byte[] buffer, File dir, String name) throws IOException {
        String prefix = name.endsWith("/") ? name : name + '/';
        File[] children = dir.listFiles();
        if (children == null) {
            log.warn("Directory can't be read: " + dir);
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                if (!excludeDir(f)) {
                    zipDir(zipOut, buffer, f, prefix + f.getName());
                }
            } else if (f.isFile() && !excludeFile(f)) {
                zipFile(zipOut, buffer, f, prefix + f.getName());
            }
        }
    }

    /**
     * Adds one file as the entry name, copying it through buffer.
     */
    protected void zipFile(ZipOutputStream zipOut, byte[] buffer, File file, String name) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Zip " + file + " as " + name);
        }
        try (InputStream in = new FileInputStream(file)) {
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(file.lastModified());
            zipOut.putNextEntry(entry);
            for (int n; (n = in.read(buffer)) > 0; ) {
                zipOut.write(buffer, 0, n);
            }
            zipOut.closeEntry();
        }
    }

    /**
     * @return true to leave the directory and everything below it out of the archive
     */
    protected boolean excludeDir(File dir) {
        return false;
    }

    /**
     * @return true to leave the file out of the archive
     */
    protected boolean excludeFile(File file) {
        return false;
    }
}
