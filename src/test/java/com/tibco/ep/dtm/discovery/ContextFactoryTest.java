package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Creating lookups through ContextFactory, and the messages of the errors it raises.
 */
class ContextFactoryTest {

    @Test
    void invalidTimeoutMessageComesFromTheBundle() {
        DiscoveryException ex = assertThrows(DiscoveryException.class, () -> ContextFactory.createLookup(0));
        assertEquals("Invalid timeout 0, it must be greater than zero", ex.getMessage());
    }
}
