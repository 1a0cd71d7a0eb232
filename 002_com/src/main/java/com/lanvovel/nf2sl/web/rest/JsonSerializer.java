/*
 * Serializes an object as JSON through the inherited write and its Jersey message body workers.
 */
package com.lanvovel.nf2sl.web.rest;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.message.MessageBodyWorkers;

public class JsonSerializer extends AbstractSerializer {

    public JsonSerializer(MessageBodyWorkers messageBodyWorkers) {
        super(messageBodyWorkers);
    }

    @Override
    public void write(OutputStream os, Object o) throws IOException {
        if (o == null) return;
        // The runtime class serves as both type and generic type, so a null object writes nothing.
        Class objClass = o.getClass();
        write(os, o, objClass, objClass, MediaType.APPLICATION_JSON_TYPE);
    }
}
