/*
 * Models one Kubernetes service as a set of node ports: administration, distribution, web server,
 * event flow ports and live view ports grouped by engine instance. It also keeps application
 * details, the last model request time and a public key. Each setter without the NoRebuild suffix
 * stores its value and then calls rebuildDTMServices, which regenerates the cached
 * KubernetesService objects. The NoRebuild variants only store the value, so a caller can apply
 * several changes and rebuild once. Lookups read only those cached objects, so they reflect the
 * state at the last rebuild, while getServiceNames works from the raw ports and feeds the name
 * index in K8sServiceCache.insert.
 */
package com.tibco.ep.dtm.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service implementation for Kubernetes. Holds the ports of a Kubernetes
 * service and the discovery services built from them.
 *
 */
class K8sService {

    /**
     * Per-instance logger, used only when a filter names a service type that none of the switch
     * cases handle.
     */
    private final Logger LOGGER = LoggerFactory.getLogger(K8sService.class);

    /**
     * Scheme for an SB URL for this service
     */
    static final String SB_SCHEME = "sb://";

    /**
     * Scheme for an SBS URL for this service
     */
    static final String SBS_SCHEME = "sbs://";

    /**
     * Scheme for an LV URL for this service
     */
    static final String LV_SCHEME = "lv://";

    /**
     * Scheme for an LVS URL for this service
     */
    static final String LVS_SCHEME = "lvs://";

    /**
     * Scheme for an HTTP URL for this service
     */
    static final String HTTP_PREFIX = "http://";

    /**
     * Kubernetes service name
     */
    final String k8sName;

    /**
     * Name based on the K8s service, used by all EP services created from this one;
     * unlike the former field, this does not contain dashes
     */
    final String name;

    /**
     * IP address
     */
    final String ipAddress;

    /**
     * Resource version
     */
    final String resourceVersion;

    /**
     * Last model request time
     */
    String lastModelRequestTime;

    /**
     * Node public key
     */
    String publicKey;

    /**
     * Administration port
     */
    K8sPort administration;

    /**
     * Distribution port
     */
    K8sDistributionPort distribution;

    /**
     * The application the service's node is running
     */
    K8sApplication application;

    /**
     * WebServer port
     */
    K8sPort webServer;

    /**
     * Event Flow ports
     */
    final List<K8sEventFlowPort> eventFlowPorts = new ArrayList<>();

    /**
     * Live View ports, by engine instance
     */
    final Map<Integer, List<K8sLiveViewPort>> liveViewPorts = new HashMap<>();

    /**
     * Cached node model service, created on rebuild
     */
    private KubernetesService m_nodeService;

    /**
     * Cached node distribution service, created on rebuild
     */
    private KubernetesService m_distributionService;

    /**
     * Cached node webserver service, created on rebuild
     */
    private KubernetesService m_webServerService;

    /**
     * Cached list of eventflow services, created on rebuild
     */
    private final List<KubernetesService> m_eventFlowServices = new ArrayList<>();

    /**
     * Cached list of liveview services, created on rebuild
     */
    private final List<KubernetesService> m_liveViewServices = new ArrayList<>();

    /**
     * Constructor with a resource version.
     *
     * @param k8sName
     *            k8s service name
     * @param resourceVersion
     *            the resource version
     * @param ipAddress
     *            IP address
     */
    K8sService(String k8sName, String resourceVersion, String ipAddress) {
        this.k8sName = k8sName;
        // Every dash becomes a dot, so a k8sName of "my-node-a" gives the name "my.node.a". The
        // "-" pattern has no regex meaning, so it is matched literally. A null k8sName throws
        // here.
        this.name = this.k8sName.replaceAll("-", ".");
        this.resourceVersion = resourceVersion;
        this.ipAddress = ipAddress;
    }

    /**
     * Constructor without a resource version; the resource version is set to
     * "0".
     *
     * @param k8sName
     *            k8s service name
     * @param ipAddress
     *            IP address
     */
    K8sService(String k8sName, String ipAddress) {
        this.k8sName = k8sName;
        this.name = this.k8sName.replaceAll("-", ".");
        this.resourceVersion = "0";
        this.ipAddress = ipAddress;
    }

    /**
     * Derives the discovery names from the raw port fields rather than from the cached services,
     * so it gives the same answer before or after a rebuild. For name "a.b" with administration,
     * distribution and one event flow port labelled "default", it returns "a.b",
     * "distribution.a.b" and "eventflow.default.a.b" in that order. The node, http, eventflow and
     * liveview names follow the same patterns that rebuildDTMServices uses.
     */
    List<String> getServiceNames() {
        List<String> serviceNames = new ArrayList<>();
        if (this.administration != null) {
            serviceNames.add(this.name);
        }
        if (this.distribution != null) {
            serviceNames.add("distribution." + this.name);
        }
        if (this.webServer != null) {
            serviceNames.add("http." + this.name);
        }
        for (K8sEventFlowPort eventFlow : this.eventFlowPorts) {
            serviceNames.add("eventflow." + eventFlow.label + "." + this.name);
        }
        for (List<K8sLiveViewPort> ports : this.liveViewPorts.values()) {
            // Each engine instance is expected to hold exactly two ports, with the live view port
            // added before its event flow companion. The name is therefore taken from element 0,
            // which depends on the order in which addLiveViewListener was called.
            assert ports.size() == 2 : this;
            K8sLiveViewPort liveView = ports.get(0);
            assert !liveView.label.contains("eventflow") : this;
            serviceNames.add("liveview." + liveView.label + "." + this.name);
        }
        return serviceNames;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument survives the cast and is rejected by the check below.
        K8sService nodeService = (K8sService) obj;
        if (nodeService == null) {
            return false;
        }
        // resourceVersion is never compared, so two snapshots that differ only in resource version
        // are equal.
        if (!this.k8sName.equals(nodeService.k8sName)) {
            return false;
        }
        // name is derived from k8sName in both constructors, so equal k8sNames must give equal
        // names.
        assert this.name != null && this.name.equals(nodeService.name) : this.name + " != " + nodeService.name;
        if (!this.ipAddress.equals(nodeService.ipAddress)) {
            return false;
        }
        // Each optional field uses the same null-safe comparison: both null counts as equal, and
        // exactly one null counts as different.
        if (this.administration == null) {
            if (nodeService.administration != null) {
                return false;
            }
        } else if (!this.administration.equals(nodeService.administration)) {
            return false;
        }
        if (this.application == null) {
            if (nodeService.application != null) {
                return false;
            }
        } else if (!this.application.equals(nodeService.application)) {
            return false;
        }
        if (this.distribution == null) {
            if (nodeService.distribution != null) {
                return false;
            }
        } else if (!this.distribution.equals(nodeService.distribution)) {
            return false;
        }
        // List equality depends on order, so the same event flow ports added in a different order
        // compare unequal. The live view map compares each engine's list in the same way.
        if (!this.eventFlowPorts.equals(nodeService.eventFlowPorts)) {
            return false;
        }
        if (!this.liveViewPorts.equals(nodeService.liveViewPorts)) {
            return false;
        }
        if (this.webServer == null) {
            if (nodeService.webServer != null) {
                return false;
            }
        } else if (!this.webServer.equals(nodeService.webServer)) {
            return false;
        }
        if (this.lastModelRequestTime == null) {
            if (nodeService.lastModelRequestTime != null) {
                return false;
            }
        } else if (!this.lastModelRequestTime.equals(nodeService.lastModelRequestTime)) {
            return false;
        }
        if (this.publicKey == null) {
            if (nodeService.publicKey != null) {
                return false;
            }
        } else if (!this.publicKey.equals(nodeService.publicKey)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces a comma-separated dump. Null port fields print as "null" through
        // StringBuilder.append(Object), and each port is followed by a trailing comma.
        builder.append(this.k8sName);
        builder.append(',');
        builder.append(this.resourceVersion);
        builder.append(',');
        builder.append(this.name);
        builder.append(',');
        builder.append(this.ipAddress);
        builder.append(',');
        builder.append(this.lastModelRequestTime == null ? "null" : this.lastModelRequestTime);
        builder.append(',');
        builder.append(this.administration);
        builder.append(',');
        builder.append(this.distribution);
        builder.append(',');
        builder.append(this.application);
        builder.append(',');
        builder.append(this.webServer);
        builder.append(',');
        for (K8sEventFlowPort port : this.eventFlowPorts) {
            builder.append(port);
            builder.append(',');
        }
        // Live view ports come out in HashMap iteration order of the engine instance, which is not
        // necessarily insertion order.
        for (List<K8sLiveViewPort> ports : this.liveViewPorts.values()) {
            for (K8sLiveViewPort port : ports) {
                builder.append(port);
                builder.append(',');
            }
        }
        return builder.toString();
    }

    //
    // Cache population methods
    //

    void setAdministration(K8sPort port) {
        // Each setter follows the same pattern: store the value through the NoRebuild variant,
        // then regenerate the cached services. The rebuild asserts that an administration port is
        // present.
        this.setAdministrationNoRebuild(port);
        this.rebuildDTMServices();
    }

    void setAdministrationNoRebuild(K8sPort port) {
        this.administration = port;
    }

    void setDistribution(K8sDistributionPort port) {
        this.setDistributionNoRebuild(port);
        this.rebuildDTMServices();
    }

    void setDistributionNoRebuild(K8sDistributionPort port) {
        this.distribution = port;
    }

    /**
     * Changes the port count on the existing distribution port in place and does not rebuild. The
     * distribution port must already be set.
     */
    void incrementDistributionPortsNoRebuild() {
        assert this.distribution != null;
        this.distribution.incrementNumPorts();
    }

    void clearDistribution() {
        this.distribution = null;
        this.rebuildDTMServices();
    }

    void setApplication(K8sApplication application) {
        this.setApplicationNoRebuild(application);
        this.rebuildDTMServices();
    }

    void setApplicationNoRebuild(K8sApplication application) {
        this.application = application;
    }

    void setWebServer(K8sPort port) {
        this.setWebServerNoRebuild(port);
        this.rebuildDTMServices();
    }

    void setWebServerNoRebuild(K8sPort port) {
        this.webServer = port;
    }

    void clearWebServer() {
        this.webServer = null;
        this.rebuildDTMServices();
    }

    void setLastModelRequestTime(String lastModelRequestTime) {
        this.setLastModelRequestTimeNoRebuild(lastModelRequestTime);
        this.rebuildDTMServices();
    }

    void setLastModelRequestTimeNoRebuild(String lastModelRequestTime) {
        this.lastModelRequestTime = lastModelRequestTime;
    }

    void clearLastModelRequestTime() {
        this.lastModelRequestTime = null;
        this.rebuildDTMServices();
    }

    void setPublicKey(String publicKey) {
        this.setPublicKeyNoRebuild(publicKey);
        this.rebuildDTMServices();
    }

    void setPublicKeyNoRebuild(String publicKey) {
        this.publicKey = publicKey;
    }

    void clearPublicKey() {
        this.publicKey = null;
        this.rebuildDTMServices();
    }

    void addEventFlow(K8sEventFlowPort eventFlowPort) {
        this.addEventFlowNoRebuild(eventFlowPort);
        this.rebuildDTMServices();
    }

    void addEventFlowNoRebuild(K8sEventFlowPort eventFlowPort) {
        // Duplicate ports are rejected only by the assert. With asserts disabled, a duplicate is
        // appended and the next rebuild creates two event flow services with the same name.
        assert !this.eventFlowPorts.contains(eventFlowPort);
        this.eventFlowPorts.add(eventFlowPort);
    }

    void clearEventFlowPorts() {
        this.eventFlowPorts.clear();
        this.rebuildDTMServices();
    }

    void addLiveViewListener(K8sLiveViewPort liveViewListener) {
        this.addLiveViewListenerNoRebuild(liveViewListener);
        this.rebuildDTMServices();
    }

    void addLiveViewListenerNoRebuild(K8sLiveViewPort liveViewListener) {
        // Groups ports by engine instance, creating the list when the first port for an engine
        // arrives. The order of additions inside a list matters to getServiceNames.
        List<K8sLiveViewPort> liveViewEnginePorts = this.liveViewPorts.computeIfAbsent(liveViewListener.engineInstance,
                k -> new ArrayList<K8sLiveViewPort>());
        liveViewEnginePorts.add(liveViewListener);
    }

    void clearLiveViewPorts() {
        // Each per-engine list is emptied before the map is cleared, so any list reference
        // obtained earlier also ends up empty.
        for (List<K8sLiveViewPort> ports : this.liveViewPorts.values()) {
            ports.clear();
        }
        this.liveViewPorts.clear();
        this.rebuildDTMServices();
    }

    /**
     * This method needs to be called at the end of methods that modify the
     * underlying state of the cache to enable our Kubernetes services.
     */
    void rebuildDTMServices() {
        // Precondition: an administration port must be set before any rebuilding call. With
        // asserts off, a missing port fails with a NullPointerException when the address is built.
        assert this.administration != null;

        // Reset cached services
        this.m_nodeService = null;
        // Everything is reset before it is recreated, so a port removed since the last rebuild
        // leaves no stale service behind.
        this.m_distributionService = null;
        this.m_webServerService = null;
        this.m_eventFlowServices.clear();
        this.m_liveViewServices.clear();

        // Create new services
        String serviceName = this.name;
        // The node address has no scheme: with ipAddress A and administration port 2000 it is
        // "A:2000".
        String networkAddress = this.ipAddress + ":" + this.administration.port;
        this.m_nodeService = new KubernetesService(this.k8sName, serviceName,
                "node", networkAddress);
        // Only application fields that are non-null become node properties; absent ones are simply
        // not set.
        if (this.application != null) {
            if (this.application.name != null) {
                this.m_nodeService.setProperty("applicationName", this.application.name);
            }
            if (this.application.version != null) {
                this.m_nodeService.setProperty("applicationVersion", this.application.version);
            }
            if (this.application.description != null) {
                this.m_nodeService.setProperty("applicationDescription", this.application.description);
            }
        }
        if (this.lastModelRequestTime != null) {
            this.m_nodeService.setProperty("Last Model Request Time", this.lastModelRequestTime);
        }
        if (this.publicKey != null) {
            this.m_nodeService.setProperty("Public Key", this.publicKey);
        }
        if (this.distribution != null) {
            // The distribution port object builds its own service from the node name and IP
            // address.
            this.m_distributionService = this.distribution.createRuntimeService(this.name, this.ipAddress);
        }
        if (this.webServer != null) {
            networkAddress = K8sService.HTTP_PREFIX + this.ipAddress + ":" + this.webServer.port;
            serviceName = "http." + this.name;
            this.m_webServerService = new KubernetesService(this.k8sName, serviceName,
                    "http", networkAddress);
        }
        for (K8sEventFlowPort port : this.eventFlowPorts) {
            serviceName = createEventFlowServiceName(port.label, this.name);
            networkAddress = "";
            if (port.label.endsWith("-tls")) {
                networkAddress += K8sService.SBS_SCHEME;
            } else {
                networkAddress += K8sService.SB_SCHEME;
            }
            networkAddress += this.ipAddress + ":" + port.port;
            this.m_eventFlowServices.add(new KubernetesService(this.k8sName, serviceName,
                    "eventflow", networkAddress));
        }
        for (Integer engineInstance : this.liveViewPorts.keySet()) {
            StringBuilder address = new StringBuilder();
            String liveViewFunction = null;
            String portLabel = null;
            for (K8sLiveViewPort port : this.liveViewPorts.get(engineInstance)) {
                // A comma is written before every URL except the first.
                if (address.length() > 0) {
                    address.append(",");
                }
                boolean secure = port.label.endsWith("-tls");
                // Ports whose label contains "-eventflow" only add an sb/sbs URL. The service name
                // and the Function property come from the other port, and if there are several
                // such ports the last one wins.
                if (port.label.contains("-eventflow")) {
                    // Use event flow scheme
                    if (secure) {
                        address.append(K8sService.SBS_SCHEME);
                    } else {
                        address.append(K8sService.SB_SCHEME);
                    }
                } else {
                    // Use live view
                    portLabel = port.label;
                    if (secure) {
                        address.append(K8sService.LVS_SCHEME);
                    } else {
                        address.append(K8sService.LV_SCHEME);
                    }
                    liveViewFunction = port.function;
                }
                address.append(this.ipAddress).append(':').append(port.port);
            }
            // Each engine needs at least one non-eventflow port. With asserts off, a null label
            // produces the name "liveview.null.<name>".
            assert portLabel != null;
            serviceName = createLiveViewServiceName(portLabel, this.name);
            KubernetesService liveViewService = new KubernetesService(this.k8sName,
                    serviceName, "liveview", address.toString());
            if (liveViewFunction != null) {
                liveViewService.setProperty("Function", liveViewFunction);
            }
            this.m_liveViewServices.add(liveViewService);
        }
    }

    //
    // Service methods
    //

    /**
     * Return the first matching service, if any, checking all generated
     * KubernetesService instances, optimized if only a specific type is being
     * accessed.
     *
     * @param filter
     *            a service filter
     * @return the service, or null if not available
     */
    KubernetesService firstMatch(K8sServiceFilter filter) {
        // When a type is given, only that category is examined; otherwise categories are searched
        // in order: node, distribution, web server, event flow, live view.
        if (filter.serviceType != null) {
            return this.firstMatchByType(filter);
        }
        if (this.m_nodeService != null && this.m_nodeService.matches(filter)) {
            return this.m_nodeService;
        }
        if (this.m_distributionService != null && this.m_distributionService.matches(filter)) {
            return this.m_distributionService;
        }
        if (this.m_webServerService != null && this.m_webServerService.matches(filter)) {
            return this.m_webServerService;
        }
        for (KubernetesService eventFlowService : this.m_eventFlowServices) {
            if (eventFlowService.matches(filter)) {
                return eventFlowService;
            }
        }
        for (KubernetesService liveViewService : this.m_liveViewServices) {
            if (liveViewService.matches(filter)) {
                return liveViewService;
            }
        }
        return null;
    }

    /**
     * Searches by exact name in the same order as firstMatch. It returns null when nothing
     * matches, including before the first rebuild.
     */
    KubernetesService getServiceByName(String name) {
        if (this.m_nodeService != null && this.m_nodeService.getName().equals(name)) {
            return this.m_nodeService;
        }
        if (this.m_distributionService != null && this.m_distributionService.getName().equals(name)) {
            return this.m_distributionService;
        }
        if (this.m_webServerService != null && this.m_webServerService.getName().equals(name)) {
            return this.m_webServerService;
        }
        for (KubernetesService eventFlowService : this.m_eventFlowServices) {
            if (eventFlowService.getName().equals(name)) {
                return eventFlowService;
            }
        }
        for (KubernetesService liveViewService : this.m_liveViewServices) {
            if (liveViewService.getName().equals(name)) {
                return liveViewService;
            }
        }
        return null;
    }

    /**
     * Return all matching service, if any, checking all generated
     * KubernetesService instances, optimized if only a specific type is being
     * accessed.
     *
     * @param filter
     *            a service filter
     * @param services
     *            matching services list (may not contain duplicates)
     */
    void allMatches(K8sServiceFilter filter, List<IService> services) {
        // Appends to the caller's list without clearing it. The asserts require that the list does
        // not already hold any service this method adds.
        if (filter.serviceType != null) {
            this.getMatchesByType(filter, services);
            return;
        }
        if (this.m_nodeService != null && this.m_nodeService.matches(filter)) {
            assert !services.contains(this.m_nodeService) : this.m_nodeService;
            services.add(this.m_nodeService);
        }
        if (this.m_distributionService != null && this.m_distributionService.matches(filter)) {
            assert !services.contains(this.m_distributionService) : this.m_distributionService;
            services.add(this.m_distributionService);
        }
        if (this.m_webServerService != null && this.m_webServerService.matches(filter)) {
            assert !services.contains(this.m_webServerService) : this.m_webServerService;
            services.add(this.m_webServerService);
        }
        for (KubernetesService eventFlowService : this.m_eventFlowServices) {
            if (eventFlowService.matches(filter)) {
                assert !services.contains(eventFlowService) : eventFlowService;
                services.add(eventFlowService);
            }
        }
        for (KubernetesService liveViewService : this.m_liveViewServices) {
            if (liveViewService.matches(filter)) {
                assert !services.contains(liveViewService) : liveViewService;
                services.add(liveViewService);
            }
        }
    }

    /**
     * The case strings must equal the types given when the services were constructed. An unmapped
     * type is logged and yields null.
     */
    KubernetesService firstMatchByType(K8sServiceFilter filter) {
        KubernetesService service = null;
        assert filter.serviceType != null : filter;
        switch (filter.serviceType) {
        case "node":
            if (this.m_nodeService != null && this.m_nodeService.matches(filter)) {
                service = this.m_nodeService;
            }
            break;
        case "distribution":
            if (this.m_distributionService != null && this.m_distributionService.matches(filter)) {
                service = this.m_distributionService;
            }
            break;
        case "http":
            if (this.m_webServerService != null && this.m_webServerService.matches(filter)) {
                service = this.m_webServerService;
            }
            break;
        case "eventflow":
            for (KubernetesService eventFlowService : this.m_eventFlowServices) {
                if (eventFlowService.matches(filter)) {
                    service = eventFlowService;
                    // This break leaves only the for loop; the break after the loop leaves the
                    // switch.
                    break;
                }
            }
            break;
        case "liveview":
            for (KubernetesService liveViewService : this.m_liveViewServices) {
                if (liveViewService.matches(filter)) {
                    service = liveViewService;
                    break;
                }
            }
            break;
        default:
            // Only the types generated above can match
            this.LOGGER.info("service type {} is not mapped into Kubernetes : {}",
                    filter.serviceType, filter);
        }
        return service;
    }

    /**
     * Does the same as allMatches but restricted to one category, with the same append-only,
     * no-duplicate rule for the caller's list.
     */
    void getMatchesByType(K8sServiceFilter filter, List<IService> services) {
        assert filter.serviceType != null : filter;
        switch (filter.serviceType) {
        case "node":
            if (this.m_nodeService != null && this.m_nodeService.matches(filter)) {
                assert !services.contains(this.m_nodeService) : this.m_nodeService;
                services.add(this.m_nodeService);
            }
            break;
        case "distribution":
            if (this.m_distributionService != null && this.m_distributionService.matches(filter)) {
                assert !services.contains(this.m_distributionService) : this.m_distributionService;
                services.add(this.m_distributionService);
            }
            break;
        case "http":
            if (this.m_webServerService != null && this.m_webServerService.matches(filter)) {
                assert !services.contains(this.m_webServerService) : this.m_webServerService;
                services.add(this.m_webServerService);
            }
            break;
        case "eventflow":
            for (KubernetesService eventFlowService : this.m_eventFlowServices) {
                if (eventFlowService.matches(filter)) {
                    assert !services.contains(eventFlowService) : eventFlowService;
                    services.add(eventFlowService);
                }
            }
            break;
        case "liveview":
            for (KubernetesService liveViewService : this.m_liveViewServices) {
                if (liveViewService.matches(filter)) {
                    assert !services.contains(liveViewService) : liveViewService;
                    services.add(liveViewService);
                }
            }
            break;
        default:
            // not handled
            this.LOGGER.info("service type {} is not mapped into Kubernetes : {}",
                    filter.serviceType, filter);
        }
    }

    KubernetesService getNodeService() {
        // Valid only after at least one rebuild, since the node service is created only there.
        assert this.m_nodeService != null;
        return this.m_nodeService;
    }

    KubernetesService getDistributionService() {
        // Checks the raw port field, not the cached service. A port set through a NoRebuild method
        // without a later rebuild trips the assert, or returns null with asserts off.
        if (this.distribution == null) {
            return null;
        }
        assert this.m_distributionService != null : this;
        return this.m_distributionService;
    }

    KubernetesService getWebServerService() {
        if (this.webServer == null) {
            return null;
        }
        assert this.m_webServerService != null;
        return this.m_webServerService;
    }

    List<KubernetesService> getEventFlowServices() {
        // Returns the internal list itself. Each rebuild clears and refills this same object, so a
        // caller holding it sees those changes.
        return this.m_eventFlowServices;
    }

    List<KubernetesService> getLiveViewServices() {
        return this.m_liveViewServices;
    }

    /**
     * Return a service name for an eventflow service
     * 
     * @param portLabel
     *            port label
     * @param nodeName
     *            node name
     * @return service name
     */
    static String createEventFlowServiceName(String portLabel, String nodeName) {
        // Produces the same pattern getServiceNames uses for event flow ports, which keeps the
        // cache index and getServiceByName consistent: label "default" on node "a.b" gives
        // "eventflow.default.a.b".
        return "eventflow." + portLabel + "." + nodeName;
    }

    /**
     * Return a service name for a live view service
     * 
     * @param portLabel
     *            port label
     * @param nodeName
     *            node name
     * @return service name
     */
    static String createLiveViewServiceName(String portLabel, String nodeName) {
        // Live view names follow the same pattern with the "liveview." prefix, taking the label of
        // the non-eventflow port.
        return "liveview." + portLabel + "." + nodeName;
    }
}
