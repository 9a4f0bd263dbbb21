/*
 * Turns a discovery filter map into fields that KubernetesService.matches reads, where a null
 * field means that attribute is not filtered. A "name" without a dot gets a leading dot and is
 * flagged as partially qualified, so it is matched as a name suffix instead of exactly.
 * Unrecognised keys are logged and ignored.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hold the filters
 */
class K8sServiceFilter {

    private final static Logger LOGGER = LoggerFactory.getLogger(K8sServiceFilter.class);

    String serviceName;
    String serviceType;
    String serviceAddress;
    String locationCode;
    String applicationName;
    String applicationVersion;
    String applicationDescription;
    String lastModelRequestTime;
    /**
     * True only when the stored name begins with a dot; KubernetesLookup then skips the by-name
     * cache lookup and scans every cached Kubernetes service.
     */
    final boolean partiallyQualifiedServiceName;

    K8sServiceFilter(Map<String, String> filters) {

        for (Map.Entry<String, String> entry : filters.entrySet()) {
            switch (entry.getKey()) {
            case "name":
                // Example: "node1" becomes ".node1" and matches any name ending in ".node1", while
                // "http.node1" already contains a dot and is kept for exact comparison.
                serviceName= entry.getValue().contains(".") ? entry.getValue() : ("." + entry.getValue());
                break;

            case "type":
                serviceType = entry.getValue();
                break;

            case "address":
                serviceAddress = entry.getValue();
                break;

            case "location code":
                locationCode = entry.getValue();
                break;

            case "applicationName":
                applicationName = entry.getValue();
                break;

            case "applicationVersion":
                applicationVersion = entry.getValue();
                break;

            case "applicationDescription":
                applicationDescription = entry.getValue();
                break;

            case "Last Model Request Time":
                lastModelRequestTime = entry.getValue();
                break;

            default:
                // An unknown key does not fail the lookup; it simply does not narrow it.
                LOGGER.info("Kubernetes mapping not supported for property {} = {}", entry.getKey(), entry.getValue());
            }
        }

        // A name supplied as ".node1" also counts as partial, because it already starts with a
        // dot.
        partiallyQualifiedServiceName = serviceName != null && serviceName.startsWith(".");
    }

    @Override
    public String toString() {

        // Unset fields print as "null", so a name-only filter gives
        // ".node1:null:null:null:null:null:null:null".
        return (serviceName == null ? "null" : serviceName) + ":" +
               (serviceType == null ? "null" : serviceType) + ":" +
               (serviceAddress == null ? "null" : serviceAddress) + ":" +
               (locationCode == null ? "null" : locationCode) + ":" +
               (applicationName == null ? "null" : applicationName ) + ":" +
               (applicationVersion == null ? "null" : applicationVersion) + ":" +
               (applicationDescription == null ? "null" : applicationDescription) + ":" +
               (lastModelRequestTime == null ? "null" : lastModelRequestTime);
    }
}
