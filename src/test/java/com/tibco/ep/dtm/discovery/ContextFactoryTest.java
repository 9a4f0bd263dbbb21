/*
 * Checks that ContextFactory gives an IPv4Lookup outside a node, takes hosts and port from system
 * properties once the build property is set, and refuses a bad port or timeout with the bundle's
 * message text.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Creating lookups through ContextFactory, and the messages of the errors it raises.
 */
class ContextFactoryTest {

    @AfterEach
    void leaveTheNode() {
        // System properties are process-wide, so each one a test sets is cleared here to keep it
        // from reaching the next test.
        System.clearProperty("com.kabira.platform.build");
        System.clearProperty("com.tibco.discoveryhosts");
        System.clearProperty("com.tibco.discoveryport");
    }

    @Test
    void outsideANodeTheLookupIsIPv4() throws DiscoveryException {
        assumeFalse(ContextFactory.isKubernetes());
        assertInstanceOf(IPv4Lookup.class, ContextFactory.createLookup());
    }

    @Test
    void insideANodeHostsAndPortComeFromSystemProperties() throws Exception {
        System.setProperty("com.kabira.platform.build", "test");
        System.setProperty("com.tibco.discoveryhosts", "127.0.0.1");
        System.setProperty("com.tibco.discoveryport", "54410");
        try (DiscoveryResponder responder = new DiscoveryResponder(54_410,
                List.of(new DiscoveryResponder.Service("A", "node", "127.0.0.1:2000")))) {
            // The lookup made with 300 finds A through the responder at the host and port set
            // above.
            assertEquals("A", ContextFactory.createLookup(300).discoverService(Optional.empty()).get().getName());
        }
        // 70000 is above 65535, the largest port number, so createLookup refuses it.
        System.setProperty("com.tibco.discoveryport", "70000");
        assertEquals("Invalid discovery port 70000",
                assertThrows(DiscoveryException.class, () -> ContextFactory.createLookup(300)).getMessage());
    }

    @Test
    void invalidTimeoutMessageComesFromTheBundle() {
        assertEquals("Invalid timeout 0, it must be greater than zero",
                assertThrows(DiscoveryException.class, () -> ContextFactory.createLookup(0)).getMessage());
    }
}
