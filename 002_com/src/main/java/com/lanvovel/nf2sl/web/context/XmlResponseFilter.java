/*
 * Wraps each non-null entity of an XML-compatible response in an NfiRestMessage. It hands Jersey
 * an NfiRestMessageType built from the original entity type. Those wrapper types are cached per
 * original type in a static map shared by all requests.
 */
package com.lanvovel.nf2sl.web.context;

import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.NfiRestMessageType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Priority;
import javax.inject.Singleton;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ContainerResponse;

/**
 * JAX-RS runs response filters in descending priority order. USER - 20 therefore runs after
 * ContentResponseFilter, and an entity that filter dropped arrives here as null and stays
 * unwrapped.
 */
@Provider
@Singleton
@Priority(Priorities.USER - 20)
public class XmlResponseFilter implements ContainerResponseFilter {

    private static final Map<Type, Type> types = new ConcurrentHashMap<>();

    private static Type getMessageType(Type eType) {
        Type t = types.get(eType);
        if (t == null) {
            t = new NfiRestMessageType(eType);
            types.put(eType, t);
        }
        return t;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        Object entity = responseContext.getEntity();
        if ((entity != null) && MediaType.APPLICATION_XML_TYPE.isCompatible(responseContext.getMediaType())) {
            // The cast relies on Jersey's own response class, whose setEntity also takes the
            // generic entity type.
            NfiRestMessage<?> msg = new NfiRestMessage(entity);
            ((ContainerResponse)responseContext).setEntity(msg, getMessageType(responseContext.getEntityType()), null);
        }
    }

}
