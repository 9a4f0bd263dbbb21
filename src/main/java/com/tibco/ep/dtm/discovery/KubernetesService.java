package com.tibco.ep.dtm.discovery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An implementation of the Service interface for Kubernetes.
 */
final class KubernetesService extends IService {

    private final String m_kubernetesName;
    private final String m_name;
    private final String m_type;
    private final String m_address;
    /**
     * Changed only through setProperty. getProperties returns this map itself, not a copy.
     */
    private final HashMap<String, String> m_properties = new HashMap<String, String>();

    /**
     * Constructs a KubernetesService with the given values.
     * @param kubernetesName The Kubernetes Service name.
     * @param name The name of the DTM service.
     * @param type The type of DTM service.
     * @param address DTM address for this service.
     */
    KubernetesService(String kubernetesName, String name, String type, String address) {

        m_kubernetesName = kubernetesName;
        m_name = name;
        m_type = type;
        m_address = address;
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public Optional<String> getAddress() {
        // An empty address means the service has none, and formatURI is not called.
        if (m_address.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(formatURI(m_address));
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public String getType() {
        return m_type;
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public Optional<List<String>> getPropertyNames() {
        // No properties yields Optional.empty rather than an empty list.
        if (m_properties.size() == 0) {
            return Optional.empty();
        }
        return Optional.of(new ArrayList<String>(m_properties.keySet()));
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public Optional<String> getProperty(String propertyName) {
        return Optional.ofNullable(m_properties.get(propertyName));
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public Optional<Map<String, String>> getProperties() {
        if (m_properties.size() == 0) {
            return Optional.empty();
        }
        return Optional.of(m_properties);
    }

    /**
     * Tests if the supplied object represents the same service as this object.
     * @param obj An Object to be checked for a KubernetesService value.
     * @return true if and only if this service has the same Kubernetes name, name, type, address and properties as the supplied object..
     */
    @Override
    public boolean equals(final Object obj) {

        // A null argument also fails this test.
        if (!(obj instanceof KubernetesService)) {
            return false;
        }
        final KubernetesService otherService = (KubernetesService)obj;
        return m_kubernetesName.equals(otherService.m_kubernetesName)
                && m_name.equals(otherService.m_name)
                && m_type.equals(otherService.m_type)
                && m_address.equals(otherService.m_address)
                && m_properties.equals(otherService.m_properties);
    }

    /**
     * Implementation of overridden method.
     */
    @Override
    public String toString() {

        return m_kubernetesName + ":" + m_name + ":" + m_type + ":" + m_address;
    }

    /**
     * Set a property for this service.
     * @param propertyName The name of the property
     * @param propertyValue The value of the property
     */
    void setProperty(String propertyName, String propertyValue) {
        m_properties.put(propertyName, propertyValue);
    }

    /**
     * Returns true if this KubernetesService object matches all the filters.
     * @param filter The filter criteria.
     * @return true if and only if this KubernetesService object matches the filter criteria.
     */
    boolean matches(K8sServiceFilter filter) {

        // Partial names match by suffix, dot included. Filter ".node1" matches "http.node1" but
        // not "node1" or "xnode1".
        if (filter.partiallyQualifiedServiceName) {
            assert filter.serviceName != null : filter;
            assert filter.serviceName.startsWith(".") : filter;
            if (!m_name.endsWith(filter.serviceName)) {
                return false;
            }
        }
        else if (filter.serviceName != null && !filter.serviceName.equals(m_name)) {
            return false;
        }
        if (filter.serviceType != null && !filter.serviceType.equals(m_type)) {
            return false;
        }
        if (filter.serviceAddress != null && !addressMatch(filter.serviceAddress)){
            return false;
        }
        // Property filters compare against this service's properties. A service lacking the
        // property fails the filter.
        if (filter.locationCode != null) {
            String locationCode = m_properties.get("location code");
            if (!filter.locationCode.equals(locationCode)) {
                return false;
            }
        }
        if (filter.applicationName != null) {
            String appName = m_properties.get("applicationName");
            if (!filter.applicationName.equals(appName)) {
                return false;
            }
        }
        if (filter.applicationVersion != null) {
            String appVersion = m_properties.get("applicationVersion");
            if (!filter.applicationVersion.equals(appVersion)) {
                return false;
            }
        }
        if (filter.applicationDescription != null) {
            String appDesc = m_properties.get("applicationDescription");
            if (!filter.applicationDescription.equals(appDesc)) {
                return false;
            }
        }
        // Filter fields not tested above never exclude a service.
        return true;
    }

    /**
     * Tests whether the supplied address filter value matches the address of this service.
     * @param addressFilterValue The address filter value.
     * @return true if and only if the supplied address filter value matches the address of this service taking the scheme into account.
     */
    private boolean addressMatch(String addressFilterValue) {
        boolean match;
        switch(m_type) {

        case "node":
            String address = addressFilterValue.replace("dtm-adm://", "");
            match = address.equals(m_address);
            break;

        case "distribution":
            address = addressFilterValue.replace("dtm-dist://", "");
            match = address.equals(m_address);
            break;

        // Other types compare the filter value verbatim.
        default:
            match = addressFilterValue.equals(m_address);
        }
        return match;
    }

}
