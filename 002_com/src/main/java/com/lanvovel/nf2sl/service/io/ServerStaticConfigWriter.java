package com.lanvovel.nf2sl.service.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Basic java writer of configuration file.
 */
public class ServerStaticConfigWriter implements IServerStaticConfigWriter {
    private final Writer output;

    public ServerStaticConfigWriter(Writer output) {
        // Text reaches the wrapped writer only when the buffer fills or on close.
        this.output = new BufferedWriter(output);
    }

    /**
     * Writes configuration properties in one common file.
     *
     * @param props configuration properties including key and value.
     * @throws IOException if writing fails.
     */
    @Override
    public void writeConfig(List<? extends Map.Entry<String, String>> props) throws IOException {
        for (Map.Entry<String, String> entry : props) {
            output.write(entry.getKey());
            // A null or empty value writes the key alone, which the reader reads back as a null
            // value.
            if (StringUtils.isNotEmpty(entry.getValue())) {
                output.write(' ');
                output.write(entry.getValue());
            }
            // Lines always end with '\n', whatever the platform.
            output.write('\n');
        }
    }

    @Override
    public void close() throws IOException {
        output.close();
    }

}
