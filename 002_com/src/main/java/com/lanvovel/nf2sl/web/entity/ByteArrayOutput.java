/*
 * Wraps a byte array as a JAX-RS streaming entity that writes the whole array to the response
 * stream; Jersey link injection does not descend into it.
 */
package com.lanvovel.nf2sl.web.entity;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.linking.InjectLinkNoFollow;

@InjectLinkNoFollow
public class ByteArrayOutput implements StreamingOutput {
    private final byte[] data;

    public ByteArrayOutput(byte[] data) {
        // The caller's array is kept by reference, not copied.
        this.data = data;
    }

    @Override
    public void write(OutputStream out) throws IOException, WebApplicationException {
        out.write(data);
    }
}
