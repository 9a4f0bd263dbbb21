package com.tibco.ep.dtm.discovery;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * A base class representing a means of performing a service lookup.
 */
public abstract class Lookup {

    /**
     * The default timeout, one second.
     */
    public static final long DEFAULT_TIMEOUT_MILLISECONDS = TimeUnit.SECONDS.toMillis(1);

    /**
     * The time to wait for the discovery of services, in milliseconds.
     */
    protected final long m_timeoutMilliseconds;

    /**
     * Constructs a Lookup instance using the default timeout.
     */
    Lookup() {

        // Used where no timeout is supplied, so no check is needed.
        m_timeoutMilliseconds = DEFAULT_TIMEOUT_MILLISECONDS;
    }

    /**
     * Constructs a Lookup instance using the given timeout.
     * @param timeoutMilliseconds Timeout in milliseconds, defaults to one second. Must be greater than zero.
     * @throws DiscoveryException On invalid timeout.
     */
    Lookup(Optional<Long> timeoutMilliseconds) throws DiscoveryException {

        // An absent value means one second. Zero or negative values are rejected; subclasses sleep
        // this long before a retry.
        m_timeoutMilliseconds = timeoutMilliseconds.orElse(DEFAULT_TIMEOUT_MILLISECONDS);
        if (m_timeoutMilliseconds <= 0) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.INVALID_TIMEOUT, m_timeoutMilliseconds));
        }
    }

    /**
     * Method to discover a list of services.
     *
     * @param filters Filters to apply on the Search
     * @return Services found based on the specified filters.
     */
    public abstract Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters) throws DiscoveryException;

    /**
     * Method to discover a service.
     *
     * @param filters Filters to apply on the Search
     * @return Service found based on the specified filters.
     */
    public abstract Optional<IService> discoverService(Optional<Map<String, String>> filters) throws DiscoveryException;
}
