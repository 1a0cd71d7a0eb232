/*
 * Base for Atmosphere serializers that write values through Jersey's registered message body
 * writers, falling back to toString output when no writer matches.
 */
package com.lanvovel.nf2sl.web.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.atmosphere.cpr.Serializer;
import org.glassfish.jersey.message.MessageBodyWorkers;

abstract class AbstractSerializer implements Serializer {

	/**
	 * A shared empty array is passed as the annotation list, so writer lookup ignores annotations.
	 */
	private static final Annotation[] EMPTY_ANNOTATIONS = new Annotation[0];
	
	private final MessageBodyWorkers messageBodyWorkers;
	
	protected AbstractSerializer(MessageBodyWorkers messageBodyWorkers) {
		this.messageBodyWorkers = messageBodyWorkers;
	}
	
	@SuppressWarnings("unchecked")
	protected <T> void write(OutputStream os, T value, Class<T> clazz, Type type, MediaType mediaType) throws IOException {
		MessageBodyWriter<T> writer = messageBodyWorkers.getMessageBodyWriter(clazz, type, EMPTY_ANNOTATIONS, mediaType);
		if (writer != null) {
			// A fresh empty header map is passed, so any headers the writer adds are dropped after
			// the call.
			writer.writeTo(value, clazz, type, EMPTY_ANNOTATIONS, mediaType, new MultivaluedHashMap<String, Object>(), os);
		} else {
			// The fallback encodes toString() with the platform default charset and ignores
			// mediaType.
			os.write(value.toString().getBytes());
		}
	}
	
}
