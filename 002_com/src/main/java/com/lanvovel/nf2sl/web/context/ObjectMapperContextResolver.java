/*
 * Supplies one shared Jackson mapper to JAX-RS for every type. The mapper honours the default
 * Jackson and JAXB annotations and writes dates as text instead of numeric timestamps. It ignores
 * unknown JSON properties when reading and handles java.time types through JavaTimeModule.
 */
package com.lanvovel.nf2sl.web.context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import javax.inject.Singleton;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JsonMapperConfigurator;

/**
 * Customized {@link ObjectMapper} provider using {@link JsonMapperConfigurator} for JSR-310 support.
 */
@Provider
@Singleton
public class ObjectMapperContextResolver implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper;

    public ObjectMapperContextResolver() {
        JsonMapperConfigurator cfg = new JsonMapperConfigurator(null, JacksonJaxbJsonProvider.DEFAULT_ANNOTATIONS);
        cfg.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        cfg.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        cfg.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        this.mapper = cfg.getConfiguredMapper();
        // The module is added to the instance that the configurator built. That same instance is
        // returned for every type, so any later change to it affects all requests.
        this.mapper.registerModule(new JavaTimeModule());
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return this.mapper;
    }
}
