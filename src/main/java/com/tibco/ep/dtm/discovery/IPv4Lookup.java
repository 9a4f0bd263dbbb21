package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements Lookup behavior using IPv4 broadcast.
 */
public final class IPv4Lookup extends Lookup {
    /**
     * Discovery port used if none specified by invoker.
     */
    public static final int DEFAULT_DISCOVERY_PORT = 54_321;

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IPv4Lookup.class);

    /**
     * True if the underlying OS is Windows.
     */
    private final boolean m_windows = System.getProperty("os.name")
                                            .startsWith("Windows");

    /**
     * Local host address.
     */
    private static final String LOCAL_HOST_ADDRESS = "127.0.0.1";

    /**
     * Port used for discovery.
     */
    private final int m_discoveryPort;

    /**
     * List of hosts to use for discovery.
     */
    private ArrayList<String> m_discoveryHosts;

    /**
     * List of network interface broadcast addresses. One for each network interface.
     */
    private final ArrayList<InetSocketAddress> m_broadcastAddresses = new ArrayList<>();

    /**
     * Constant portion of discovery requests used to uniquely identify them.
     */
    private String m_requestIdBase;

    /**
     * Incrementing portion of discovery requests used to uniquely identify them.
     */
    private static final AtomicInteger m_requestCounter = new AtomicInteger(0);

    /**
     * Interface used by DTM unit tests.
     */
    private LookupWhiteBox m_whiteBox;

    /**
     * Creates the lookup channel with default timeout and discovery port.
     *
     * @throws DiscoveryException in the event an error occurs
     */
    public IPv4Lookup() throws DiscoveryException {
        m_discoveryPort = DEFAULT_DISCOVERY_PORT;
        m_discoveryHosts = new ArrayList<>();
        initialize();
    }

    /**
     * Creates the lookup channel with the specified timeout and discovery port.
     *
     * @param timeout     Operation timeout in milliseconds.
     * @param port        The port number to use for discovery broadcasts.
     * @param hosts       The host(s) whose network interface is to be used for broadcasts.
     * @throws DiscoveryException in the event an error occurs
     */
    public IPv4Lookup(Optional<Long> timeout,
                      Optional<Integer> port,
                      Optional<List<String>> hosts)
    throws DiscoveryException {
        super(timeout);
        m_discoveryPort = port.orElse(DEFAULT_DISCOVERY_PORT);
        // The caller's list is copied. getBroadcastAddresses may append default hosts, and this
        // keeps those additions off the caller's list.
        m_discoveryHosts = hosts.map(ArrayList::new)
                                .orElseGet(ArrayList::new);
        initialize();
    }

    /**
     * Creates the lookup channel with default timeout and discovery port; also sets the white box.
     * <p>
     * <b>Note:</b> This constructor exists for use my DTM unit tests.
     *
     * @param whiteBox for intercepting calls
     * @throws DiscoveryException in the event an error occurs
     */
    IPv4Lookup(LookupWhiteBox whiteBox) throws DiscoveryException {
        m_discoveryPort = DEFAULT_DISCOVERY_PORT;
        m_discoveryHosts = new ArrayList<>();
        // This is set before initialize because convertHostToBroadcastAddress checks the white
        // box.
        m_whiteBox = whiteBox;
        initialize();
    }

    /**
     * Discovers the services that match the filters on the DSL.
     *
     * @param filters   The optional filters to be applied on the services found.
     * @return          The optional list of matching services, empty if none.
     * @throws DiscoveryException in the event an error occurs
     */
    @Override
    public Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters) throws DiscoveryException {
        Selector selector = null;
        try {
            List<IService> services = null;
            selector = initializeChannels();
            boolean fullyQualified = sendDiscoveryRequests(selector, DiscoveryPDU.DiscoveryCommand.DISCOVER_SERVICES, filters);
            // A fully qualified name returns as soon as one matching reply arrives. Otherwise
            // replies are gathered until the whole timeout has passed, so unqualified lookups
            // always block for the full timeout.
            if (fullyQualified) {
                // If service name is fully qualified, return the first service received.
                DiscoveryPDU pdu = waitForFirstResponse(selector);
                if (pdu != null) {
                    services = new ArrayList<>();
                    IService service = new IPv4Service(this, pdu.getServiceName(),
                            pdu.getServiceType(), pdu.getServiceAddress());
                    services.add(service);
                }
                if (m_whiteBox != null) {
                    m_whiteBox.discoverServicesOptimized();
                }
            } else {
                // Get list of responses received.
                List<DiscoveryPDU> pdus = waitForResponses(selector);

                // Build the list of IPv4 services.
                if (pdus != null) {
                    services = new ArrayList<>();
                    for (DiscoveryPDU pdu : pdus) {
                        IService service = new IPv4Service(this, pdu.getServiceName(),
                                pdu.getServiceType(), pdu.getServiceAddress());
                        services.add(service);
                    }
                }
            }

            // Return the list of services.
            return Optional.ofNullable(services);
        } catch (IOException ex) {
            throw new DiscoveryException(ex);
        } finally {
            // Runs on every exit path, including a DiscoveryException from invalid filters. Each
            // call opens and closes its own channels.
            cleanupChannels(selector);
        }
    }

    /**
     * Discovers the first service provider that matches the DSL.
     *
     * @param filters   The optional filter to be applied on the service found.
     * @return          The optional matched service, empty if none.
     * @throws DiscoveryException in the event an error occurs
     */
    @Override
    public Optional<IService> discoverService(Optional<Map<String, String>> filters) throws DiscoveryException {
        Selector selector = null;
        try {
            selector = initializeChannels();
            sendDiscoveryRequests(selector, DiscoveryPDU.DiscoveryCommand.DISCOVER_SERVICES, filters);
            DiscoveryPDU pdu = waitForFirstResponse(selector);
            IService service = null;
            if (pdu != null) {
                service = new IPv4Service( this, pdu.getServiceName(),
                                           pdu.getServiceType(), pdu.getServiceAddress() );
            }
            return Optional.ofNullable(service);
        } catch (IOException ex) {
            throw new DiscoveryException(ex);
        } finally {
            cleanupChannels(selector);
        }
    }

    /**
     * Discovers the property names that this service provides.
     * <p>
     * Broadcast the request to all connected networks; enforce the timeout.
     *
     * @param service The service for which the discovery is being made.
     * @return The optional list of property names, empty if none.
     * @throws DiscoveryException in the event an error occurs
     */
    Optional<List<String>> discoverPropertyNames(IService service) throws DiscoveryException {
        // Create the filters based on the service's name and type.
        HashMap<String, String> filters = new HashMap<>();
        // The name is sent with a leading '.' when it has no '.' (see addFilters).
        filters.put("name", service.getName());
        filters.put("type", service.getType());

        // Send the discovery request and return the results.
        Selector selector = null;
        try {
            selector = initializeChannels();
            sendDiscoveryRequests(selector, DiscoveryPDU.DiscoveryCommand.DISCOVER_PROPERTY_NAMES, Optional.of(filters));
            DiscoveryPDU pdu = waitForFirstResponse(selector);
            List<String> propertyNames = null;
            if (pdu != null) {
                propertyNames = pdu.getDynamicPropertyNames();
            }
            return Optional.ofNullable(propertyNames);
        } catch (IOException ex) {
            throw new DiscoveryException(ex);
        } finally {
            cleanupChannels(selector);
        }
    }

    /**
     * Discovers the property values that correspond to the provided property name.
     * <p>
     * Broadcast the request to all connected networks; enforce the timeout.
     *
     * @param service   The service that provides the property.
     * @param propertyName The property to be discovered.
     * @return          The corresponding optional property value, empty if not discovered.
     * @throws DiscoveryException in the event an error occurs
     */
    Optional<String> discoverProperty(IService service, String propertyName) throws DiscoveryException {
        // Create the filters based on the service's name and type.
        HashMap<String, String> filters = new HashMap<>();
        filters.put("name", service.getName());
        filters.put("type", service.getType());

        // Send the discovery request and return the result.
        Selector selector = null;
        try {
            selector = initializeChannels();
            sendGetPropertyRequests(selector, Optional.of(filters), propertyName);
            String propertyValue = waitForGetPropertyResponse(selector, propertyName);
            return Optional.ofNullable(propertyValue);
        } catch (IOException ex) {
            throw new DiscoveryException(ex);
        } finally {
            cleanupChannels(selector);
        }
    }

    /**
     * Discovers the property/value pairs that this service provides.
     * <p>
     * Broadcast the request to all connected networks; enforce the timeout.
     *
     * @param service The service for which the discovery is being made.
     * @return The optional map of property/value pairs associated with the service, empty if no property names.
     * @throws DiscoveryException in the event an error occurs
     */
    Optional<Map<String, String>> discoverProperties(IService service) throws DiscoveryException {
        // Get the list of property names.
        Optional<List<String>> propertyNamesResult = service.getPropertyNames();
        // If no property names were found, this returns empty. An empty name list returns an empty
        // map that is still present.
        if (!propertyNamesResult.isPresent()) {
            return Optional.empty();
        }

        // Iterate through the property list, fetching the values for each (one-at-a-time).
        HashMap<String, String> properties = new HashMap<>();
        for (String propertyName : propertyNamesResult.get()) {
            // Each name is a separate request round, so N names can block for up to N timeouts.
            // Names whose value never arrives are left out of the map.
            Optional<String> propertyResult = discoverProperty(service, propertyName);
            propertyResult.ifPresent(s -> properties.put(propertyName, s));
        }

        // Return the results.
        return Optional.of(properties);
    }

    /**
     * Sets the white box.
     * <p>
     * <b>Note:</b> This method exists for DTM unit tests.
     *
     * @param whiteBox for intercepting calls
     */
    void setWhiteBox(LookupWhiteBox whiteBox) {
        m_whiteBox = whiteBox;
    }

    /**
     * Initialize this instance
     *
     * @throws DiscoveryException in the event an error occurs
     */
    private void initialize() throws DiscoveryException {
        // The order matters: the port is checked first because getBroadcastAddresses puts it into
        // every destination. The white box and host list must be set before this call.
        auditDiscoveryPort();
        getBroadcastAddresses();
        initializeRequestId();
    }

     /**
     * Audits the discovery port.
     *
     * @throws DiscoveryException if an invalid port number is detected
     */
    private void auditDiscoveryPort() throws DiscoveryException {
        try {
            // InetSocketAddress rejects ports outside 0 to 65535 with IllegalArgumentException.
            // That is turned into a DiscoveryException before any address is built with the port.
            new InetSocketAddress(m_discoveryPort);
        } catch (IllegalArgumentException ex) {
            throw new DiscoveryException(MessageFormat.format(
                    DiscoveryMessageBundle.INVALID_DISCOVERY_PORT, m_discoveryPort), ex);
        }
    }

    /**
     * Builds the list of broadcast addresses.
     * <p>
     * For each discovery host, uses the broadcast address of the matching interface address. If no hosts were
     * specified, the local host name and the loopback address are used.
     *
     * @throws DiscoveryException in the event an error occurs
     */
    private void getBroadcastAddresses() throws DiscoveryException {
        String errors = "";

        // If no hosts were specified, discover the local NIC.
        if (m_discoveryHosts.isEmpty()) {
            // Add the name of the host and the loopback address as the hosts to match.
            try {
                // A failure here is only logged. The loopback entry added next still gives
                // discovery a host to use.
                m_discoveryHosts.add(InetAddress.getLocalHost()
                                                .getHostName());
            } catch (UnknownHostException ex) {
                LOGGER.debug("getHostName() failed", ex);
            }

            m_discoveryHosts.add(LOCAL_HOST_ADDRESS);

            // Add local host as destination.
            try {
                m_broadcastAddresses.add(new InetSocketAddress(InetAddress.getByName(LOCAL_HOST_ADDRESS), m_discoveryPort));
            } catch (UnknownHostException e) {
                errors += e.getMessage();
                errors += "\n";
                LOGGER.debug("getByName() failed", e);
            }
        }

        // Search for matching interface associated with each host.
        for (String hostName : m_discoveryHosts) {
            try {
            	m_broadcastAddresses.add(convertHostToBroadcastAddress(hostName));
            } catch (SocketException | UnknownHostException e) {
                errors += e.getMessage();
                errors += "\n";
                LOGGER.debug("Could not convert host " + hostName);
            }
        }

        // Per-host failures are collected rather than thrown. Construction fails only when no
        // destination could be built, and the message then lists every failure.
        if (m_broadcastAddresses.size() == 0) {
            throw new DiscoveryException(errors);
        }
    }

    /**
     * Searches for a network interface that matches the requested host. Uses its broadcast address.
     *
     * @param hostName The host whose broadcast address is to be used when sending a request.
     * @return The broadcast address associated with the host.
     * @throws SocketException if interfaces cannot be retrieved
     * @throws UnknownHostException if unable to determine host
     */
    private InetSocketAddress convertHostToBroadcastAddress(String hostName) throws SocketException, UnknownHostException {
        // Declare result.
        InetAddress broadcastAddress = null;

        // Get the Internet address for the specified host.
        InetAddress inetAddr = InetAddress.getByName(hostName);

        // Use the broadcast address 255.255.255.255 on Windows or for a loopback address.
        if (m_windows || inetAddr.isLoopbackAddress()) {
        	broadcastAddress = InetAddress.getByName("255.255.255.255");
        } else {
            // Get the network interface associated with the host.
            NetworkInterface netIf = NetworkInterface.getByInetAddress(inetAddr);

            // Hook for the discovery unit tests
        	if (m_whiteBox != null && m_whiteBox.getNetworkInterfaceFailure()) {
        		netIf = null;
        	}

            // Bail if no interface was found.
            if (netIf == null) {
                String message = "Cannot find interface for host [" + inetAddr + "]";
                LOGGER.warn(message);
                throw new UnknownHostException(message);
            }

            // Get the broadcast address for the host's interface.
            if (netIf != null) {
                // Only the interface address equal to the host's own address supplies the prefix.
                // If none matches, broadcastAddress stays null and the host is rejected below.
                for (InterfaceAddress ifAddr : netIf.getInterfaceAddresses()) {
                    if (ifAddr.getAddress()
                              .equals(inetAddr)) {
                        broadcastAddress = getBroadcastAddress(ifAddr);
                        break;
                    }
                }
            }
        }

        // Bail if no broadcast address was found.
        if (broadcastAddress == null) {
            String message = "Cannot find broadcast address for host  [" + inetAddr + "]";
            LOGGER.warn(message);
            throw new UnknownHostException(message);
        }

        // Log the matched broadcast address to the host.
        LOGGER.trace("Discovery matched host " + hostName + " to " + broadcastAddress);
        return new InetSocketAddress(broadcastAddress, m_discoveryPort);
    }

    /**
     * This method computes the broadcast address of the interface address specified as an argument.
     *
     * @param ifAddr the interface address whose broadcast address is computed
     * @return the broadcast address
     * @throws UnknownHostException if address cannot be retrieved
     */
    private InetAddress getBroadcastAddress(InterfaceAddress ifAddr) throws UnknownHostException {
        // Get number of bits in netMask.
        short netMaskBits = ifAddr.getNetworkPrefixLength();

        // Convert internet link local address to an int.
        byte[] bytes = ifAddr.getAddress()
                             .getAddress();
        int val = 0;
        // Packs the address bytes big-endian into one int. Masking each byte with 0xFF stops sign
        // extension, so 192 adds 0xC0 and not a negative value. Only the last four bytes survive
        // the shifts.
        for (int i = 0; i < bytes.length; i++) {
            val <<= 8;
            val |= bytes[i] & 0xFF;
        }

        // Compute netMask.
        long mask = 0;
        for (long i = 0; i < netMaskBits; i++) {
            // Sets the top netMaskBits bits of a 32-bit mask, counting from bit 31 down. For
            // example, prefix 24 sets bits 31 to 8.
            mask |= 1 << (31 - i);
        }

        // Create the network address.
        val &= mask;

        // Create the broadcast address and return it.
        val |= ~mask;
        return InetAddress.getByAddress(new byte[]{
                (byte) ((val >>> 24) & 0xFF),
                (byte) ((val >>> 16) & 0xFF),
                (byte) ((val >>> 8) & 0xFF),
                (byte) (val & 0xFF)
        });
    }

    /**
     * Initializes the non-blocking network channels used in discovery.
     *
     * @throws DiscoveryException If channels fail to be created.
     */
    private Selector initializeChannels() throws DiscoveryException {
        // Create the channels, the selector and the message buffers.
        try {
            Selector selector = Selector.open();

            // Create and register the channels with the selector.
            for (InetSocketAddress broadcastAddr : m_broadcastAddresses) {
                DatagramChannel channel = DatagramChannel.open();
                // Sending to a broadcast address needs SO_BROADCAST, and registering with a
                // selector needs non-blocking mode.
                channel.socket()
                       .setBroadcast(true);
                channel.configureBlocking(false);
                // Only OP_READ is registered. Sends are made directly on the channel, and each key
                // carries its destination and current request ID.
                SelectionKey selectionKey = channel.register(selector, SelectionKey.OP_READ);
                selectionKey.attach(new RequestContext(broadcastAddr));
            }

            // Return the broadcast selector.
            return selector;
        } catch (IOException ex) {
            throw new DiscoveryException(ex);
        }
    }

    /**
     * Cleanup the network channels used in discovery and selector instance.
     *
     * @param selector Channel selector instance used in discovery.
     */
    private void cleanupChannels(Selector selector) {
        // Close the channels and selector.
        if (selector != null && selector.isOpen()) {
            for (SelectionKey selectionKey : selector.keys()) {
                Channel channel = selectionKey.channel();
                try { channel.close(); } catch (IOException ignore) { }
            }
            try { selector.close(); } catch (IOException ignore) { }
        }
    }

    /**
     * Initializes the constant portion of the discovery request ID.
     * <br>
     * The constant portion consists of the local host (converted to string) and the runtime name.
     */
    private void initializeRequestId() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            m_requestIdBase = localHost.toString();
        } catch (UnknownHostException e) {
            m_requestIdBase = "Unknown local host";
        }
        String beanName = ManagementFactory.getRuntimeMXBean()
                                            .getName();
        m_requestIdBase += "-";
        m_requestIdBase += beanName;
        m_requestIdBase += "-";
    }

    /**
     * Generates the discovery request ID.
     *
     * @return The discovery request ID.
     */
    private String generateRequestId() {
        // The counter is static, so IDs stay distinct across all instances in this JVM. The base
        // adds the local host and runtime name, giving a form like "<host>/<addr>-<runtime
        // name>-7".
        return m_requestIdBase + m_requestCounter.incrementAndGet();
    }

    /**
     * Sends the discovery requests to all network interfaces.
     *
     * @param selector Instance to be used to select between network interfaces.
     * @param command  The type of discovery PDU request to be sent.
     * @param filters  Optional filters to be applied to the discovery request.
     *                 <p>
     *                 Valid keys are: name, address, type.
     *                 <p>
     *                 All other non-empty keys are treated as dynamic property names.
     * @return True if the DSL service is fully qualified; otherwise, false;
     * @throws DiscoveryException in the event an error occurs
     */
    private boolean sendDiscoveryRequests(Selector selector, DiscoveryPDU.DiscoveryCommand command, Optional<Map<String, String>> filters)
    throws DiscoveryException {
        boolean fullyQualified = false;

        // Send the request on each of the channels.
        // Note: Selector is not used in this context.
        for (SelectionKey selectionKey : selector.keys()) {
            DatagramChannel channel = (DatagramChannel)selectionKey.channel();

            // Generate and store the request ID with the channel.
            String requestId = generateRequestId();
            RequestContext requestContext = (RequestContext)selectionKey.attachment();
            // Each channel gets its own request ID, and receivePDU checks replies on a channel
            // against that channel's ID only. This must be stored before the send, or an early
            // reply would be matched against the previous request's ID.
            requestContext.requestId = requestId;

            // Allocate a new PDU each time to store the request ID and filter data.
            DiscoveryPDU pdu = new DiscoveryPDU(command);
            pdu.setRequestID(requestId);
            // Every channel gets the same filters, so the value from the last channel holds for
            // all. An invalid filter throws on the first channel, before any request is sent.
            fullyQualified = addFilters(filters, pdu);

            // Send the discovery request on each of the available channels.
            ByteBuffer buffer = ByteBuffer.allocate(DiscoveryPDU.PDU_SIZE);
            buffer.put(pdu.getPDU());
            // rewind keeps the limit at the full capacity, so every request datagram is 512 bytes:
            // the PDU bytes followed by zero padding. A PDU longer than 512 bytes makes put throw
            // BufferOverflowException.
            buffer.rewind();

            LOGGER.trace("Discovery sending " + pdu + " to " + requestContext.broadcastAddress);
            try {
                channel.send(buffer, requestContext.broadcastAddress);
            } catch (IOException ex) {
                LOGGER.warn("Sending lookup request to " + requestContext.broadcastAddress + " failed: " + ex.getMessage());
            }
        }

        // Return success.
        return fullyQualified;
    }

    /**
     * Sends the getProperty discovery requests to all network interfaces.
     *
     * @param selector     Instance to be used to select between network interfaces.
     * @param filters      Optional filter to be applied to the discovery request. Valid keys are: name, address, type.
     *                     All other non-empty keys are treated as dynamic property names.
     * @param propertyName The name of the property to be retrieved.
     * @throws DiscoveryException in the event an error occurs
     */
    private void sendGetPropertyRequests(Selector selector, Optional<Map<String, String>> filters, String propertyName) throws DiscoveryException {
        // Send the request on each of the channels.
        // Note: Selector is not used in this context.
        for (SelectionKey selectionKey : selector.keys()) {
            DatagramChannel channel = (DatagramChannel)selectionKey.channel();

            // Generate and store the request ID with the channel.
            String requestId = generateRequestId();
            RequestContext requestContext = (RequestContext)selectionKey.attachment();
            requestContext.requestId = requestId;

            // Allocate a new PDU each time to store the request ID and filter data.
            DiscoveryPDU pdu = new DiscoveryPDU(DiscoveryPDU.DiscoveryCommand.GET_PROPERTY);
            pdu.setRequestID(requestId);
            pdu.setRequestedPropertyName(propertyName);

            // Add the filters for the service.
            addFilters(filters, pdu);

            // Send the discovery request on each of the available channels.
            ByteBuffer buffer = ByteBuffer.allocate(DiscoveryPDU.PDU_SIZE);
            buffer.put(pdu.getPDU());
            buffer.rewind();

            LOGGER.trace("Discovery sending " + pdu + " to " + requestContext.broadcastAddress);
            try {
                channel.send(buffer, requestContext.broadcastAddress);
            } catch (IOException ex) {
                LOGGER.warn("Sending getProperty request to " + requestContext.broadcastAddress + " failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Adds the filter list to PDU.
     *
     * @param filters optional list of filters
     * @param pdu     PDU used to communicate messages to providers
     * @return True if the filters contain a fully qualified service name string.
     * @throws DiscoveryException if a filter has a null or empty name or value
     */
    private boolean addFilters(Optional<Map<String, String>> filters, DiscoveryPDU pdu) throws DiscoveryException {
        // Short-circuit if no filters were specified.
        if (!filters.isPresent()) {
            return false;
        }

        // Add each of the filters.
        boolean fullyQualifiedServiceName = false;
        for (Map.Entry<String, String> property : filters.get()
                                                         .entrySet()) {
            String propertyName = property.getKey();
            String propertyValue = property.getValue();

            // Reject invalid filters.
            if (propertyName == null || propertyName.isEmpty()) {
                throw new DiscoveryException(DiscoveryMessageBundle.NULL_OR_EMPTY_FILTER_PROPERTY_NAME);
            }
            if (propertyValue == null || propertyValue.isEmpty()) {
                throw new DiscoveryException(MessageFormat.format(
                        DiscoveryMessageBundle.NULL_OR_EMPTY_FILTER_PROPERTY_VALUE, propertyName));
            }

            // Add the filter to the discovery request.
            switch(propertyName) {
                case "name":
                    // A name with no '.' is sent with a leading '.'. For example, "svc" is sent as
                    // ".svc", while "dom.svc" is sent unchanged. isFullyQualified still sees the
                    // caller's value.
                    pdu.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_NAME, (propertyValue.contains(".") ? propertyValue : "." + propertyValue));
                    fullyQualifiedServiceName = isFullyQualified(propertyValue);
                    break;
                case "type":
                    pdu.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_TYPE, propertyValue);
                    break;
                case "address":
                    pdu.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_ADDRESS, propertyValue);
                    break;
                default:
                    pdu.setDynamicProperty(propertyName, propertyValue);
                    break;
            }
        }

        // Indicate whether the service name filter is fully qualified.
        return fullyQualifiedServiceName;
    }

    /**
     * Determines if the serviceName string is fully qualified.
     * <p>
     * Fully qualified implies that the service name start with the domain name, is followed by a '.' and then the
     * service name.
     *
     * @param serviceName   The serviceName string to be tested.
     * @return True if the serviceName string is fully qualified.
     */
    private boolean isFullyQualified(String serviceName) {
        // The domain name can not be empty, so if the service name starts with a '.'
        // then we can presume the domain name is empty and the service name is not
        // fully qualified. The domain component/service name separator is expected to
        // be a '.', so if the service name contains one, we can presume it's fully qualified.
        if (serviceName.startsWith(".") || !serviceName.contains(".")) {
            return false;
        }
        return true;
    }

    /**
     * Read responses from all active connections.
     *
     * @param selector The multi-channel selector instance be used to retrieve responses.
     * @return A list of the discovery results, or null if none.
     * @throws IOException If receiving response fails.
     */
    private List<DiscoveryPDU> waitForResponses(Selector selector) throws IOException {
        HashMap<String, DiscoveryPDU> results = new HashMap<>();

        // Read packets from the network until the timeout expires.
        long endTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(m_timeoutMilliseconds, TimeUnit.MILLISECONDS);
        while (System.nanoTime() < endTime) {
            // Wait for a discovery packet.
            selector.select(50);

            // Process the discovered packets.
            Set<SelectionKey> selectionKeys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey selectionKey = iterator.next();
                assert selectionKey.isReadable();
                try {
                    DiscoveryPDU pdu = receivePDU(selectionKey);
                    if (pdu != null) {
                        // Store each of the unique results in the hash map - the key being the concatenation
                        // of the returned name, service type, and address keys.
                        String key = pdu.getServiceName() + pdu.getServiceType() + pdu.getServiceAddress();
                        // The same service heard on several channels, for example loopback and a
                        // NIC broadcast, collapses to one entry. The later reply replaces the
                        // earlier one.
                        results.put(key, pdu);
                    }
                } finally {
                    // The selector never clears selectedKeys itself. Removing the key in finally,
                    // even when receivePDU throws, stops the same key from being handled again on
                    // the next pass.
                    iterator.remove();
                }
            }
        }

        // Return the list (array) of results.
        return results.isEmpty() ? null : new ArrayList<>(results.values());
    }

    /**
     * Waits for and returns the first discovery response received.
     *
     * @param selector The multi-channel selector instance be used to retrieve responses.
     * @return The first (matching) discovery response received.
     * @throws IOException If attempt to receive packet fails.
     */
    private DiscoveryPDU waitForFirstResponse(Selector selector) throws IOException {
        // Read packets from the network until we either get a reply or timeout.
        long endTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(m_timeoutMilliseconds, TimeUnit.MILLISECONDS);
        while (System.nanoTime() < endTime) {
            // Wait for a discovery packet.
            selector.select(50);

            // Process the discovered packets.
            Set<SelectionKey> selectionKeys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey selectionKey = iterator.next();
                assert selectionKey.isReadable();
                try {
                    // Return the first response received.
                    DiscoveryPDU pdu = receivePDU(selectionKey);
                    if (pdu != null) {
                        // The remaining selected keys are left for the finally block and
                        // cleanupChannels. Any other replies are dropped when the channels close.
                        return pdu;
                    }
                } finally {
                    iterator.remove();
                }
            }
        }

        // Timed out without receiving a matching response.
        return null;
    }

    /**
     * Reads PDUs from the network until either the timeout or a matching one is discovered.
     *
     * @param selector     The selector used in multiplexing the channels.
     * @param propertyName The name of the property.
     * @return The discovered property value (or null if not discovered).
     * @throws IOException If receiving PDU fails.
     */
    private String waitForGetPropertyResponse(Selector selector, String propertyName) throws IOException {
        // Read packets from the network until we either get a reply or timeout.
        long endTime = System.nanoTime() + TimeUnit.NANOSECONDS.convert(m_timeoutMilliseconds, TimeUnit.MILLISECONDS);
        // One assembler serves every channel. Fragments repeated across channels are dropped by
        // fragment number, so a value can be completed from a mix of channels.
        FragmentAssembler fragmentAssembler = null;
        while (System.nanoTime() < endTime) {
            // Wait for a discovery packet.
            selector.select(50);

            // Process the discovered packets.
            Set<SelectionKey> selectionKeys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectionKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey selectionKey = iterator.next();
                assert selectionKey.isReadable();
                try {
                    DiscoveryPDU pdu = receivePDU(selectionKey);
                    if (pdu == null) {
                        continue;
                    }
                    // A property response carries the whole value in one PDU. Any other command
                    // is treated as a fragment response, as the assert checks.
                    if (pdu.getCmd() == DiscoveryPDU.CMD_GET_PROPERTY_RESPONSE) {
                        // Got the entire property value -- return it.
                        return pdu.getDynamicProperty(propertyName);
                    }

                    // Got a property fragment -- save it.
                    assert pdu.getCmd() == DiscoveryPDU.CMD_GET_PROPERTY_FRAGMENT_RESPONSE : pdu.dumpPDU();
                    if (fragmentAssembler == null) {
                        // The first fragment in a sequence.
                        fragmentAssembler = new FragmentAssembler(pdu);
                    } else {
                        fragmentAssembler.addFragment(pdu);
                    }

                    // Check to see if we've got all fragments necessary to assemble the property value.
                    if (!fragmentAssembler.isComplete()) {
                        continue;
                    }

                    // Extract the property value from the assembler.
                    return fragmentAssembler.assemble();
                } finally {
                    iterator.remove();
                }
            }
        }

        // Timed out without getting a complete response.
        return null;
    }

    /**
     * Receive and validate PDU being provided over network.
     *
     * @param selectionKey Contains PDU information being provided by the network. Packet is read from buffer.
     * @return The extracted PDU or null if receive fails.
     * @throws IOException If packet cannot be copied to buffer.
     */
    private DiscoveryPDU receivePDU(SelectionKey selectionKey) throws IOException {
        DatagramChannel channel = (DatagramChannel)selectionKey.channel();

        // Receive packet. If null, just return.
        ByteBuffer buffer = ByteBuffer.allocate(DiscoveryPDU.PDU_SIZE);
        // A non-blocking receive returns null when no datagram is queued, even after the key was
        // selected. That case is treated as "nothing to process".
        SocketAddress sourceAddress = channel.receive(buffer);
        if (sourceAddress == null) {
            LOGGER.trace("Discovery: no data found reading " + channel.getLocalAddress());
            return null;
        }
        buffer.flip();
        LOGGER.trace("Discovery received packet on " + channel.getLocalAddress() + " from " + sourceAddress + " : " + buffer);

        // Discard PDUs that are not the correct size.
        if (buffer.remaining() != DiscoveryPDU.PDU_SIZE) {
            LOGGER.debug("Discarding PDU, invalid size " + buffer.remaining() + " received from " + sourceAddress + " on " + channel.getLocalAddress());
            return null;
        }
        LOGGER.trace("Received discovery packet on " + channel.getLocalAddress() + " from " + sourceAddress);

        // Match the PDU against the request sent on this channel.
        RequestContext requestContext = (RequestContext)selectionKey.attachment();
        return processPDU(sourceAddress, buffer, requestContext.requestId);
    }

    /**
     * Unpack and check that the PDU matches the request that was sent.
     *
     * @param sourceAddress Source IP address of the PDU.
     * @param pdu           The packet that was read from channel.
     * @param requestId     The request ID associated with the original request.
     * @return A discovery PDU or null if this one does not match.
     */
    private DiscoveryPDU processPDU(SocketAddress sourceAddress, ByteBuffer pdu, String requestId) {
        // Parse the PDU.
        DiscoveryPDU discoveryPDU = null;
        try {
            discoveryPDU = new DiscoveryPDU(sourceAddress, pdu);
            LOGGER.trace("Received discovery pdu from " + sourceAddress + " " + discoveryPDU);
        } catch (DiscoveryException ex) {
            // A malformed packet is logged and skipped, so one bad sender cannot end the wait.
            LOGGER.warn(ex.getMessage());
            return null;
        }

        // Validate the remotely discovered PDU.
        if (!discoveryPDU.getRequestId().equals(requestId)) {
            LOGGER.trace("Received PDU that didn't match request ID. Discarding: " + discoveryPDU);
            return null;
        }
        // A PDU that carries the right ID but is not marked as a response is not an answer, so it
        // is dropped.
        if (!discoveryPDU.isResponse()) {
            LOGGER.trace("Received non-response discovery PDU. Discarding: " + discoveryPDU);
            return null;
        }

        // Received matching response - return it.
        return discoveryPDU;
    }

    /**
     * Context class attached to discovery channels used to match responses to the original request.
     */
    private static class RequestContext {
        String requestId = null;        // Value of the request ID associated with the request being sent.
        final InetSocketAddress broadcastAddress;  // The channels broadcast address (used at initialization).

        /**
         * Constructor.
         *
         * @param broadcastAddress The broadcast address associated with the comm channel.
         */
        RequestContext(InetSocketAddress broadcastAddress) {
            this.broadcastAddress = broadcastAddress;
        }
    }

    /**
     * This class is used by {@link com.tibco.ep.dtm.discovery.IPv4Lookup lookup}
     * instances to collate PDUs containing property fragments when
     * reconstructing the property value.
     */
    private static class FragmentAssembler {
        private final Map<Integer, DiscoveryPDUPropertyFragment> fragments = new HashMap<>();
        private int totalFragments = 0;

        FragmentAssembler(DiscoveryPDU pdu) {
            assert pdu.getCmd() == DiscoveryPDU.CMD_GET_PROPERTY_FRAGMENT_RESPONSE : pdu.dumpPDU();
            LOGGER.trace("Starting fragment assembly with {}", pdu.dumpPDU());
            DiscoveryPDUPropertyFragment fragment = pdu.getPropertyFragment();
            // The total comes from the first fragment received. Later fragments are not checked
            // against it.
            totalFragments = fragment.getTotalFragments();
            fragments.put(fragment.getFragmentNumber(), fragment);
        }

        /**
         * Adds the fragment from the specified PDU.
         * <p>
         * <b>Note:</b> Discards duplicate PDUs.
         *
         * @param pdu Containing the fragment to be added.
         */
        void addFragment(DiscoveryPDU pdu) {
            assert pdu.getCmd() == DiscoveryPDU.CMD_GET_PROPERTY_FRAGMENT_RESPONSE : pdu.dumpPDU();
            DiscoveryPDUPropertyFragment fragment = pdu.getPropertyFragment();
            // Keeps the first copy of each fragment number, so duplicates neither replace it nor
            // inflate the count checked by isComplete.
            if (!fragments.containsKey(fragment.getFragmentNumber())) {
                LOGGER.trace("Adding  fragment {}", fragment);
                fragments.put(fragment.getFragmentNumber(), fragment);
            }
        }

        /**
         * Has all fragments necessary to assemble the property value.
         *
         * @return true if all fragments have been received, false otherwise
         */
        boolean isComplete() {
            assert totalFragments != 0 : totalFragments;
            // Completion is counted by distinct fragment numbers. It assumes those numbers run
            // from 0 to totalFragments minus 1, as assemble reads them.
            return totalFragments == fragments.size();
        }

        /**
         * Final assembly of the property value from its fragments.
         *
         * @return the property value
         */
        String assemble() {
            assert isComplete();
            String value = "";
            for (int i = 0; i < totalFragments; i++) {
                // Concatenates in fragment-number order, not arrival order. For example, total 3
                // joins fragments 0, 1 and 2.
                value += fragments.get(i).getValue();
            }
            return value;
        }
    }
}
