package com.tibco.ep.dtm.discovery;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This class implements a concrete service that uses IPv4 broadcast
 * infrastructure for service discovery.
 */
final class IPv4Service extends IService {
    /**
     * Name of the service.
     */
    private final String m_name;

    /**
     * Optional address being advertised by service.
     */
    private final String m_address;

    /**
     * Name of the service type.
     */
    private final String m_type;

    /**
     * Instance used to call back to discover service properties.
     */
    private final IPv4Lookup m_lookup;

    /**
     * Creates a new instance of the service.
     *
     * @param lookup  Instance used to callback to discover service properties.
     * @param name    The service name.
     * @param type    Service type
     * @param address The optional service address.
     */
    IPv4Service(IPv4Lookup lookup, String name, String type, String address) {
        // Store the arguments in member variables.
        m_lookup = lookup;
        m_name = name;
        m_type = type;
        m_address = address;
    }

    /**
     * Returns the name of the service found.
     *
     * @return the name of service found
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Returns the address of the service found.
     *
     * @return the address of the service
     */
    @Override
    public Optional<String> getAddress() {
        // An empty address string means the service advertised none, so this returns empty and
        // formatURI is not called.
        if (m_address.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(formatURI(m_address));
    }

    /**
     * the type of the service found.
     *
     * @return the type of the service
     */
    @Override
    public String getType() {
        return m_type;
    }

    /**
     * Returns the property names of the service found. Note that this does not
     * include any builtins.
     * <p>
     * This call blocks until properties are discovered or discovery times out.
     *
     * @return List of property names, if property is present
     * @throws DiscoveryException if error occurs
     */
    @Override
    public Optional<List<String>> getPropertyNames() throws DiscoveryException {
        // This is not cached. Every call runs a new network round through the lookup and may block
        // for the whole timeout.
        return m_lookup.discoverPropertyNames(this);
    }

    /**
     * Returns the associated property value for a provided property name.
     * <p>
     * This call blocks until the specific property value is discovered or
     * discovery times out.
     *
     * @param propertyName to be looked up
     * @return value of specified property
     * @throws DiscoveryException if error occurs
     */
    @Override
    public Optional<String> getProperty(String propertyName) throws DiscoveryException {
        return m_lookup.discoverProperty(this, propertyName);
    }

    /**
     * Returns the property values of the service found. Note that this does not
     * discover any builtins.
     * <p>
     * This call blocks until properties are discovered or discovery times out.
     *
     * @return Service properties, if property is present
     * @throws DiscoveryException if error occurs
     */
    @Override
    public Optional<Map<String, String>> getProperties() throws DiscoveryException {
        // Each property name triggers its own request after the names are fetched. A service with
        // N properties can therefore block for about N plus 1 timeouts.
        return m_lookup.discoverProperties(this);
    }

    /**
     * Formats the service name, type and address as a string.
     *
     * @return The service name, type and address.
     */
    @Override
    public String toString() {
        // The address is printed as stored, without the formatting that getAddress applies.
        return m_name + ", " + m_type + ", " + m_address;
    }
}
