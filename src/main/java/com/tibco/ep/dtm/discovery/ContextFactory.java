package com.tibco.ep.dtm.discovery;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The factory object for constructing discovery {@code Lookup} objects.
 * <p>
 * Discovery occurs over IPv4 UDP and IPv4 multicast or the Kubernetes API.
 */
public class ContextFactory {
		
	/**
	 * Create a discovery {@code Lookup} object using the default timeout interval.
	 * Discovery can be done with two mechanisms:
	 * <ul>
	 * <li> IPv4 UDP and multicast discovery.</li>
	 * <li> Kubernetes API Server service discovery.</li>
	 * </ul>
	 * Kubernetes discovery is used when {@link #isKubernetes()} returns true, otherwise IPv4 discovery is used.
	 * @return a {@code Lookup} object for discovery over the configured transport.
	 * @throws DiscoveryException if the lookup cannot be created.
	 */
	public static Lookup createLookup() throws DiscoveryException
	{
		return doCreateLookup(Lookup.DEFAULT_TIMEOUT_MILLISECONDS);
	}
	

	/**
	 * Create a discovery {@code Lookup} object using the given timeout interval.
	 * Discovery can be done with two mechanisms:
	 * <ul>
	 * <li> IPv4 UDP and multicast discovery.</li>
	 * <li> Kubernetes API Server service discovery.</li>
	 * </ul>
	 * Kubernetes discovery is used when {@link #isKubernetes()} returns true, otherwise IPv4 discovery is used.
	 * <p>
	 * If the code is invoked within a node and IPv4 discovery is used, the configuration is taken
	 * from the following optional system properties:
	 * <ul>
	 * <li> <tt>com.tibco.discoveryhosts</tt> a comma separated list of IP addresses (of multicast and/or unicast addresses).  
	 * <li> <tt>com.tibco.discoveryport</tt> the optional default port.
	 * </ul>
	 * Outside a node IPv4 discovery uses the lookup defaults.
	 *
	 * @param timeoutMilliseconds the timeout interval.
	 * @return Lookup object for discovery over the configured transport.
	 * @throws DiscoveryException if the lookup cannot be created.
	 */
	public static Lookup createLookup(long timeoutMilliseconds) throws DiscoveryException
	{
		return doCreateLookup(timeoutMilliseconds);
	}
	
	/**
	 * Create a discovery {@code Lookup} object with default settings
	 * using the Kubernetes API Server.
	 * @return a {@code Lookup object} for Kubernetes discovery.
	 * @throws DiscoveryException if the lookup cannot be created.
	 */
	static Lookup createKubernetesLookup() throws DiscoveryException
	{
		// With no timeout supplied, the lookup uses its own default interval.
		return new KubernetesLookup(Optional.empty());
	}
	
	private static Lookup doCreateLookup(long timeoutMilliseconds) throws DiscoveryException {
		Lookup lookup;
		// Kubernetes selection is the same in both branches. Only the IPv4 case differs: outside a
		// node it gets no port or host list, and inside a node it reads them from system
		// properties.
		if (!runningInNode())
		{
			if (isKubernetes())
				lookup = new KubernetesLookup(Optional.of(timeoutMilliseconds));
			else
				lookup = new IPv4Lookup(Optional.of(timeoutMilliseconds),Optional.empty(),Optional.empty());
		}
		else
		{
			if (isKubernetes())
			{
				lookup = new KubernetesLookup(Optional.of(timeoutMilliseconds));
			}
			else
			{
				lookup = createIPv4Lookup(timeoutMilliseconds);
			}
		}
		return lookup;
	}

	/**
	 * Detect whether Kubernetes service discovery should be used.
	 * @return true iff the SW_DEBUG environment variable has bit 0x80000 set
	 * or the KUBERNETES_SERVICE_HOST environment variable is present, otherwise false.
	 */
	public static boolean isKubernetes()
	{
		String swDebug = System.getenv("SW_DEBUG");
		if (swDebug != null)
		{
			// Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so "0x80000"
			// and "524288" both select Kubernetes. A non-numeric value throws
			// NumberFormatException.
			if ((Integer.decode(swDebug) & 0x80000) ==  0x80000)
				return true;
		}
		return (System.getenv("KUBERNETES_SERVICE_HOST") != null);
	}
	
	/**
	 * Detect if the JVM running the code is a TIBCO node.
	 * @return true iff the com.kabira.platform.build system property is present.
	 */
	static boolean runningInNode()
	{
		String nodeJar = System.getProperty("com.kabira.platform.build");
		return (nodeJar != null);
	}
	
	/**
	 * Create an IPv4 lookup.
	 * @param timeoutMilliseconds the notification interval.
	 * @return the Lookup object created.
	 * @throws DiscoveryException if the notification interval is invalid.
	 */
	private static Lookup createIPv4Lookup(long timeoutMilliseconds) throws DiscoveryException
	{
		String discoveryHosts = System.getProperty("com.tibco.discoveryhosts");
		Optional<List<String>> discoveryHostsOption = Optional.empty();
		if (discoveryHosts != null)
		{
			// Only the whole string is trimmed, so "a, b" yields "a" and " b". A value of only
			// commas splits to zero entries and leaves the host list empty.
			String hosts[] = discoveryHosts.trim().split(",");
			if (hosts.length != 0)
				discoveryHostsOption = Optional.of(Arrays.asList(hosts));
		}
		// Integer.getInteger returns null when the property is absent or not an integer, and in
		// either case the port is passed as empty.
		return new IPv4Lookup(Optional.of(timeoutMilliseconds),Optional.ofNullable(Integer.getInteger("com.tibco.discoveryport")),discoveryHostsOption);
	}
}
