package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.entity.ServerProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basic java reader of configuration file.
 * <p>Each line of formatted configuration must contain at least one property name.</p>
 * <p>It may also contain a value that is separated by any whitespace from the name.</p>
 * <p>Lines that are starting with '#' are interpreted as comments and will be skipped.</p>
 */
public class ServerStaticConfigReader implements IServerStaticConfigReader {

    private final BufferedReader input;

    /**
     * Provides configuration reader on base of provided input.
     *
     * @param input - input stream to be used for reading.
     */
    public ServerStaticConfigReader(Reader input) {
        this.input = new BufferedReader(input);
    }

    @Override
    public List<ServerProperty> readConfig() throws IOException {
        List<ServerProperty> props = new ArrayList<>();
        // Matches a single whitespace character, so only the first one separates key from value.
        Pattern pattern = Pattern.compile("\\s");

        String line;
        while ((line = input.readLine()) != null) {
            // Trimming first means indented "#" lines and whitespace-only lines are skipped too.
            line = line.trim();
            if (!line.startsWith("#") && !line.isEmpty()) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    int separatorIndex = matcher.start();
                    String key = line.substring(0, separatorIndex);
                    // The text after the first whitespace is trimmed, so "port   2055 x" gives key
                    // "port" and value "2055 x". The value is never empty.
                    String value = line.substring(matcher.end()).trim();
                    props.add(new ServerProperty(key, value));
                } else {
                    // A name with no whitespace is stored with a null value.
                    props.add(new ServerProperty(line, null));
                }
            }
        }
        return props;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

}
