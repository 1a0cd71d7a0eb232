/*
 * Reads server properties from a source that callers must close, since it extends Closeable.
 */
package com.lanvovel.nf2sl.service.io;

import com.lanvovel.nf2sl.service.entity.ServerProperty;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface IServerStaticConfigReader extends Closeable {

    List<ServerProperty> readConfig() throws IOException;
}
