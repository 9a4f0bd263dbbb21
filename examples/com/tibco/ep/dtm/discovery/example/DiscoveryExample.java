package com.tibco.ep.dtm.discovery.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.tibco.ep.dtm.discovery.Browse;
import com.tibco.ep.dtm.discovery.ContextFactory;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IBrowseMonitor;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Lookup;

/**
 * The library's example, through its public API alone: discovers the services that match the
 * filters, prints each one, then browses for the given number of seconds and prints each service
 * added, changed or removed.
 * <p>
 * Usage: {@code DiscoveryExample SECONDS [KEY=VALUE ...] [WATCHED-PROPERTY ...]}
 */
public class DiscoveryExample {

    /**
     * Runs the example.
     *
     * @param args the seconds to browse, then filters as KEY=VALUE and the names of the properties
     *             that browsing watches for changes.
     * @throws DiscoveryException if discovery fails.
     * @throws InterruptedException if interrupted while browsing.
     */
    public static void main(String[] args) throws DiscoveryException, InterruptedException {
        Map<String, String> filters = new HashMap<>();
        List<String> watched = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (equals > 0) {
                filters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
            } else {
                watched.add(args[i]);
            }
        }
        Optional<Map<String, String>> filter = filters.isEmpty() ? Optional.empty() : Optional.of(filters);

        Lookup lookup = ContextFactory.createLookup();
        for (IService service : lookup.discoverServices(filter).orElse(List.of())) {
            print("found", service);
            System.out.println("  properties: " + service.getProperties().orElse(Map.of()));
        }

        Browse browse = new Browse(lookup, new IBrowseMonitor() {
            @Override
            public void serviceAdded(IService service, Map<String, String> properties) {
                print("added", service);
            }

            @Override
            public void serviceRemoved(IService service) {
                print("removed", service);
            }

            @Override
            public void serviceChanged(IService service, Map<String, String> oldValues, Map<String, String> newValues) {
                print("changed " + oldValues + " -> " + newValues, service);
            }

            @Override
            public void error(DiscoveryException e) {
                System.out.println("error: " + e.getMessage());
            }
        });
        browse.start(filter, Optional.of(watched));
        Thread.sleep(Long.parseLong(args[0]) * 1000);
        browse.stop();
    }

    private static void print(String event, IService service) {
        System.out.println(event + ": " + service.getName() + " type " + service.getType() + " address "
                + service.getAddress().orElse("(none)"));
    }
}
