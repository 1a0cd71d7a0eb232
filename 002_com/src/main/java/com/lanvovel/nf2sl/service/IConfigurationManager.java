/*
 * Declares application configuration tasks: startup, building a preview, and dumping, exporting
 * and importing configuration, including an import that takes a separate nodeConfig string.
 */
package com.lanvovel.nf2sl.service;

import com.lanvovel.nf2sl.data.dto.ApplicationLogDto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IConfigurationManager {
    void initApp();

    String buildConfigPreview();

    /**
     * Implementations that do not override this report no home path, so callers must handle null.
     */
    default String getHomePath() {
        return null;
    }

    ApplicationLogDto dumpConfig() throws IOException;

    void importDump(InputStream dumpStream) throws IOException;

    void exportDump(OutputStream dumpStream) throws IOException;

    void importDumpPreservingNodeConfig(InputStream dumpStream, String nodeConfig) throws IOException;
}
