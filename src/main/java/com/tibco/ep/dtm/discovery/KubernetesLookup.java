package com.tibco.ep.dtm.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 *  This class implements service discovery running inside the Kubernetes cluster.
 */
public final class KubernetesLookup extends Lookup {

    /**
     * Either the process-wide cache shared inside a node, or a private cache owned by this lookup.
     */
    private final K8sServiceCache m_cache;
    /**
     * True only when this lookup owns a private cache, which is then refilled before and stopped
     * after every query.
     */
    private final boolean m_standalone;

    /**
     * Creates a KubernetesLookup instance for service discovery.
     * Inside a node the process local cache is used, otherwise a private cache
     * is filled and stopped on each discoverService/discoverServices call.
     *
     * @param timeoutMilliseconds The time to wait for the discovery of services, in milliseconds. Default is 1 second.
     * @throws DiscoveryException On invalid timeout value.
     */
    public KubernetesLookup(Optional<Long> timeoutMilliseconds) throws DiscoveryException {
        super(timeoutMilliseconds);

        // Inside a node the shared cache is used as is; this lookup never clears, fills or stops
        // it.
        if (ContextFactory.runningInNode()) {
            m_cache = K8sServiceCache.getProcessLocalCache();
            m_standalone = false;
        }
        else {
            m_cache = new K8sServiceCache();
            m_standalone = true;
        }
    }

    /**
     * Constructor using a supplied cache
     */
    KubernetesLookup(K8sServiceCache cache) {
        // Not standalone, so this lookup never clears, fills or stops the supplied cache.
        m_cache = cache;
        m_standalone = false;
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters) throws DiscoveryException {

        // An absent filter map becomes an empty filter, which matches every service.
        final K8sServiceFilter filter = new K8sServiceFilter(filters.orElseGet(HashMap::new));

        // If nothing was found, wait for the timeout before looking again
        List<IService> serviceList = doDiscoverServices(filter);
        if (serviceList.isEmpty()) {
            nap(m_timeoutMilliseconds);
        }

        // Second query after the nap; its result replaces the first one. No match gives
        // Optional.empty rather than an empty list.
        serviceList = doDiscoverServices(filter);
        if (serviceList.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(serviceList);
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public Optional<IService> discoverService(Optional<Map<String, String>> filters) throws DiscoveryException {
        final K8sServiceFilter filter = new K8sServiceFilter(filters.orElseGet(HashMap::new));
        final long timeout = System.currentTimeMillis() + m_timeoutMilliseconds;

        // A service missing on the first try gets one more attempt after sleeping the full
        // timeout.
        IService service = doDiscoverService(filter);
        if (service == null && timeout > System.currentTimeMillis()) {
            nap(m_timeoutMilliseconds);
            service = doDiscoverService(filter);
        }
        return Optional.ofNullable(service);
    }

    private IService doDiscoverService(K8sServiceFilter filter) throws DiscoveryException {

        if (m_standalone) {
            m_cache.clear();
            m_cache.fill();
        }
        try {
            // A fully qualified name identifies one Kubernetes service, so only that entry is
            // searched. If it is not cached, the full scan below still runs.
            if (filter.serviceName != null && filter.partiallyQualifiedServiceName == false) {
                // Optimized lookup -- matching services are always in node services
                final K8sService k8sService = m_cache.getByServiceName(filter.serviceName);
                if (k8sService != null) {
                    // Perform service-level filters
                    return k8sService.firstMatch(filter);
                }
            }
            // Perform filters across all k8s services
            for (K8sService k8sService : m_cache.getAll()) {
                IService service = k8sService.firstMatch(filter);
                if (service != null) {
                    return service;
                }
            }
            return null;
        }
        finally {
            // Stopping in finally releases the private cache even when filtering throws.
            if (m_standalone) {
                m_cache.stopCache();
            }
        }
    }

    private List<IService> doDiscoverServices(K8sServiceFilter filter) throws DiscoveryException {

        final List<IService> serviceList = new ArrayList<IService>();

        // Ensure a fresh set of cached services is available
        if (m_standalone) {
            m_cache.clear();
            m_cache.fill();
        }
        try {
            // Unlike discoverService, a fully qualified name that is not cached yields an empty
            // list without a full scan. At most one match is returned.
            if (filter.serviceName != null && filter.partiallyQualifiedServiceName == false) {
                // Optimized lookup -- matching services are always in node services
                final K8sService k8sService = m_cache.getByServiceName(filter.serviceName);
                if (k8sService != null) {
                    KubernetesService service = k8sService.firstMatch(filter);
                    if (service != null) {
                        serviceList.add(service);
                    }
                }
            }
            else {
                // Perform filters across all k8s services
                for (K8sService k8sService : m_cache.getAll()) {
                    // Appends every match to serviceList.
                    k8sService.allMatches(filter, serviceList);
                }
            }
        }
        finally {
            // Ensure there are no stale cached services after the query
            if (m_standalone) {
                m_cache.stopCache();
            }
        }
        return serviceList;
    }

    /**
     * Returns early, without an error, if the thread is interrupted, and keeps the thread's
     * interrupt status set for the caller.
     */
    private void nap(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
