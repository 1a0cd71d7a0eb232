/*
 * Turns a mixed list of module objects into configurable modules once, when the task is built,
 * then hands that same converted list to the policy service's sendWatchLists each time the task
 * runs. Because the conversion is eager, an unsupported element fails in the constructor rather
 * than on a later run.
 */
package com.lanvovel.nf2sl.service.scheduling;

import com.lanvovel.nf2sl.data.dto.ServiceDto;
import com.lanvovel.nf2sl.service.IModuleService;
import com.lanvovel.nf2sl.service.entity.IConfigurableModule;
import com.lanvovel.nf2sl.service.entity.IPolicyModule;
import com.lanvovel.nf2sl.service.entity.PolicyModuleProxy;
import com.lanvovel.nf2sl.service.entity.Service;
import com.lanvovel.nf2sl.service.entity.ServiceProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnable task sending watch lists for the given modules.
 */
public class WatchListConfiguratorTask implements Runnable {

    private final IModuleService<?, ?> policyService;
    private final List<? extends IConfigurableModule> modules;

    public WatchListConfiguratorTask(IModuleService<?, ?> policyService, List<?> modules) {
        this.policyService = policyService;
        this.modules = toConfigurableModules(modules);
    }

    private static List<IConfigurableModule> toConfigurableModules(List<?> modules) {
        List<IConfigurableModule> cModules = new ArrayList<>(modules.size());
        for (Object m : modules) {
            IConfigurableModule cm;
            
            // The proxied types are checked before the plain IConfigurableModule case, so an
            // object that is both is wrapped rather than passed through unchanged.
            if (m instanceof IPolicyModule) {
                cm = PolicyModuleProxy.proxy((IPolicyModule) m);
            } else if (m instanceof Service) {
                cm = ServiceProxy.proxy((Service) m);
            } else if (m instanceof ServiceDto) {
                cm = ServiceProxy.proxy((ServiceDto) m);
            } else if (m instanceof IConfigurableModule) {
                cm = (IConfigurableModule) m;
            } else {
                // A null element fails every instanceof check and also lands here.
                throw new IllegalArgumentException("Unexpected module type: " + m.getClass().getName());
            }

            cModules.add(cm);
        }
        return cModules;
    }

    @Override
    public void run() {
        // Repeated runs resend the same list built in the constructor.
        policyService.sendWatchLists(modules);
    }
}
