/*
 * Checks the process-wide K8sServiceCache against a KubernetesMockServer on port 54430, with a
 * separate K8sApi creating and deleting services as another party would. The cache object is
 * fetched before initialisation and is the one queried later, so initialisation fills that same
 * instance. Each test stops and clears it in finally, because it outlives the test and other test
 * classes use it too.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;

/**
 * The process-wide cache of a node against the API server stand-in.
 */
class K8sServiceCacheTest {

    /**
     * Polls every 50 ms up to 100 times, about five seconds, and returns even if the condition
     * never holds; the assertions that follow do the checking.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void listsThenFollowsOtherServicesButNeverItsOwn() throws Exception {
        KubernetesMockServer server = KubernetesApiServer.start(54_430);
        K8sApi other = new K8sApi();
        K8sServiceCache cache = K8sServiceCache.getProcessLocalCache();
        try {
            other.createService("A.cluster", 10570, null, null, null);
            K8sServiceCache.initializeProcessLocalCache("Own.node");
            // A.cluster existed before initialisation, so the first listing holds it.
            assertNotNull(cache.getByServiceName("A.cluster"));

            other.createService("C.cluster", 10572, null, null, null);
            other.createService("Own.node", 10573, null, null, null);
            await(() -> cache.getByServiceName("C.cluster") != null);
            other.addWebServerPort("C.cluster", 8008);
            await(() -> cache.getByServiceName("http.C.cluster") != null);
            assertNotNull(cache.getByServiceName("http.C.cluster"));
            other.deleteService("A.cluster");
            await(() -> cache.getByServiceName("A.cluster") == null);
            assertNull(cache.getByServiceName("A.cluster"));
            // Own.node is the name the cache was started with, so its service is left out even
            // though it was created.
            assertNull(cache.getByServiceName("Own.node"));
            // One entry, although both C.cluster and http.C.cluster are found, so an added port
            // does not add an entry.
            assertEquals(1, cache.getAll().size());
        } finally {
            K8sServiceCache.stopProcessLocalCache();
            cache.clear();
            other.close();
            server.destroy();
        }
    }

    @Test
    void aFailedInitializationIsTriedAgain() throws Exception {
        K8sServiceCache cache = K8sServiceCache.getProcessLocalCache();
        // No API server is up yet, and the client is not to retry the refused connection.
        System.setProperty("kubernetes.request.retry.backoffLimit", "0");
        // This first initialisation fails, since no server is up yet.
        K8sServiceCache.initializeProcessLocalCache("Own.node");
        KubernetesMockServer server = KubernetesApiServer.start(54_430);
        K8sApi other = new K8sApi();
        try {
            other.createService("A.cluster", 10570, null, null, null);
            // Calling it again once the server is up succeeds.
            K8sServiceCache.initializeProcessLocalCache("Own.node");
            assertNotNull(cache.getByServiceName("A.cluster"));
        } finally {
            System.clearProperty("kubernetes.request.retry.backoffLimit");
            K8sServiceCache.stopProcessLocalCache();
            cache.clear();
            other.close();
            server.destroy();
        }
    }
}
