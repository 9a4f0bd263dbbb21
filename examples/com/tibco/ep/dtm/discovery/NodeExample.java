package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;

/**
 * Does the part of the node that loads this code, which is not here: initialises the process-wide
 * cache with its node name, publishes a node service and its http, distribution, eventflow and
 * liveview services, prints the services that the cache holds, waits, then removes them and
 * stops the cache.
 * <p>
 * Usage: {@code NodeExample NODE-NAME ADMINISTRATION-PORT HTTP-PORT DISTRIBUTION-PORT EVENTFLOW-PORT
 * LIVEVIEW-PORT LIVEVIEW-EVENTFLOW-PORT [SECONDS]}; without SECONDS it waits for Enter.
 */
public class NodeExample {

    /**
     * Runs the example.
     *
     * @param args the node name, its ports, and the seconds to wait.
     * @throws Exception if publishing fails.
     */
    public static void main(String[] args) throws Exception {
        String node = args[0];
        String eventFlow = K8sService.createEventFlowServiceName(K8sEventFlowPort.createEventFlowPortLabel(1, false), node);
        String liveView = K8sService.createLiveViewServiceName(K8sLiveViewPort.createLiveViewPortLabel(2, false), node);
        K8sServiceCache.initializeProcessLocalCache(node);
        KubernetesPublish publish = new KubernetesPublish();
        publish.addService(node, "node", "dtm-adm://localhost:" + args[1],
                Map.of("applicationName", "Example Application", "applicationVersion", "1.0", "applicationDescription", "An example"));
        publish.addService("http." + node, "http", "http://localhost:" + args[2], Map.of());
        publish.addDistributionService("distribution." + node, "dtm-dist://localhost:" + args[3], 1, Map.of("location code", "1234"));
        publish.addEngineService(eventFlow, node, 1, "eventflow", "sb://localhost:" + args[4], Map.of());
        publish.addEngineService(liveView, node, 2, "liveview", "lv://localhost:" + args[5] + ",sb://localhost:" + args[6],
                Map.of("Function", IService.LiveViewFunction.DATA_AND_SERVICE.function()));

        for (IService service : new KubernetesLookup(K8sServiceCache.getProcessLocalCache()).discoverServices(Optional.empty()).get()) {
            System.out.println(service.getName() + " type " + service.getType() + " address " + service.getAddress().orElse("(none)")
                    + " properties " + service.getProperties().orElse(Map.of()));
        }
        if (args.length > 7) {
            Thread.sleep(Long.parseLong(args[7]) * 1000);
        } else {
            System.out.println("Press Enter to remove the services");
            System.in.read();
        }

        publish.removeService(liveView, node, 2);
        publish.removeService(eventFlow, node, 1);
        publish.removeService("distribution." + node, node, 0);
        publish.removeService("http." + node, node, 0);
        publish.removeService(node, node, 0);
        K8sServiceCache.stopProcessLocalCache();
    }
}
