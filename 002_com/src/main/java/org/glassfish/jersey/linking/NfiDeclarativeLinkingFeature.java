/*
 * Registers, only if the response link filter is not yet in the configuration, two singleton
 * bindings from naive implementations to the resource mapping and link contribution contracts, and
 * then the filter itself. Because the filter registration is the guard, a second call adds
 * nothing.
 */
package org.glassfish.jersey.linking;

import javax.inject.Singleton;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.internal.inject.ClassBinding;
import org.glassfish.jersey.linking.contributing.NaiveResourceLinkContributionContext;
import org.glassfish.jersey.linking.contributing.ResourceLinkContributionContext;
import org.glassfish.jersey.linking.mapping.NaiveResourceMappingContext;
import org.glassfish.jersey.linking.mapping.ResourceMappingContext;

@SuppressWarnings("unused")
/**
 * Registers the naive mapping and link contribution contexts together with
 * {@link NfiResponseLinkFilter}, unless the filter is already registered.
 */
public class NfiDeclarativeLinkingFeature implements Feature {

    @Override
    public boolean configure(FeatureContext context) {
        final Configuration config = context.getConfiguration();
        if (!config.isRegistered(NfiResponseLinkFilter.class)) {

            context.register(new AbstractBinder() {

                @Override
                protected void configure() {
                    // Binds the class both as itself and as the contract, so either type injects
                    // the same single instance.
                    bindAsContract(NaiveResourceMappingContext.class)
                            .to(ResourceMappingContext.class)
                            .in(Singleton.class);
                }
            });

            context.register(new AbstractBinder() {

                @Override
                protected void configure() {
                    bindAsContract(NaiveResourceLinkContributionContext.class)
                            .to(ResourceLinkContributionContext.class)
                            .in(Singleton.class);
                }
            });

            context.register(NfiResponseLinkFilter.class);

            // Returning true tells the runtime the feature was enabled; false means it was
            // skipped.
            return true;
        }
        return false;
    }
}
