package com.lanvovel.nf2sl.service.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Closeable reader of static server config. A list of entries, unlike a map, allows repeated keys.
 */
public interface IServerStaticConfigReader extends Closeable {

    List<Map.Entry<String, String>> readConfig() throws IOException;
}
