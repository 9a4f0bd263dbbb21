package com.tibco.ep.dtm.discovery;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for a node's discovery responder, which is not in this code. It listens on a UDP port
 * on all local addresses and answers the request PDUs that IPv4Lookup sends, for the services it
 * is given, in the layout that DiscoveryPDU parses.
 * <p>
 * Usage: {@code DiscoveryResponder [--port PORT] NAME TYPE ADDRESS [KEY=VALUE ...] [NAME TYPE ADDRESS ...]}
 */
public class DiscoveryResponder implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryResponder.class);

    /**
     * Property values longer than this are sent in fragments of this many characters.
     */
    private static final int FRAGMENT_LENGTH = 80;

    /**
     * A service that the responder serves.
     */
    static final class Service {
        final String m_name;
        final String m_type;
        final String m_address;
        final Map<String, String> m_properties = new ConcurrentHashMap<>();

        Service(String name, String type, String address) {
            m_name = name;
            m_type = type;
            m_address = address;
        }

        /**
         * A name that starts with '.' matches the end of the service name, any other the whole
         * name; type, address and dynamic properties must be equal.
         */
        boolean matches(DiscoveryPDU request) {
            String name = request.getServiceName();
            if (!name.isEmpty() && !(name.startsWith(".") ? ("." + m_name).endsWith(name) : m_name.equals(name))) {
                return false;
            }
            if (!request.getServiceType().isEmpty() && !request.getServiceType().equals(m_type)) {
                return false;
            }
            if (!request.getServiceAddress().isEmpty() && !request.getServiceAddress().equals(m_address)) {
                return false;
            }
            for (String propertyName : request.getDynamicPropertyNames()) {
                if (!request.getDynamicProperty(propertyName).equals(m_properties.get(propertyName))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The services served; they may be changed while the responder runs.
     */
    final List<Service> m_services = new CopyOnWriteArrayList<>();
    private final DatagramSocket m_socket;

    /**
     * Starts answering on the given port.
     *
     * @param port     The UDP port.
     * @param services The services to serve.
     * @throws SocketException if the port can't be bound.
     */
    DiscoveryResponder(int port, List<Service> services) throws SocketException {
        m_services.addAll(services);
        m_socket = new DatagramSocket(port);
        new Thread(this::serve, "discovery responder").start();
    }

    /**
     * Stops answering.
     */
    @Override
    public void close() {
        m_socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[DiscoveryPDU.PDU_SIZE];
        while (!m_socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                m_socket.receive(packet);
                for (DiscoveryPDU reply : answer(new DiscoveryPDU(packet))) {
                    m_socket.send(new DatagramPacket(reply.getPDU(), DiscoveryPDU.PDU_SIZE, packet.getSocketAddress()));
                }
            } catch (DiscoveryException | ReflectiveOperationException ex) {
                LOGGER.warn("Discarding request: {}", ex.getMessage());
            } catch (IOException ex) {
                if (!m_socket.isClosed()) {
                    LOGGER.warn("Receive failed", ex);
                }
            }
        }
    }

    private List<DiscoveryPDU> answer(DiscoveryPDU request) throws DiscoveryException, ReflectiveOperationException {
        List<DiscoveryPDU> replies = new ArrayList<>();
        if (request.isResponse()) {
            return replies;
        }
        for (Service service : m_services) {
            if (!service.matches(request)) {
                continue;
            }
            if (request.getCmd() == DiscoveryPDU.CMD_DISCOVER_SERVICES_REQUEST) {
                DiscoveryPDU reply = reply(request, DiscoveryPDU.CMD_DISCOVER_SERVICES_RESPONSE);
                reply.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_NAME, service.m_name);
                reply.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_TYPE, service.m_type);
                if (!service.m_address.isEmpty()) {
                    reply.setBuiltinProperty(DiscoveryPDU.PROPERTY_SERVICE_ADDRESS, service.m_address);
                }
                replies.add(reply);
            } else if (request.getCmd() == DiscoveryPDU.CMD_DISCOVER_PROPERTY_NAMES_REQUEST) {
                DiscoveryPDU reply = reply(request, DiscoveryPDU.CMD_DISCOVER_PROPERTY_NAMES_RESPONSE);
                for (Map.Entry<String, String> property : service.m_properties.entrySet()) {
                    // Only the names are read from this reply; long values are cut so that they fit.
                    String value = property.getValue();
                    reply.setDynamicProperty(property.getKey(), value.substring(0, Math.min(value.length(), FRAGMENT_LENGTH)));
                }
                replies.add(reply);
                return replies;
            } else {
                // The requested property name has no package-private getter.
                Method getter = DiscoveryPDU.class.getDeclaredMethod("getRequestedPropertyName");
                getter.setAccessible(true);
                String propertyName = (String) getter.invoke(request);
                String value = service.m_properties.get(propertyName);
                if (value != null) {
                    replies.addAll(propertyReplies(request, propertyName, value));
                }
                return replies;
            }
        }
        return replies;
    }

    /**
     * One GET_PROPERTY_RESPONSE, or GET_PROPERTY_FRAGMENT_RESPONSEs for a value too long for one.
     */
    private List<DiscoveryPDU> propertyReplies(DiscoveryPDU request, String name, String value) throws DiscoveryException {
        List<DiscoveryPDU> replies = new ArrayList<>();
        if (value.getBytes(StandardCharsets.UTF_8).length < DiscoveryPDU.MAXIMUM_PROPERTY_LENGTH) {
            DiscoveryPDU reply = reply(request, DiscoveryPDU.CMD_GET_PROPERTY_RESPONSE);
            reply.setDynamicProperty(name, value);
            replies.add(reply);
            return replies;
        }
        int count = (value.length() + FRAGMENT_LENGTH - 1) / FRAGMENT_LENGTH;
        for (int number = 0; number < count; number++) {
            DiscoveryPDU reply = reply(request, DiscoveryPDU.CMD_GET_PROPERTY_FRAGMENT_RESPONSE);
            byte[] buffer = reply.getPDU();
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            byte[] pieceBytes = value.substring(number * FRAGMENT_LENGTH, Math.min(value.length(), (number + 1) * FRAGMENT_LENGTH))
                                     .getBytes(StandardCharsets.UTF_8);
            // After the header and the request ID: type, name length, name, fragment count,
            // fragment number, value length, value.
            int offset = DiscoveryPDU.PDU_HDR_MAX_LENGTH + 3 + request.getRequestId().getBytes(StandardCharsets.UTF_8).length;
            buffer[offset++] = DiscoveryPDU.PROPERTY_TYPE_DYNAMIC_LARGE;
            buffer[offset++] = (byte) nameBytes.length;
            System.arraycopy(nameBytes, 0, buffer, offset, nameBytes.length);
            offset += nameBytes.length;
            buffer[offset++] = (byte) count;
            buffer[offset++] = (byte) number;
            buffer[offset++] = (byte) pieceBytes.length;
            System.arraycopy(pieceBytes, 0, buffer, offset, pieceBytes.length);
            buffer[DiscoveryPDU.PDU_HDR_NUM_PROPERTIES]++;
            replies.add(reply);
        }
        return replies;
    }

    /**
     * A reply PDU with the given command that echoes the request ID.
     */
    private DiscoveryPDU reply(DiscoveryPDU request, byte command) throws DiscoveryException {
        DiscoveryPDU reply = new DiscoveryPDU(DiscoveryPDU.DiscoveryCommand.DISCOVER_SERVICES);
        reply.getPDU()[DiscoveryPDU.PDU_HDR_CMD] = command;
        reply.setRequestID(request.getRequestId());
        return reply;
    }

    /**
     * Serves the services given on the command line until the process is stopped.
     *
     * @param args [--port PORT] NAME TYPE ADDRESS [KEY=VALUE ...], repeated for each service.
     * @throws SocketException if the port can't be bound.
     */
    public static void main(String[] args) throws SocketException {
        int port = IPv4Lookup.DEFAULT_DISCOVERY_PORT;
        List<Service> services = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (equals > 0) {
                services.get(services.size() - 1).m_properties.put(args[i].substring(0, equals), args[i].substring(equals + 1));
            } else {
                services.add(new Service(args[i], args[i + 1], args[i + 2]));
                i += 2;
            }
        }
        new DiscoveryResponder(port, services);
        System.out.println("Discovery responder on UDP port " + port + " serving " + services.size() + " services");
    }
}
