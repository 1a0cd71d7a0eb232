/*
 * Supplies Atmosphere with objects drawn from a Spring context whose parent is the web
 * application's context. configure builds that context and fills an AtmosphereConfig bean from the
 * framework's config. newClassInstance asks the context for a bean of the requested type. When
 * none exists, it creates and registers a Spring-built singleton for classes marked with
 * Atmosphere's Singleton, and otherwise uses the no-argument constructor.
 */
package com.lanvovel.nf2sl.web.servlet;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.config.service.Singleton;
import org.atmosphere.cpr.AtmosphereConfig;
import org.atmosphere.cpr.AtmosphereObjectFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class WebsocketSpringObjectFactory implements AtmosphereObjectFactory<Class<?>> {

    private static final Log log = LogFactory.getLog(WebsocketSpringObjectFactory.class);

    /**
     * Null until configure runs, so newClassInstance and allowInjectionOf need configure called
     * first.
     */
    private AnnotationConfigApplicationContext context;

    @SuppressWarnings("unchecked")
    @Override
    public <T, U extends T> U newClassInstance(Class<T> classT, Class<U> classU) throws InstantiationException, IllegalAccessException {
        try {
            if (log.isTraceEnabled()) log.trace("Searching bean: type=" + classT.getName() + " inst=" + classU.getName());
            return context.getBean(classU);
        } catch (BeansException ex) {
            boolean singleton = classU.getAnnotation(Singleton.class) != null;
            if (singleton) {
                if (log.isDebugEnabled()) {
                    log.debug("Unable to find singleton " + classU.getName()+ ". Creating the object directly.");
                }
                // Spring builds and autowires the object, then registers it under its
                // decapitalized simple name, e.g. ChatHandler becomes "chatHandler", so the next
                // getBean(classU) finds it instead of creating another.
                U b = context.getAutowireCapableBeanFactory().createBean(classU);
                context.getBeanFactory().registerSingleton(Introspector.decapitalize(classU.getSimpleName()), b);
                return b;
            }
            try {
                // Non-singleton classes get plain reflection with no injection; a class lacking a
                // no-argument constructor ends in InstantiationException.
                return classU.getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException | NoSuchMethodException e) {
                // InstantiationException has no cause constructor, so initCause attaches it and
                // the cast restores the type.
                throw (InstantiationException) new InstantiationException("New Instance creation failed: " + classU.getName() + ", " + e).initCause(e);
            }
        }
    }

    @Override
    public AtmosphereObjectFactory allowInjectionOf(Class<?> c) {
        log.debug("Register " + c.getName());
        context.register(c);
        return this;
    }

    @Override
    public String toString() {
        return("SpringObjectFactory");
    }

    @Override
    public void configure(AtmosphereConfig atmosphereConfig) {
        try {
            context = new AnnotationConfigApplicationContext();
            // If the servlet context holds no web application context, the parent is null and only
            // this context's own beans resolve.
            context.setParent(WebApplicationContextUtils.getWebApplicationContext(
                            atmosphereConfig.framework().getServletContext()));
            context.refresh();
            context.register(AtmosphereConfig.class);

            String beanName =  Introspector.decapitalize(AtmosphereConfig.class.getSimpleName());
            // Passing the framework as an explicit argument makes Spring build a fresh
            // AtmosphereConfig, which populate then fills from the given config.
            AtmosphereConfig applicationContext = (AtmosphereConfig)
                    context.getBean(beanName, atmosphereConfig.framework());
            applicationContext.populate(atmosphereConfig);
            log.debug("Configured");
        } catch (Exception ex) {
            // Any failure is only logged, leaving the context possibly partly set up.
            log.warn("Unable to configure injection", ex);
        }
    }

}
