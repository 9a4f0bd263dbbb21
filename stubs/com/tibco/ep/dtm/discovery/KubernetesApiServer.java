package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.fabric8.mockwebserver.Context;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the Kubernetes API server: fabric8's mock server in CRUD mode, plain http on
 * 127.0.0.1, with two things that a real API server does and the mock does not. A Service that is
 * created gets a cluster IP, and a watch with a {@code metadata.name!=X} field selector delivers
 * the events of every resource but X.
 * <p>
 * Usage: {@code KubernetesApiServer PORT}; clients find it through the setting
 * {@code kubernetes.master=http://127.0.0.1:PORT}.
 */
public class KubernetesApiServer extends KubernetesCrudDispatcher {

    /**
     * The last byte of the next cluster IP; the addresses are on loopback, so nothing reaches them
     * elsewhere.
     */
    private final AtomicInteger m_nextClusterIP = new AtomicInteger(1);

    /**
     * Starts a server on 127.0.0.1 and the given port.
     *
     * @param port The port.
     * @return the server, to be stopped with destroy().
     * @throws IOException if 127.0.0.1 can't be resolved.
     */
    static KubernetesMockServer start(int port) throws IOException {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesApiServer(), false);
        server.init(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    /**
     * Gives a created Service without one a cluster IP.
     */
    @Override
    public MockResponse handleCreate(RecordedRequest request) {
        Buffer body = request.getBody();
        JsonNode resource = Serialization.unmarshal(body.readUtf8(), JsonNode.class);
        if ("Service".equals(resource.path("kind").asText()) && resource.path("spec").path("clusterIP").asText().isEmpty()) {
            ((ObjectNode) resource.with("spec")).put("clusterIP", "127.0.10." + m_nextClusterIP.getAndIncrement());
        }
        body.writeUtf8(Serialization.asJson(resource));
        return super.handleCreate(request);
    }

    /**
     * The mock takes a metadata.name selector for the name of the one resource to watch, so the
     * inequality is asked of the name attribute instead, which it only compares.
     */
    @Override
    public MockResponse handleWatch(String path) {
        return super.handleWatch(path.replace("metadata.name%21%3D", "name%21%3D"));
    }

    /**
     * Serves until the process is stopped.
     *
     * @param args PORT
     * @throws IOException if the server can't start.
     */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Kubernetes API server stand-in on http://127.0.0.1:" + args[0]);
    }
}
