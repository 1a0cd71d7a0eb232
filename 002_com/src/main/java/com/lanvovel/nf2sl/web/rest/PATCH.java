package com.lanvovel.nf2sl.web.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.HttpMethod;

/**
 * Add annotation to support PATCH method.
 * <p>
 * PATCH isn't defined in the JAX-RS 1 specification. To make use of PATCH when implementing JAX-RS resources, 
 * create a marker annotation with the @HttpMethod specifying the method.
 * </p>
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@HttpMethod("PATCH")
public @interface PATCH {
}
