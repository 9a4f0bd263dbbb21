/*
 * Publishes each kind of service through one KubernetesPublish shared by both tests, with the
 * process-wide cache started under A.cluster against a KubernetesMockServer, and reads the result
 * back through a separate KubernetesLookup. The tests check the published names, addresses and
 * properties, setting, refusing and clearing properties, removal in order, and the errors for
 * unknown, duplicate and refused services.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

/**
 * A node publishing its services through KubernetesPublish, against the API server stand-in.
 */
class KubernetesPublishTest {

    private static final String NODE = "A.cluster";
    private static final String LIVEVIEW = "liveview.liveview-2-tls.A.cluster";
    private static KubernetesMockServer s_server;
    private static KubernetesPublish s_publish;

    @BeforeAll
    static void start() throws Exception {
        s_server = KubernetesApiServer.start(54_430);
        K8sServiceCache.initializeProcessLocalCache(NODE);
        s_publish = new KubernetesPublish();
    }

    @AfterAll
    static void stop() {
        K8sServiceCache.stopProcessLocalCache();
        // The process-wide cache outlives the class, so it is stopped and emptied for other test
        // classes.
        K8sServiceCache.getProcessLocalCache().clear();
        s_server.destroy();
    }

    /**
     * The services that a lookup outside the node finds, each with its properties.
     */
    private static Map<String, Map<String, String>> published() throws DiscoveryException {
        // Keys are name then address so that each check covers both, and a TreeMap keeps them
        // ordered; getAddress().get() throws if a service has no address.
        Map<String, Map<String, String>> services = new TreeMap<>();
        for (IService service : new KubernetesLookup(Optional.of(100L)).discoverServices(Optional.empty()).orElse(List.of())) {
            services.put(service.getName() + " " + service.getAddress().get(), service.getProperties().orElse(Map.of()));
        }
        return services;
    }

    @Test
    void publishChangeAndRemoveEachKind() throws Exception {
        s_publish.addService(NODE, "node", "dtm-adm://localhost:10570", Map.of("applicationName", "Demo App", "applicationVersion", "1.0"));
        s_publish.addService("http." + NODE, "http", "http://localhost:8008", Map.of());
        s_publish.addDistributionService("distribution." + NODE, "dtm-dist://localhost:5000", 1, Map.of("location code", "lc1"));
        s_publish.addEngineService("eventflow." + NODE, NODE, 1, "eventflow", "sb://localhost:10000", Map.of());
        s_publish.addEngineService("liveview." + NODE, NODE, 2, "liveview", "lvs://localhost:10080,sbs://localhost:11000", Map.of());
        // The published addresses use the IP that the cache records for the node, not localhost.
        String ip = K8sServiceCache.getProcessLocalCache().getByServiceName(NODE).ipAddress;
        String node = "A.cluster dtm-adm://" + ip + ":2000";
        // The given ports are not all kept: 10570 is published as 2000, 8008 as 80, 5000 as 3000,
        // and the liveview ports 10080 and 11000 as 10081 and 11001, while 10000 stays.
        String liveView = LIVEVIEW + " lvs://" + ip + ":10081,sbs://" + ip + ":11001";
        // applicationDescription is published as empty although it was not given.
        Map<String, String> application = Map.of("applicationName", "Demo App", "applicationVersion", "1.0", "applicationDescription", "");
        // Each engine service is published under a name carrying its engine number:
        // eventflow.A.cluster becomes eventflow.eventflow-1.A.cluster, and the liveview service,
        // with lvs and sbs addresses, becomes liveview.liveview-2-tls.A.cluster.
        assertEquals(Map.of(
                node, application,
                "distribution.A.cluster dtm-dist://IPv4:" + ip + ":3000", Map.of("location code", "lc1"),
                "eventflow.eventflow-1.A.cluster sb://" + ip + ":10000", Map.of(),
                "http.A.cluster http://" + ip + ":80", Map.of(),
                liveView, Map.of()), published());

        s_publish.setServiceProperty(NODE, IService.PUBLIC_KEY_PROPERTY, "key");
        s_publish.setServiceProperty(NODE, IService.LAST_MODEL_REQUEST_TIME_PROPERTY, "12:00");
        s_publish.setServiceProperty(LIVEVIEW, IService.LIVEVIEW_FUNCTION_PROPERTY, "Service");
        // Function is already Service, and changing it to Data is refused.
        assertThrows(DiscoveryException.class, () -> s_publish.setServiceProperty(LIVEVIEW, IService.LIVEVIEW_FUNCTION_PROPERTY, "Data"));
        Map<String, Map<String, String>> services = published();
        assertEquals("key", services.get(node).get("Public Key"));
        assertEquals("12:00", services.get(node).get("Last Model Request Time"));
        assertEquals(Map.of("Function", "Service"), services.get(liveView));
        // The process-wide cache sees the new value too.
        assertEquals("Service", K8sServiceCache.getProcessLocalCache().getByServiceName(LIVEVIEW).getServiceByName(LIVEVIEW).getProperty("Function").get());

        s_publish.clearServiceProperty(NODE, IService.PUBLIC_KEY_PROPERTY);
        s_publish.clearServiceProperty(NODE, IService.LAST_MODEL_REQUEST_TIME_PROPERTY);
        s_publish.clearServiceProperty(LIVEVIEW, IService.LIVEVIEW_FUNCTION_PROPERTY);
        services = published();
        // Clearing returns the node to its first properties, including the empty description.
        assertEquals(application, services.get(node));
        assertEquals(Map.of(), services.get(liveView));

        // Engine services are removed by their published names and engine numbers, the others with
        // 0; the node goes last, and after these four only it is left.
        s_publish.removeService(LIVEVIEW, NODE, 2);
        s_publish.removeService("eventflow.eventflow-1.A.cluster", NODE, 1);
        s_publish.removeService("distribution." + NODE, NODE, 0);
        s_publish.removeService("http." + NODE, NODE, 0);
        assertEquals(List.of(node), List.copyOf(published().keySet()));
        s_publish.removeService(NODE, NODE, 0);
        assertEquals(Map.of(), published());
        // Removing the node also empties the process-wide cache.
        assertEquals(List.of(), K8sServiceCache.getProcessLocalCache().getAll());
    }

    @Test
    void errors() throws Exception {
        // B.cluster was never published, so setting its property fails.
        assertEquals("Service B.cluster not found",
                assertThrows(DiscoveryException.class, () -> s_publish.setServiceProperty("B.cluster", IService.PUBLIC_KEY_PROPERTY, "k")).getMessage());
        s_publish.addService("C.cluster", "node", "dtm-adm://localhost:10570", Map.of());
        try {
            assertEquals("Service C.cluster already exists",
                    assertThrows(DiscoveryException.class, () -> s_publish.addService("C.cluster", "node", "dtm-adm://localhost:10571", Map.of())).getMessage());
            // Each of these three further additions for C.cluster is refused; only the exception
            // type is checked.
            assertThrows(DiscoveryException.class, () -> s_publish.addDistributionService("distribution.C.cluster", "dtm-dist://localhost:5000", 1, Map.of()));
            assertThrows(DiscoveryException.class, () -> s_publish.addService("http.C.cluster", "http", "localhost", Map.of()));
            assertThrows(DiscoveryException.class, () -> s_publish.addEngineService("liveview.C.cluster", "C.cluster", 1, "liveview",
                    "lv://localhost:10080,lv://localhost:10081", Map.of()));
        } finally {
            // C.cluster is removed even on failure, since the other test expects exactly its own
            // services.
            s_publish.removeService("C.cluster", "C.cluster", 0);
        }
    }
}
