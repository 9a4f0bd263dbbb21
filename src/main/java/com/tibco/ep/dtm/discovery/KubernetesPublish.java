/*
 * Publishes DTM services into Kubernetes by turning them into Kubernetes Service objects or ports
 * through K8sApi, then storing each object the API returns in the process-local K8sServiceCache. A
 * node service creates a Kubernetes Service. http, distribution, eventflow and liveview services
 * add or remove ports on the node's Kubernetes Service. That service is named by the text after
 * the first dot for http and distribution, and by nodeServiceName for engine services. Each
 * mutation holds the cache write lock across both the API call and the cache change. Unmapped
 * types and properties are logged at info level and skipped.
 */
package com.tibco.ep.dtm.discovery;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes services to Kubernetes
 */
class KubernetesPublish {

    private final static Logger LOGGER = LoggerFactory.getLogger(KubernetesPublish.class);

    /**
     * Shared process-local cache; each method below takes its write lock, calls the API, then
     * inserts, updates or removes the entry with the result.
     */
    private final K8sServiceCache m_cache;
    /**
     * The API object exposed by the same cache, so publishing and caching work against one
     * instance.
     */
    private final K8sApi m_api;

    KubernetesPublish() {

        m_cache = K8sServiceCache.getProcessLocalCache();
        m_api = m_cache.getApi();
    }

    /**
     * Only node and http are published here; engine types go through addEngineService, and
     * distribution goes through addDistributionService, which also needs a port count.
     */
    void addService(String serviceName, String serviceType, String serviceAddress, Map<String, String> properties) throws DiscoveryException {

        switch (serviceType) {

        case "node":
            createNodeService(serviceName, serviceAddress, properties);
            break;

        case "http":
            addWebServerService(serviceName, serviceAddress, properties);
            break;

        case "distribution":
        case "eventflow":
        case "liveview":
            // These services are handled in engine-specific method calls
            assert false: "addService called with service type " + serviceType;

        default:
            LOGGER.info("Service {} type {} not mapped into Kubernetes", serviceName, serviceType);
        }
    }

    /**
     * Engine services get ports on the node's Kubernetes Service, so they are placed by
     * nodeServiceName and engineInstance instead of by their own name.
     */
    void addEngineService(String serviceName,
        String nodeServiceName,
        int engineInstance,
        String serviceType,
        String serviceAddress,
        Map<String, String> properties) throws DiscoveryException {

        switch (serviceType) {

        case "eventflow":
            addEventFlowService(serviceName, nodeServiceName, engineInstance, serviceAddress, properties);
            break;

        case "liveview":
            addLiveViewService(serviceName, nodeServiceName, engineInstance, serviceAddress, properties);
            break;

        default:
            LOGGER.info("Service {} type {} not mapped into Kubernetes", serviceName, serviceType);
        }
    }

    /*
     * If serviceName represents an engine service then the node service name and engine instance specified by the parameters are used.
     * Otherwise the remove only uses the supplied serviceName to identify the service to remove.
     */
    void removeService(String serviceName, String nodeServiceName, int engineInstance) throws DiscoveryException {
        // The text before the first dot picks the path: "eventflow.x" and "liveview.x" go to
        // removeEngineService, and a name with no dot raises DiscoveryException.
        final String serviceType = getEngineServiceType(serviceName);

        if (serviceType != null) {
            // This is an engine service
            removeEngineService(serviceName, nodeServiceName, serviceType, engineInstance);
            return;
        }
        try {
            m_cache.writeLock();

            // A name missing from the cache is ignored, so removing the same service twice does no
            // harm.
            K8sService k8sService = m_cache.getByServiceName(serviceName);
            if (k8sService == null) {
                // Being asked to remove a service that isn't cached
                return;
            }
            KubernetesService service = k8sService.getServiceByName(serviceName);
            if (service == null) {
                // Being asked to remove a service that isn't cached
                return;
            }
            K8sService modified = null;

            switch (service.getType()) {
            // Removing the node deletes the whole Kubernetes Service and drops its cache entry
            // directly; modified stays null, so no update follows.
            case "node":
                m_api.deleteService(serviceName);
                m_cache.remove(serviceName);
                break;

            case "http":
                // http and distribution ports are removed from the node's Kubernetes Service,
                // addressed by k8sService.name instead of the DTM service name.
                modified = m_api.removeWebServerPort(k8sService.name);
                break;

            case "distribution":
                modified = m_api.removeDistributionPorts(k8sService.name);
                break;

            default:
                assert false: service;
            }

            // Only the port removals return a changed object to store.
            if (modified != null) {
                m_cache.update(modified);
            }

        } finally {
            m_cache.writeUnlock();
        }
    }

    private void removeEngineService(String serviceName, String nodeServiceName, String serviceType, int engineInstance) throws DiscoveryException {
        K8sService modified = null;

        try {
            m_cache.writeLock();

            // Engine ports live on the node's Kubernetes Service, so the cache is searched by
            // nodeServiceName, not by serviceName.
            K8sService k8sService = m_cache.getByServiceName(nodeServiceName);
            if (k8sService == null) {
                // Being asked to remove a service that isn't cached
                return;
            }
            if (serviceType.equals("eventflow")) {
                // Event flow ports are removed by label, and the label is found by engine
                // instance; if no port has that instance, nothing is removed.
                String portName = getEventFlowPortName(k8sService, engineInstance);
                if (portName != null) {
                    modified = m_api.removeEventFlowPort(k8sService.name, portName);
                }
            }
            else {
                assert serviceType.equals("liveview"): serviceName;
                // LiveView ports are keyed by engine instance, so the map is checked before the
                // API call.
                if (k8sService.liveViewPorts.containsKey(engineInstance)) {
                   modified = m_api.removeLiveViewPorts(k8sService.name, engineInstance);
                }
            }
            if (modified != null) {
                m_cache.update(modified);
            }

        } finally {
            m_cache.writeUnlock();
        }
    }

    void setServiceProperty(String serviceName, String propertyName, String propertyValue) throws DiscoveryException {
        try {
            m_cache.writeLock();

            // The service must already be cached; otherwise SERVICE_NOT_FOUND is raised before any
            // API call.
            K8sService service = m_cache.getByServiceName(serviceName);
            if (service == null) {
                throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.SERVICE_NOT_FOUND, serviceName));
            }
            switch (propertyName) {
            case "Public Key":
                // Public Key and Last Model Request Time are written onto the Kubernetes Service
                // named serviceName; a null result leaves the cache as it was.
                service = m_api.addPublicKey(serviceName, propertyValue);
                if (service != null) {
                    m_cache.update(service);
                }
                break;

            case "Last Model Request Time":
                service = m_api.addLastModelRequestTime(serviceName, propertyValue);
                if (service != null) {
                    m_cache.update(service);
                }
                break;

            case "Function":
                // Function is checked and applied to the port label of the liveview service that
                // serviceName names on its Kubernetes Service.
                service = addLiveViewFunctionProperty(service, serviceName, propertyValue);
                if (service != null) {
                    m_cache.update(service);
                }
                break;

            default:
                LOGGER.info("Service {}, property {} not mapped into Kubernetes", serviceName, propertyName);
            }
        } finally {
            m_cache.writeUnlock();
        }
    }

    void clearServiceProperty(String serviceName, String propertyName) throws DiscoveryException {
        try {
            m_cache.writeLock();

            K8sService service = m_cache.getByServiceName(serviceName);
            if (service == null) {
                throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.SERVICE_NOT_FOUND, serviceName));
            }
            // Properties are only supported by node services, and Function by liveview services
            if (service.name.equals(serviceName)) {
                // Equal names mean serviceName is the node service itself. For an unmapped
                // property, service still holds the cached object, so the update below is passed
                // that same object.
                switch (propertyName) {
                case "Public Key":
                    service = m_api.removePublicKey(serviceName);
                    break;

                case "Last Model Request Time":
                    service = m_api.removeLastModelRequestTime(serviceName);
                    break;

                default:
                    LOGGER.info("Service {}, property {} not mapped into Kubernetes", serviceName, propertyName);
                }
                if (service != null) {
                    m_cache.update(service);
                }
            }
            else if (propertyName.equals("Function")) {
                // Any other name is treated as a liveview sub-service; getLiveViewPortLabel throws
                // if it is not one.
                service = m_api.removeLiveViewFunction(service.name, getLiveViewPortLabel(service, serviceName));
                if (service != null) {
                    m_cache.update(service);
                }
            }
            else {
                LOGGER.info("Service {}, property {} not mapped into Kubernetes", serviceName, propertyName);
            }

        } finally {
            m_cache.writeUnlock();
        }
    }

    private void createNodeService(String serviceName, String serviceAddress, Map<String, String> properties) throws DiscoveryException {

        // Properties other than the three application keys are only logged; creation still goes
        // ahead.
        auditNodeServiceProperties(serviceName, properties);
        final String appName = properties.get("applicationName");
        final String appVersion = properties.get("applicationVersion");
        final String appDescription = properties.get("applicationDescription");

        m_cache.writeLock();
        try {
            // The port is the number at the end of the address; insert is used because this adds a
            // new Kubernetes Service to the cache.
            final K8sService service = m_api.createService(serviceName, getPortFromAddress(serviceName, serviceAddress),
                appName, appVersion, appDescription);
            m_cache.insert(service);
        } finally {
            m_cache.writeUnlock();
        }
    }

    private void addWebServerService(String serviceName, String serviceAddress, Map<String, String> properties) throws DiscoveryException {

        assert serviceName.startsWith("http.") : serviceName;
        int index = serviceName.indexOf('.');
        assert index != -1; // Because of previous assert

        // Example: "http.node1" gives index 4 and "node1", the Kubernetes Service that receives
        // the web port; "http.a.b" gives "a.b", because only the first dot splits.
        final String k8sServiceName = serviceName.substring(index + 1);

        m_cache.writeLock();
        try {
            final K8sService service = m_api.addWebServerPort(k8sServiceName, getPortFromAddress(serviceName, serviceAddress));
            m_cache.update(service);
        } finally {
            m_cache.writeUnlock();
        }
    }

    void addDistributionService(String serviceName, String serviceAddress, int numPorts,  Map<String, String> properties) throws DiscoveryException {

        assert serviceName.startsWith("distribution.") : serviceName;
        int index = serviceName.indexOf('.');
        assert index != -1; // Because of previous assert

        final String k8sServiceName = serviceName.substring(index + 1);

        final String locationCode = properties.get("location code");
        // The check runs before the lock is taken, so a missing location code causes no API call.
        if (locationCode == null) {
            throw new DiscoveryException("Service " + serviceName + " missing location code property");
        }

        m_cache.writeLock();
        try {
            // The API gets numPorts and the port parsed from the address, with the location code
            // recorded on the node's Kubernetes Service.
            final K8sService service = m_api.addDistributionPorts(k8sServiceName, locationCode,
                getPortFromAddress(serviceName, serviceAddress), numPorts);
            m_cache.update(service);
        } finally {
            m_cache.writeUnlock();
        }
    }

    private void addEventFlowService(String serviceName, String nodeServiceName, int engineInstance,
        String serviceAddress,
        Map<String, String> properties) throws DiscoveryException {

        boolean secure = serviceAddress.contains("sbs://");
        final int targetPort = getPortFromAddress(serviceName, serviceAddress);

        // The port object is built before locking, so a bad address fails without holding the
        // write lock.
        K8sEventFlowPort eventFlowPort = K8sEventFlowPort.createEventFlowPort(engineInstance, targetPort, secure);

        m_cache.writeLock();
        try {
            final K8sService service = m_api.addEventFlowPort(nodeServiceName, eventFlowPort);
            m_cache.update(service);
        } finally {
            m_cache.writeUnlock();
        }
    }

    private void addLiveViewService(String serviceName, String nodeServiceName, int engineInstance,
        String serviceAddress,
        Map<String, String> properties) throws DiscoveryException {
        String[] addresses = serviceAddress.split(",");
        assert addresses.length == 2 : serviceName + " " + serviceAddress;

        K8sLiveViewPort lvPort = null;
        K8sLiveViewPort sbPort = null;
        // The Function value, possibly null, is attached only to the LiveView port, not to the
        // event flow port.
        String function = properties.get("Function");

        for (String address: addresses) {
            int targetPort = getPortFromAddress(serviceName, address);
            if (address.contains("lv://") || address.contains("lvs://")) {
                boolean secure = address.contains("lvs://");
                 lvPort = K8sLiveViewPort.createLiveViewPort(engineInstance, targetPort, secure, function);
            }
            else {
                assert address.contains("sb://") || address.contains("sbs://") : serviceAddress;
                boolean secure = address.contains("sbs://");
                sbPort = K8sLiveViewPort.createLiveViewEventFlowPort(engineInstance, targetPort, secure);
            }
        }
        if (lvPort == null || sbPort == null) {
            throw new DiscoveryException("Invalid service address " + serviceAddress + " for service " + serviceName );
        }
        m_cache.writeLock();
        try {
            final K8sService service = m_api.addLiveViewPorts(nodeServiceName, lvPort, sbPort);
            m_cache.update(service);
        } finally {
            m_cache.writeUnlock();
        }
    }

    private void auditNodeServiceProperties(String serviceName, Map<String, String> properties) {

        // The audit only logs; unmapped keys are neither removed from the map nor rejected.
        for (String propertyName : properties.keySet()) {
            // location code is not a valid property for a node service
            switch (propertyName) {
            case "applicationName":
            case "applicationVersion":
            case "applicationDescription":
                break;

            default:
                LOGGER.info("Node service property {} on service {} not mapped into Kubernetes", propertyName, serviceName);
            }
        }
    }

    private String getEngineServiceType(String serviceName) throws DiscoveryException {
        // Example: "liveview.lv1.node1" returns "liveview", "http.node1" returns null, and "node1"
        // throws because it has no dot.
        int index = serviceName.indexOf('.');
        if (index == -1) {
            throw new DiscoveryException(serviceName + " is an invalid service name");
        }
        String serviceType = serviceName.substring(0, index);
        if (serviceType.equals("eventflow") || serviceType.equals("liveview")) {
            return serviceType;
        }
        return null;
    }

    private String getEventFlowPortName(K8sService k8sService, int engineInstance) {
        // Engine instances are expected to be above zero; the label of the first port with a
        // matching instance is returned.
        assert engineInstance > 0 : engineInstance;
        for (K8sEventFlowPort port: k8sService.eventFlowPorts) {
            if (port.engineInstance == engineInstance) {
                return port.label;
            }
        }
        return null;
    }

    private int getPortFromAddress(String name, String address) throws DiscoveryException {

        // NodeService: dtm-adm://localhost:10570
        int index = address.lastIndexOf(':');
        if (index == -1) {
            throw new DiscoveryException("invalid address " + address + " on service " + name);
        }

        final String targetPort = address.substring(index + 1);
        return Integer.parseInt(targetPort);
    }

    private K8sService addLiveViewFunctionProperty(K8sService k8sService, String serviceName, String function) throws DiscoveryException {
        // Only the two LiveViewFunction values are accepted; anything else, null included, throws
        // before the API is called.
        if (!IService.LiveViewFunction.DATA_AND_SERVICE.function().equals(function)
                && !IService.LiveViewFunction.SERVICE_ONLY.function().equals(function)) {
            throw new DiscoveryException(function + " is not a supported value for the Function");
        }
        return m_api.addLiveViewFunction(k8sService.name, getLiveViewPortLabel(k8sService, serviceName), function);
    }

    /**
     * Returns the label of the liveview port behind the named liveview service, for example
     * "liveview-1" for "liveview.liveview-1.node1".
     */
    private String getLiveViewPortLabel(K8sService k8sService, String serviceName) throws DiscoveryException {
        // Each engine instance's list is identified by the label of its first port, which is
        // turned into a service name and compared with serviceName; every list is expected to be
        // non-empty.
        for (List<K8sLiveViewPort> ports : k8sService.liveViewPorts.values()) {
            if (K8sService.createLiveViewServiceName(ports.get(0).label, k8sService.name).equals(serviceName)) {
                return ports.get(0).label;
            }
        }
        // No port's derived name matched, so serviceName does not name a liveview service on this
        // Kubernetes Service.
        throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, "not a liveview service"));
    }
}
