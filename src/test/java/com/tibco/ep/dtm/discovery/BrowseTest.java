/*
 * Runs Browse over an IPv4Lookup against a DiscoveryResponder and checks its callbacks through
 * Events, which turns each one into a line of text on a queue that the test reads with a timeout.
 * It covers added, changed and removed events while browsing, a second start being refused,
 * silence after stop, a discovery failure reaching error, and empty filter values or watched names
 * being refused.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Browsing services over IPv4 against the responder stand-in.
 */
class BrowseTest {

    /**
     * Records each callback as a line of text.
     */
    static class Events implements IBrowseMonitor {
        /**
         * Unbounded, so add never blocks or fails on whichever thread delivers the callbacks.
         */
        final BlockingQueue<String> m_events = new LinkedBlockingQueue<>();

        @Override
        public void serviceAdded(IService service, Map<String, String> properties) {
            m_events.add("added " + service.getName() + " " + properties);
        }

        @Override
        public void serviceRemoved(IService service) {
            m_events.add("removed " + service.getName());
        }

        @Override
        public void serviceChanged(IService service, Map<String, String> oldValues, Map<String, String> newValues) {
            m_events.add("changed " + service.getName() + " " + oldValues + " " + newValues);
        }

        @Override
        public void error(DiscoveryException e) {
            m_events.add("error");
        }

        String next(long seconds) throws InterruptedException {
            // Gives null if no event arrives within the given seconds, which is how the test
            // checks that nothing happened.
            return m_events.poll(seconds, TimeUnit.SECONDS);
        }
    }

    @Test
    void addedChangedRemovedAndNothingAfterStop() throws Exception {
        DiscoveryResponder.Service a = new DiscoveryResponder.Service("A", "node", "127.0.0.1:2000");
        a.m_properties.put("Public Key", "k1");
        DiscoveryResponder.Service b = new DiscoveryResponder.Service("B", "node", "127.0.0.1:2001");
        Events events = new Events();
        try (DiscoveryResponder responder = new DiscoveryResponder(54_420, List.of(a, b))) {
            // The lookup is pointed at the responder's port 54420.
            Browse browse = new Browse(new IPv4Lookup(Optional.of(200L), Optional.of(54_420), Optional.empty()), events);
            browse.start(Optional.of(Map.of("type", "node")), Optional.of(List.of("Public Key")));
            // The two additions may arrive in either order, so they are compared as a set; B has
            // no properties, hence its empty map.
            assertEquals(Set.of("added A {Public Key=k1}", "added B {}"), Set.of(events.next(5), events.next(5)));
            // Starting a browse that is already running throws.
            assertThrows(DiscoveryException.class, () -> browse.start(Optional.empty(), Optional.empty()));

            // Public Key is a watched name, so changing it on the responder yields a changed event
            // with the old and the new value.
            a.m_properties.put("Public Key", "k2");
            assertEquals("changed A {Public Key=k1} {Public Key=k2}", events.next(5));
            responder.m_services.remove(b);
            assertEquals("removed B", events.next(5));

            // After stop, emptying the responder would remove A, yet no event may arrive within
            // two seconds.
            browse.stop();
            responder.m_services.clear();
            assertNull(events.next(2));
        }
    }

    @Test
    void discoveryFailureIsReportedAsAnError() throws Exception {
        Events events = new Events();
        Browse browse = new Browse(new IPv4Lookup(Optional.of(200L), Optional.of(54_421), Optional.empty()), events);
        // The 300-character filter value makes discovery fail, and that failure comes to the
        // monitor's error callback rather than out of start.
        browse.start(Optional.of(Map.of("applicationName", "x".repeat(300))), Optional.empty());
        assertEquals("error", events.next(5));
        browse.stop();
    }

    @Test
    void emptyFilterOrWatchedNamesAreRefused() {
        // The lookup is null, so start refuses these inputs before it ever uses the lookup.
        Browse browse = new Browse(null, new Events());
        assertEquals("The browse filter type has a null or empty value",
                assertThrows(DiscoveryException.class, () -> browse.start(Optional.of(Map.of("type", "")), Optional.empty())).getMessage());
        assertTrue(assertThrows(DiscoveryException.class, () -> new Browse(null, new Events()).start(Optional.empty(), Optional.of(List.of(""))))
                .getMessage().contains("watched"));
    }
}
