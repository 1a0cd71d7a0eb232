/*
 * Wraps the link processing inherited from FieldProcessor with an entry point that skips null
 * entities, Spring AOP objects and JDK dynamic proxies. It then calls the superclass's non-public
 * processLinks method reflectively. That method handle is looked up once, in a static initializer
 * shared by all instances, and failed calls are rethrown as NfiException.
 */
package org.glassfish.jersey.linking;

import com.lanvovel.nf2sl.service.exception.NfiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.linking.contributing.ResourceLinkContributionContext;
import org.glassfish.jersey.linking.mapping.ResourceMappingContext;
import org.springframework.aop.TargetClassAware;

/**
 * This class adds null-safety for {@link org.springframework.aop.TargetClassAware} / proxied objects
 */
public class NfiFieldProcessor<T> extends FieldProcessor<T> {
    private static final Log log = LogFactory.getLog(NfiFieldProcessor.class);
    
    private static final Method processLinks;

    static {
        Method m;
        try {
            m = FieldProcessor.class
                    .getDeclaredMethod("processLinks", Object.class, Object.class, Object.class, Set.class,
                    UriInfo.class, ResourceMappingContext.class, ResourceLinkContributionContext.class);
            // trySetAccessible reports refusal by returning false instead of throwing, so the
            // handle is discarded and an error is logged.
            if (!m.trySetAccessible()) {
                m = null;
                log.error("processLinks is not accessible");
            };
        } catch (NoSuchMethodException e) {
            m = null;
            log.error("processLinks method not found", e);
        }
        processLinks = m;
    }

    NfiFieldProcessor(Class<T> entityClass) {
        super(entityClass);
    }

    void processLinks(T entity, UriInfo uriInfo, ResourceMappingContext rmc, ResourceLinkContributionContext rlcc) {
        if (entity == null || entity instanceof TargetClassAware || Proxy.isProxyClass(entity.getClass())) { 
            return;
        }
        // Tracks visited objects by reference, so distinct objects that are equal by equals() are
        // still each handled.
        Set<Object> processed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        // JAX-RS lists matched resources with the current one first, so this needs at least one
        // matched resource.
        Object resource = uriInfo.getMatchedResources().get(0);
        try {
            processLinks.invoke(this, entity, resource, entity, processed, uriInfo, rmc, rlcc);            
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error("processLinks invocation failed: " + e);
            // Reflection and target failures are logged and rethrown carrying only the exception's
            // text, not its stack trace.
            throw new NfiException("processLinks invocation failed: " + e);
        }
        
    }
}
