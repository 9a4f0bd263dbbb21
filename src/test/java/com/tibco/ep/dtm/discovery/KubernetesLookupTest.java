/*
 * Publishes two node services through K8sApi to a KubernetesMockServer once for all tests,
 * A.cluster with an http, distribution, eventflow and liveview service and B.cluster bare, then
 * checks KubernetesLookup both without and with the build property that selects the process-wide
 * cache. It also checks that a distribution port marked tls takes its location code from an
 * annotation, and how ports compare.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

/**
 * Kubernetes discovery against the API server stand-in, outside a node and inside one.
 */
class KubernetesLookupTest {

    private static KubernetesMockServer s_server;

    @BeforeAll
    static void publish() throws Exception {
        s_server = KubernetesApiServer.start(54_430);
        K8sApi api = new K8sApi();
        api.createService("A.cluster", 10570, "Demo App", "1.0", "A demo");
        api.addWebServerPort("A.cluster", 8008);
        api.addDistributionPorts("A.cluster", "lc1", 5000, 1);
        api.addEventFlowPort("A.cluster", K8sEventFlowPort.createEventFlowPort(1, 10000, false));
        api.addLiveViewPorts("A.cluster", K8sLiveViewPort.createLiveViewPort(2, 10080, true, "Service"),
                K8sLiveViewPort.createLiveViewEventFlowPort(2, 11000, true));
        api.createService("B.cluster", 10571, null, null, null);
        // Only the API client is closed; the services stay on the server until destroy in stop.
        api.close();
    }

    @AfterAll
    static void stop() {
        s_server.destroy();
    }

    private static List<String> names(Lookup lookup, Map<String, String> filters) throws DiscoveryException {
        return lookup.discoverServices(Optional.of(filters)).orElse(List.of()).stream().map(IService::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void outsideANodeEachQueryFillsAPrivateCache() throws DiscoveryException {
        KubernetesLookup lookup = new KubernetesLookup(Optional.of(100L));
        List<String> all = List.of("A.cluster", "B.cluster", "distribution.A.cluster", "eventflow.eventflow-1.A.cluster",
                "http.A.cluster", "liveview.liveview-2-tls.A.cluster");
        // The eventflow name carries engine 1, and the liveview name engine 2 with -tls, since its
        // ports were created with true.
        assertEquals(all, names(lookup, Map.of()));
        // A repeated query gives the same six names.
        assertEquals(all, names(lookup, Map.of()));
        // The name filter is not exact: cluster matches all six.
        assertEquals(all, names(lookup, Map.of("name", "cluster")));
        assertEquals(List.of("http.A.cluster"), names(lookup, Map.of("name", "http.A.cluster")));
        assertEquals(List.of("A.cluster", "B.cluster"), names(lookup, Map.of("type", "node")));
        // Only the distribution service has the location code lc1 given to addDistributionPorts.
        assertEquals(List.of("distribution.A.cluster"), names(lookup, Map.of("location code", "lc1")));
        assertEquals(List.of("A.cluster"), names(lookup, Map.of("applicationName", "Demo App", "applicationVersion", "1.0",
                "applicationDescription", "A demo")));
        // No match gives Optional.empty(), not an empty list.
        assertEquals(Optional.empty(), lookup.discoverServices(Optional.of(Map.of("name", "C.cluster"))));

        IService liveView = lookup.discoverService(Optional.of(Map.of("type", "liveview"))).get();
        String address = liveView.getAddress().get();
        // The liveview service carries only the Function value given to createLiveViewPort.
        assertEquals(Map.of("Function", "Service"), liveView.getProperties().get());
        // Filtering by the address just read finds an equal service.
        assertEquals(liveView, lookup.discoverService(Optional.of(Map.of("address", address))).get());
        assertEquals(Optional.empty(), lookup.discoverService(Optional.of(Map.of("type", "webservice"))));
    }

    @Test
    void insideANodeTheProcessWideCacheIsUsed() throws DiscoveryException {
        System.setProperty("com.kabira.platform.build", "test");
        try {
            // The cache is started under B.cluster's own name, and B.cluster is still found below.
            K8sServiceCache.initializeProcessLocalCache("B.cluster");
            KubernetesLookup lookup = new KubernetesLookup(Optional.of(100L));
            assertEquals(List.of("A.cluster", "B.cluster"), names(lookup, Map.of("type", "node")));
            assertEquals("B.cluster", lookup.discoverService(Optional.of(Map.of("name", "B.cluster"))).get().getName());
        } finally {
            // Clearing the property, then stopping and emptying the shared cache, keeps this setup
            // from reaching other tests.
            System.clearProperty("com.kabira.platform.build");
            K8sServiceCache.stopProcessLocalCache();
            K8sServiceCache.getProcessLocalCache().clear();
        }
    }

    @Test
    void aSecureDistributionPortTakesItsLocationCodeFromTheAnnotations() throws DiscoveryException {
        // A Service built in memory, with the node label, the location-code annotation, an
        // administration port and a port named distribution-tls, and no location code anywhere
        // else.
        Service service = new ServiceBuilder().withNewMetadata().withName("D-cluster")
                .addToLabels("discovery.ep.tibco.com/streaming-node-service", "")
                .addToAnnotations(K8sApi.DISTRIBUTION_LOCATION_CODE_ANNOTATION, "lc2").endMetadata()
                .withNewSpec().withClusterIP("127.0.10.9")
                .addNewPort().withName("administration").withPort(2000).withNewTargetPort(10570).endPort()
                .addNewPort().withName("distribution-tls").withPort(3000).withNewTargetPort(5000).endPort().endSpec().build();
        K8sApi api = new K8sApi();
        try {
            // constructK8sService reads the location code lc2 from the annotation.
            assertEquals("lc2", api.constructK8sService(service).getDistributionService().getProperty("location code").get());
        } finally {
            api.close();
        }
    }

    @Test
    void portsOfAnotherKindDifferAndEqualPortsHashAlike() {
        List<K8sPort> ports = List.of(K8sPort.createAdministrationPort(10570), K8sEventFlowPort.createEventFlowPort(1, 10000, false));
        // Ports of other kinds are not equal to this distribution port, and two web server ports
        // on 8008 are equal and hash alike, so the set keeps one.
        assertFalse(ports.contains(K8sDistributionPort.createDistributionPort("lc1", 5000, false)));
        assertEquals(1, new HashSet<>(List.of(K8sPort.createWebServerPort(8008), K8sPort.createWebServerPort(8008))).size());
    }
}
