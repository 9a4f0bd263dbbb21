/*
 * Starts one DiscoveryResponder on port 54400 holding node A with three properties, A's http,
 * distribution and eventflow services, and node B, and shares it and one lookup among all tests.
 * The tests check filtering by name, type, address and property, taking the first match, refusing
 * bad filters, long property values, and the URI scheme given to each address.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * IPv4 discovery against the responder stand-in.
 */
class IPv4LookupTest {

    private static final int PORT = 54_400;
    /**
     * Ten characters repeated 65 times, 650 in all.
     */
    private static final String LONG_VALUE = "0123456789".repeat(65);
    /** Sent in more than 127 fragments. */
    private static final String LARGE_VALUE = "0123456789".repeat(1100);
    private static DiscoveryResponder s_responder;
    private static IPv4Lookup s_lookup;

    @BeforeAll
    static void start() throws Exception {
        DiscoveryResponder.Service node = new DiscoveryResponder.Service("A", "node", "127.0.0.1:2000");
        node.m_properties.put("applicationName", "demo");
        node.m_properties.put("description", LONG_VALUE);
        node.m_properties.put("large", LARGE_VALUE);
        s_responder = new DiscoveryResponder(PORT, List.of(node,
                new DiscoveryResponder.Service("http.A", "http", "127.0.0.1:8008"),
                new DiscoveryResponder.Service("distribution.A", "distribution", "127.0.0.1:3000"),
                new DiscoveryResponder.Service("eventflow.A", "eventflow", "127.0.0.1:10000"),
                new DiscoveryResponder.Service("B", "node", "127.0.0.1:2001")));
        s_lookup = new IPv4Lookup(Optional.of(300L), Optional.of(PORT), Optional.empty());
    }

    @AfterAll
    static void stop() {
        s_responder.close();
    }

    private static Map<String, IService> discover(Map<String, String> filters) throws DiscoveryException {
        // An empty filter map is sent as Optional.empty(), and no match becomes an empty list;
        // names become keys, and toMap would throw on two services with one name.
        return s_lookup.discoverServices(filters.isEmpty() ? Optional.empty() : Optional.of(filters)).orElse(List.of())
                       .stream().collect(Collectors.toMap(IService::getName, s -> s));
    }

    @Test
    void discoverServicesWithFilters() throws DiscoveryException {
        assertEquals(List.of("A", "B", "distribution.A", "eventflow.A", "http.A"), discover(Map.of()).keySet().stream().sorted().collect(Collectors.toList()));
        // The name filter is not exact: A selects A, http.A, distribution.A and eventflow.A, but
        // not B.
        assertEquals(4, discover(Map.of("name", "A")).size());
        assertEquals(List.of("http.A"), List.copyOf(discover(Map.of("name", "http.A")).keySet()));
        assertEquals(2, discover(Map.of("type", "node")).size());
        assertEquals(List.of("distribution.A"), List.copyOf(discover(Map.of("type", IService.DISTRIBUTION_SERVICE_TYPE)).keySet()));
        assertEquals(List.of("B"), List.copyOf(discover(Map.of("address", "127.0.0.1:2001")).keySet()));
        assertEquals(List.of("A"), List.copyOf(discover(Map.of("applicationName", "demo")).keySet()));
        // With no match discoverServices gives Optional.empty(), not an empty list.
        assertEquals(Optional.empty(), s_lookup.discoverServices(Optional.of(Map.of("name", "C"))));
    }

    @Test
    void invalidFiltersAreRefused() {
        // A HashMap because Map.of refuses a null key, which is the input under test.
        Map<String, String> noName = new HashMap<>();
        noName.put(null, "x");
        assertEquals("A filter has a null or empty property name",
                assertThrows(DiscoveryException.class, () -> s_lookup.discoverServices(Optional.of(noName))).getMessage());
        // discoverService applies the same checks.
        assertEquals("The filter type has a null or empty value",
                assertThrows(DiscoveryException.class, () -> s_lookup.discoverService(Optional.of(Map.of("type", "")))).getMessage());
    }

    @Test
    void discoverServiceGivesTheFirstMatch() throws DiscoveryException {
        // http.A is the only service of type http, so the first match is fixed.
        assertEquals("http.A", s_lookup.discoverService(Optional.of(Map.of("type", "http"))).get().getName());
        assertEquals(Optional.empty(), s_lookup.discoverService(Optional.of(Map.of("type", "liveview"))));
    }

    @Test
    void propertiesIncludingALongValueInFragments() throws DiscoveryException {
        IService node = discover(Map.of("name", "A", "type", "node")).get("A");
        assertEquals(List.of("applicationName", "description", "large"), node.getPropertyNames().get().stream().sorted().collect(Collectors.toList()));
        assertEquals(LONG_VALUE, node.getProperty("description").get());
        // The large value comes back whole after arriving in many fragments.
        assertEquals(LARGE_VALUE, node.getProperty("large").get());
        assertEquals(Optional.empty(), node.getProperty("missing"));
        assertEquals(Map.of("applicationName", "demo", "description", LONG_VALUE, "large", LARGE_VALUE), node.getProperties().get());
    }

    @Test
    void addressesAsURIs() throws DiscoveryException {
        Map<String, IService> services = discover(Map.of());
        // The responder gives host and port; the lookup adds a scheme by type: dtm-adm for node,
        // http for http, dtm-dist for distribution, dtm for eventflow.
        assertEquals("dtm-adm://127.0.0.1:2000", services.get("A").getAddress().get());
        assertEquals("http://127.0.0.1:8008", services.get("http.A").getAddress().get());
        assertEquals("dtm-dist://127.0.0.1:3000", services.get("distribution.A").getAddress().get());
        assertEquals("dtm://127.0.0.1:10000", services.get("eventflow.A").getAddress().get());
        // An address that already has a scheme keeps it, and an empty one gives no address.
        assertEquals("sb://127.0.0.1:10000", new IPv4Service(s_lookup, "e", "eventflow", "sb://127.0.0.1:10000").getAddress().get());
        assertFalse(new IPv4Service(s_lookup, "e", "eventflow", "").getAddress().isPresent());
    }
}
