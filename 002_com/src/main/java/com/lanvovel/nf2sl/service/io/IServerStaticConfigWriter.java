/*
 * Writes string key-value pairs to a closeable target; any Map.Entry subtype with string key and
 * value is accepted.
 */
package com.lanvovel.nf2sl.service.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IServerStaticConfigWriter extends Closeable {

    void writeConfig(List<? extends Map.Entry<String, String>> config) throws IOException;

}
