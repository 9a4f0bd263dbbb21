/*
 * Creates and maintains one Kubernetes Service per streaming node through the fabric8 client.
 * createService builds the Service with labels, a pod selector and an administration port, then
 * stamps the matching selector label on the current pod. The add and remove methods edit that
 * Service in place to add or drop port entries and annotations. Each method that returns a
 * K8sService rebuilds it from the server's Service object through constructK8sService, which
 * decodes port names and annotations. Names passed in are dotted service names that are mapped to
 * Kubernetes form before each lookup by name, and the namespace chosen at construction is used for
 * every call.
 */
package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.ServiceSpec;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps two clients: one bound to m_namespace for named reads, edits, deletes, lists and watches,
 * and one created for any namespace that only findAllServices uses; close releases both along with
 * every watch installed by installServiceWatcher.
 */
class K8sApi {

    private static final Logger LOGGER = LoggerFactory.getLogger(K8sApi.class);

    //Label names, used as annotation names when they start with discovery.ep.tibco.com

    // standard Kubernetes labels
    static final String KUBERNETES_APPLICATION_NAME = "app.kubernetes.io/name";
    static final String KUBERNETES_APPLICATION_VERSION = "app.kubernetes.io/version";
    static final String KUBERNETES_COMPONENT_LABEL = "app.kubernetes.io/component";

    // service specific labels
    private static final String LABEL_PREFIX = "discovery.ep.tibco.com/";
    /**
     * Label with an empty value that marks a Service as a streaming node service; list and watch
     * queries select on the key's presence, and findService and constructK8sService assert it.
     */
    private static final String STREAMING_NODE_SERVICE = LABEL_PREFIX + "streaming-node-service";
    /**
     * Stored as a label rather than an annotation, so the description passes through
     * mapLabelValueToK8s on write and mapLabelValueFromK8s on read, like the name and version.
     */
    private static final String STREAMING_APPLICATION_DESCRIPTION = LABEL_PREFIX + "streaming-application-description";
    /**
     * Annotation set and cleared by addLastModelRequestTime and removeLastModelRequestTime, and
     * read back only while constructK8sService decodes the administration port.
     */
    private static final String STREAMING_LAST_MODEL_REQUEST_TIME = LABEL_PREFIX + "streaming-node-last-model-request-time";
    /**
     * Annotation set and cleared by addPublicKey and removePublicKey, and read back only while the
     * administration port is decoded.
     */
    private static final String STREAMING_PUBLIC_KEY = LABEL_PREFIX + "streaming-node-public-key";

    // per-port annotation prefix, followed by the port label
    private static final String STREAMING_LIVEVIEW_FUNCTION = LABEL_PREFIX + "streaming-node-liveview-function-";

    /**
     * Written together with the distribution ports; constructK8sService asserts it is present
     * whenever it decodes a port named exactly "distribution" or "distribution-tls".
     */
    static final String DISTRIBUTION_LOCATION_CODE_ANNOTATION = LABEL_PREFIX + "streaming-location-code";

    private static final String DEFAULT_NAMESPACE = "default";
    /**
     * Standard path where Kubernetes mounts the pod's service account namespace; it is only
     * consulted when ContextFactory reports running on Kubernetes.
     */
    private static final String K8S_NAMESPACE_FILE = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";

    /**
     * Namespace-bound client used for create, get, edit, delete, list and watch calls, with the
     * namespace also repeated explicitly on each call.
     */
    private final KubernetesClient m_client;
    private final KubernetesClient m_anyNamespaceClient;
    /**
     * Guarded by this object's monitor: installServiceWatcher adds to it and close drains it, and
     * both methods are synchronized.
     */
    private final List<Watch> watches = new ArrayList<>();
    private final String m_namespace;

    /**
     * Resolves the namespace before building m_client, because the namespace-bound client needs it
     * at creation.
     */
    K8sApi() {
        m_anyNamespaceClient =
            new DefaultKubernetesClient().inAnyNamespace();

        m_namespace = getNamespace();

        m_client = new DefaultKubernetesClient().inNamespace(m_namespace);
    }

    /**
     * A null namespace falls back to the same resolution as the no-argument constructor; any other
     * value is used as given, without checking that it exists.
     */
    K8sApi(String namespace) {
        m_anyNamespaceClient =
                new DefaultKubernetesClient().inAnyNamespace();

        if (namespace == null) {
            namespace = getNamespace();
        }

        m_client = new DefaultKubernetesClient().inNamespace(namespace);
        m_namespace = namespace;
    }

    /**
     * Returns the pod's own namespace when it can be read, otherwise "default", so the result is
     * never null.
     */
    private String getNamespace() {
        // need a namespace for all other operations
        // use the namespace the container is running in

        String namespace = null;

        if (ContextFactory.isKubernetes()) {
            namespace = getK8sContainerNamespace();
        }

        // Reached both off Kubernetes and when the namespace file is missing, unreadable or fails
        // to read.
        if (namespace == null) {
            LOGGER.debug("K8s using the default namespace: {}", DEFAULT_NAMESPACE);
            namespace = DEFAULT_NAMESPACE;
        }
        return namespace;
    }

    /**
     * Returns the file's full content as read, with no trimming, or null when the file is not
     * readable or reading throws; the IOException is logged at debug level and not rethrown.
     */
    String getK8sContainerNamespace() {
        Path namespaceFile = Path.of(K8S_NAMESPACE_FILE);

        if (Files.isReadable(namespaceFile)) {
            try {
                String namespace = Files.readString(namespaceFile);
                LOGGER.debug("K8s namespace found from namespace file {}: {}", K8S_NAMESPACE_FILE, namespace);
                return namespace;
            } catch (IOException e) {
                LOGGER.debug("Error reading {}: {}", namespaceFile, e);
            }
        }

        return null;
    }

    /**
     * Closes every recorded watch first and then both clients; being synchronized, it cannot
     * interleave with installServiceWatcher adding to the list.
     */
    synchronized void close() {
        watches.forEach(Watch::close);
        m_client.close();
        m_anyNamespaceClient.close();
    }

    /**
     * Every lookup by dotted name goes through this, e.g. "node.a.b" becomes "node-a-b"; two names
     * that differ only by a dot versus a dash therefore map to the same Service.
     */
    private String mapServiceNameToK8s(String serviceName) {
        return serviceName.replaceAll("\\.", "-");
    }

    /**
     * Only spaces are replaced, e.g. application name "My App" is stored as "My-App".
     */
    private String mapLabelValueToK8s(String value) {
        // K8s label values cannot have spaces
        return value.replaceAll(" ", "-");
    }

    /**
     * Applied to every label value read back, so "My-App" reads as "My App"; each dash becomes a
     * space.
     */
    private String mapLabelValueFromK8s(String value) {
        // turn dashes back into spaces
        return value.replaceAll("-", " ");
    }

    /**
     * Uses the fixed K8sPort.ADMINISTRATION_PORT as the Service port and the caller's targetPort
     * as the container port.
     */
    K8sService createService(String serviceName, int targetPort, String applicationName, String applicationVersion, String applicationDescription) throws DiscoveryException {
        return createService(serviceName, K8sPort.ADMINISTRATION_PORT, targetPort, applicationName, applicationVersion, applicationDescription);
    }


    /**
     * Creates the node's Service and labels the current pod so the Service selects it. Steps run
     * in order: duplicate check, build metadata and spec, create on the server, then label the
     * pod. Null application values simply omit their labels; the result is decoded from the
     * server's copy of the Service.
     */
    K8sService createService(String serviceName, int port, int targetPort, String applicationName, String applicationVersion, String applicationDescription) throws DiscoveryException {

        // Fails with SERVICE_EXISTS before anything is built if a Service with the mapped name is
        // already present.
        auditDuplicateService(serviceName);

        String k8sServiceName = mapServiceNameToK8s(serviceName);

        Service service = new Service();

        // Metadata

        ObjectMeta metaData = new ObjectMeta();
        metaData.setName(k8sServiceName);
        metaData.setNamespace(m_namespace);

        Map<String, String> labels = new HashMap<>();
        labels.put(KUBERNETES_COMPONENT_LABEL, "backend");
        // The empty value is enough, since list and watch queries use withLabel with the key
        // alone.
        labels.put(STREAMING_NODE_SERVICE, ""); // marks the service as a streaming node service
        if (applicationName != null) {
            labels.put(KUBERNETES_APPLICATION_NAME, mapLabelValueToK8s(applicationName));
        }
        if (applicationVersion != null) {
            labels.put(KUBERNETES_APPLICATION_VERSION, mapLabelValueToK8s(applicationVersion));
        }
        if (applicationDescription != null) {
            labels.put(STREAMING_APPLICATION_DESCRIPTION, mapLabelValueToK8s(applicationDescription));
        }
        metaData.setLabels(labels);

        service.setMetadata(metaData);

        // spec

        ServiceSpec spec = new ServiceSpec();

        // Endpoints then include the pod even before it reports ready.
        spec.setPublishNotReadyAddresses(true);

        // the service selects its pod by a label named after the service,
        // with the service name as the value
        String selectorLabel = LABEL_PREFIX + k8sServiceName;
        // For service "node.x" the selector is LABEL_PREFIX + "node-x" with value "node-x"; it
        // matches only after addLabelToPod below stamps the same label on the pod.
        spec.setSelector(Collections.singletonMap(selectorLabel, k8sServiceName));

        ServicePort administrationPort = new ServicePort();
        // The name "administration" is what constructK8sService requires; a Service decoded
        // without it raises DiscoveryException.
        administrationPort.setName("administration");
        administrationPort.setPort(port);
        administrationPort.setTargetPort(new IntOrString(targetPort));

        // Starts with the administration port alone; the web server, distribution, eventflow and
        // liveview ports are added later by edits.
        spec.setPorts(Collections.singletonList(administrationPort));

        service.setSpec(spec);

        // create the service

        try {
            // The object returned by the server replaces the local one, so the assigned cluster IP
            // is available for the log line and for constructK8sService.
            service = m_client.services().inNamespace(m_namespace).create(service);

            LOGGER.info("created K8s service {} {}", k8sServiceName, service.getSpec().getClusterIP());

            logServiceAdd(k8sServiceName, administrationPort);

            // stamp the selector label on this pod. If not on K8s do nothing

            if (ContextFactory.isKubernetes()) {
                // SW_DEBUG is parsed with Integer.decode, which accepts decimal, "0x" hex or
                // leading-zero octal; the pod is left unlabelled when bit 0x80000 is set, e.g.
                // "0x80001" skips the label and "1" does not.
                String swDebug = System.getenv("SW_DEBUG");
                boolean skipLabel =
                        swDebug != null && (Integer.decode(swDebug) & 0x80000) == 0x80000;
                if (!skipLabel) {
                    // On Kubernetes HOSTNAME defaults to the pod name, which is why it is used as
                    // the pod to edit.
                    String hostName = System.getenv("HOSTNAME");
                    if (hostName == null) {
                        LOGGER.warn("Service discovery initialized failed, HOSTNAME not found");
                    }
                    // A DiscoveryException from addLabelToPod is not caught below and propagates
                    // as is, after the Service has already been created.
                    addLabelToPod(hostName, selectorLabel, k8sServiceName);
                }
            }

            return constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Edits the named Service by copying the current object through ServiceBuilder and adding or
     * replacing the annotation. A null edit result is handed back as null rather than raised as an
     * error. The same pattern is used by the other annotation methods below.
     */
    K8sService addLastModelRequestTime(String serviceName, String lastModelRequestTime) throws DiscoveryException {

        String k8sServiceName = mapServiceNameToK8s(serviceName);

        Service service;
        try {
            service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editMetadata().addToAnnotations(
                            Collections.singletonMap(STREAMING_LAST_MODEL_REQUEST_TIME, lastModelRequestTime))
                    .endMetadata().build());

            if (service != null) {
                LOGGER.info("added last model request time {} to K8s service {}", lastModelRequestTime, k8sServiceName);
            }

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Removes the annotation in place; removing a key that is absent still returns the decoded
     * Service.
     */
    K8sService removeLastModelRequestTime(String serviceName) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        Service service;
        try {
            service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editMetadata().removeFromAnnotations(STREAMING_LAST_MODEL_REQUEST_TIME)
                    .endMetadata().build());

            if (service != null) {
                LOGGER.info("removed last model request time from K8s service {}", k8sServiceName);
            }

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Adds or replaces the public key annotation on the named Service.
     */
    K8sService addPublicKey(String serviceName, String publicKey) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        Service service;
        try {
            service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                            .editMetadata().addToAnnotations(
                                    Collections.singletonMap(STREAMING_PUBLIC_KEY, publicKey))
                            .endMetadata().build());

            if (service != null) {
                LOGGER.info("added public key to K8s service {}", k8sServiceName);
            }

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Removes the public key annotation from the named Service.
     */
    K8sService removePublicKey(String serviceName) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        Service service;
        try {
            service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editMetadata().removeFromAnnotations(STREAMING_PUBLIC_KEY)
                    .endMetadata().build());

            if (service != null) {
                LOGGER.info("removed last model request time from K8s service {}", k8sServiceName);
            }

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Uses the fixed K8sPort.WEBSERVER_PORT as the Service port.
     */
    K8sService addWebServerPort(String serviceName, int listenerPort) throws DiscoveryException {
        return addWebServerPort(serviceName, K8sPort.WEBSERVER_PORT, listenerPort);
    }

    /**
     * Adds a port named "http", the name that constructK8sService decodes as the web server and
     * that removeWebServerPort searches for.
     */
    K8sService addWebServerPort(String serviceName, int port, int listenerPort) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        ServicePort servicePort = new ServicePort();
        servicePort.setName("http");
        servicePort.setTargetPort(new IntOrString(listenerPort));
        servicePort.setPort(port);

        Service service;
        try {
            service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editSpec().addToPorts(servicePort)
                    .endSpec().build());
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }

        // Logging sits outside the try, so it runs only after an edit that returned a Service.
        if (service != null) {
            logServiceAdd(k8sServiceName, servicePort);
        }

        return service == null ? null : constructK8sService(service);
    }

    /**
     * Reads the current Service through findService, which throws SERVICE_NOT_FOUND when it is
     * missing. It removes the first port named "http" and then breaks out, since the loop still
     * iterates the old object's port list. With no such port, no edit is made and the unchanged
     * Service is decoded and returned.
     */
    K8sService removeWebServerPort(String serviceName) throws DiscoveryException {
        Service service = findService(serviceName);

        try {
            assert service.getSpec() != null;
            assert service.getSpec().getPorts() != null;

            for (ServicePort port : service.getSpec().getPorts()) {
                if (port.getName().equals("http")) {

                    // The edit targets the name taken from the fetched metadata, which is already
                    // in Kubernetes form.
                    service = m_client.services().inNamespace(m_namespace).withName(service.getMetadata().getName()).edit(s -> new ServiceBuilder(s)
                            .editSpec().removeFromPorts(port)
                            .endSpec().build());

                    logServiceRemove(mapServiceNameToK8s(serviceName), port);
                    break;
                }
            }
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }

        return service == null ? null : constructK8sService(service);
    }

    /**
     * Uses the fixed K8sPort.DISTRIBUTION_PORT as the base Service port.
     */
    K8sService addDistributionPorts(String serviceName, String locationCode, int baseListenerTargetPort, int numPorts) throws DiscoveryException {
        return addDistributionPorts(serviceName, locationCode, K8sPort.DISTRIBUTION_PORT, baseListenerTargetPort, numPorts);
    }

    /**
     * Adds numPorts consecutive ports together with the location code annotation. For example,
     * with basePort 5000, baseListenerTargetPort 6000 and numPorts 3 it adds "distribution"
     * 5000->6000, "distribution-1" 5001->6001 and "distribution-2" 5002->6002. With numPorts 0
     * only the annotation is added.
     */
    K8sService addDistributionPorts(String serviceName, String locationCode, int basePort, int baseListenerTargetPort, int numPorts) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        List<ServicePort> portList = new ArrayList<>();

        //
        //  consecutive ports starting at basePort: the first is "distribution",
        //  the following ones "distribution-<n>"
        //

        for (int portNum = 0; portNum < numPorts; portNum++) {

            String labelName = "distribution";
            if (portNum > 0) {
                labelName += "-" + portNum;
            }

            ServicePort servicePort = new ServicePort();
            servicePort.setName(labelName);
            servicePort.setTargetPort(new IntOrString(baseListenerTargetPort + portNum));
            servicePort.setPort(basePort + portNum);

            portList.add(servicePort);
        }

        Service service;
        try {
            // Ports and annotation go in one edit, so no decoded Service ever shows a
            // "distribution" port without the location code that constructK8sService asserts on.
            service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editSpec().addAllToPorts(portList)
                        .endSpec()
                    .editMetadata().addToAnnotations(DISTRIBUTION_LOCATION_CODE_ANNOTATION, locationCode)
                    .endMetadata().build());
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }

        if (service != null) {
            logServiceAdd(k8sServiceName, portList);
        }

        return service == null ? null : constructK8sService(service);
    }

    /**
     * Collects every port whose name begins with "distribution", including "distribution-tls" and
     * the numbered ones. It removes them and the location annotation in one edit, and makes that
     * edit even when no port matched.
     */
    K8sService removeDistributionPorts(String serviceName) throws DiscoveryException {
        Service service = findService(serviceName);

        List<ServicePort> portList = new ArrayList<>();

        assert service.getSpec() != null;
        assert service.getSpec().getPorts() != null;
        for (ServicePort port : service.getSpec().getPorts()) {
            if (port.getName().startsWith("distribution")) {
                portList.add(port);
            }
        }

        try {
            service = m_client.services().inNamespace(m_namespace).withName(service.getMetadata().getName()).edit(s -> new ServiceBuilder(s)
                    .editSpec().removeAllFromPorts(portList)
                        .endSpec()
                    .editMetadata().removeFromAnnotations(DISTRIBUTION_LOCATION_CODE_ANNOTATION)
                    .endMetadata().build());
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }

        if (service != null) {
            logServiceRemove(mapServiceNameToK8s(serviceName), portList);
        }

        return service == null ? null : constructK8sService(service);
    }

    /**
     * The label must follow the form "eventflow-<instance>[-tls]", because constructK8sService
     * splits it on dashes and parses the instance number; the assert only fires with assertions
     * enabled.
     */
    K8sService addEventFlowPort(String serviceName, K8sEventFlowPort k8sPort) throws DiscoveryException {
        assert k8sPort.label.startsWith("eventflow-") : k8sPort;

        String k8sServiceName = mapServiceNameToK8s(serviceName);

        ServicePort servicePort = new ServicePort();
        servicePort.setName(k8sPort.label);
        servicePort.setPort(k8sPort.port);
        servicePort.setTargetPort(new IntOrString(k8sPort.targetPort));

        try {
            Service service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editSpec().addToPorts(servicePort)
                    .endSpec().build());

            logServiceAdd(k8sServiceName, servicePort);

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Removes only a port whose name equals eventFlowPortName exactly, stopping at the first
     * match; with no match the fetched Service is decoded unchanged.
     */
    K8sService removeEventFlowPort(String serviceName, String eventFlowPortName) throws DiscoveryException {
        Service service;

        service = findService(serviceName);

        try {
            assert service.getSpec() != null;
            assert service.getSpec().getPorts() != null;

            for (ServicePort port : service.getSpec().getPorts()) {
                if (port.getName().equals(eventFlowPortName)) {

                    service = m_client.services().inNamespace(m_namespace).withName(service.getMetadata().getName()).edit(s -> new ServiceBuilder(s)
                            .editSpec().removeFromPorts(port)
                            .endSpec().build());

                    if (service != null) {
                        logServiceRemove(mapServiceNameToK8s(serviceName), port);
                    }

                    break;
                }
            }
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }

        return service == null ? null : constructK8sService(service);
    }

    /**
     * Adds a liveview port and its paired eventflow port in a single edit, together with a
     * function annotation when one is set. For example, label "liveview-2" with function f stores
     * the annotation LABEL_PREFIX-based key + "liveview-2" = f. constructK8sService reads it back
     * under the same port name.
     */
    K8sService addLiveViewPorts(String serviceName, K8sLiveViewPort liveViewPort, K8sLiveViewPort eventFlowPort) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        ServicePort liveViewServicePort = new ServicePort();
        liveViewServicePort.setName(liveViewPort.label);
        liveViewServicePort.setTargetPort(new IntOrString(liveViewPort.targetPort));
        liveViewServicePort.setPort(liveViewPort.port);

        ServicePort eventFlowServicePort = new ServicePort();
        eventFlowServicePort.setName(eventFlowPort.label);
        eventFlowServicePort.setTargetPort(new IntOrString(eventFlowPort.targetPort));
        eventFlowServicePort.setPort(eventFlowPort.port);

        // Left empty when there is no function; adding an empty map leaves the existing
        // annotations as they are.
        Map<String, String> annotations = new HashMap<>();

        if (liveViewPort.function != null) {
            annotations.put(STREAMING_LIVEVIEW_FUNCTION + liveViewPort.label, liveViewPort.function);
        }

        try {
            Service service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s ->
                new ServiceBuilder(s).editMetadata().addToAnnotations(annotations)
                    .endMetadata()
                  .editSpec().addToPorts(liveViewServicePort, eventFlowServicePort)
                    .endSpec()
                .build());

            if (service != null) {
                List<ServicePort> servicePorts = new ArrayList<>();
                servicePorts.add(liveViewServicePort);
                servicePorts.add(eventFlowServicePort);
                logServiceAdd(mapServiceNameToK8s(serviceName), servicePorts);
            }

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Removes both ports of one liveview engine instance in a single edit. For instance 2 it
     * matches "liveview-2" or "liveview-2-tls", and "liveview-2-eventflow" or
     * "liveview-2-eventflow-tls". If no liveview port is found nothing is edited and the fetched
     * Service is returned.
     */
    K8sService removeLiveViewPorts(String serviceName, int liveViewEngineInstance) throws DiscoveryException {
        Service service = findService(serviceName);

        String liveViewPortName = "liveview-" + liveViewEngineInstance;
        String liveViewSecurePortName = "liveview-" + liveViewEngineInstance + "-tls";

        String eventFlowPortName = liveViewPortName + "-eventflow";
        String eventFlowSecurePortName = liveViewPortName + "-eventflow-tls";

        try {
            assert service.getSpec() != null;
            assert service.getSpec().getPorts() != null;

            ServicePort liveViewPort = null;
            ServicePort eventFlowPort = null;

            for (ServicePort port : service.getSpec().getPorts()) {
                String portName = port.getName();

                if (portName.equals(liveViewPortName) || portName.equals(liveViewSecurePortName)) {
                    assert liveViewPort == null : "inconsistent service ports: " + service;
                    liveViewPort = port;
                }

                // startsWith already matches the "-tls" form as well, since both share the
                // "liveview-N-eventflow" prefix.
                if (portName.startsWith(eventFlowPortName) || portName.equals(eventFlowSecurePortName)) {
                    assert eventFlowPort == null : "inconsistent service ports: " + service;
                    eventFlowPort = port;
                }
            }

            // Ports are only removed when the liveview port exists; the asserts require its
            // eventflow partner to exist with it and each to appear at most once.
            if (liveViewPort != null) {
                assert eventFlowPort != null : "inconsistent service ports: " + service;

                // Copied into effectively final locals because the edit lambda cannot capture the
                // loop-assigned variables.
                ServicePort lvp = liveViewPort;
                ServicePort efp = eventFlowPort;

                service = m_client.services().inNamespace(m_namespace).withName(service.getMetadata().getName()).edit(s -> new ServiceBuilder(s)
                        .editSpec().removeFromPorts(lvp, efp)
                            .endSpec().build());

                if (service != null) {
                    List<ServicePort> servicePorts = new ArrayList<>();
                    servicePorts.add(liveViewPort);
                    servicePorts.add(eventFlowPort);
                    logServiceRemove(mapServiceNameToK8s(serviceName), servicePorts);
                }
            }

        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }

        return service == null ? null : constructK8sService(service);
    }

    /**
     * Called only by createService; it turns "a Service with this mapped name already exists" into
     * SERVICE_EXISTS and client failures into K8S_SERVICE_ERROR.
     */
    private void auditDuplicateService(String serviceName) throws DiscoveryException {
        try {
            String k8sServiceName = mapServiceNameToK8s(serviceName);

            Service service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).get();

            if (service != null) {
                throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.SERVICE_EXISTS, serviceName));
            }
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * A missing Service is ignored, since findK8sService returns null. The lookup decodes the
     * Service fully, so one with an unrecognised port name raises DiscoveryException instead of
     * being deleted.
     */
    void deleteService(String serviceName) throws DiscoveryException {

        K8sService k8sService = findK8sService(serviceName);
        if (k8sService != null) {
            synchronousDeleteService(k8sService.k8sName);
        }
    }

    /**
     * Deletes by the stored Kubernetes name without looking the Service up or decoding it first.
     */
    void deleteService(K8sService k8sService) throws DiscoveryException {
        synchronousDeleteService(k8sService.k8sName);
    }

    /**
     * Deletes with a grace period of 0 and then polls with get every 50 ms until it returns null,
     * so the method returns only once the Service can no longer be read. The number of polls is
     * logged at debug level; an interrupt during the sleep is ignored and polling continues.
     */
    private void synchronousDeleteService(String k8sName) throws DiscoveryException {
        try {
            m_client.services().inNamespace(m_namespace).withName(k8sName).withGracePeriod(0).delete();

            // poll until the service is gone

            for (int iteration = 0; true; iteration++) {
                Service service = m_client.services().inNamespace(m_namespace).withName(k8sName).get();
                if (service == null) {
                    LOGGER.debug("delete of {} took {} iterations", k8sName, iteration);
                    break;
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // carry on
                }
                LOGGER.info("removed K8s service {}", k8sName);
            }
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, k8sName, ex));
        }
    }

    /**
     * Unlike findK8sService, a missing Service is an error here. The raw Service is returned so
     * that callers can scan its port list and edit by its metadata name; the asserts check only
     * with assertions enabled.
     */
    private Service findService(String serviceName) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        try {
            Service service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).get();
            if (service == null) {
                throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.SERVICE_NOT_FOUND, serviceName));
            }

            assert service.getMetadata() != null : "inconsistent node service " + service;
            assert service.getMetadata().getLabels() != null : "inconsistent node service " + service;
            assert service.getMetadata().getLabels().containsKey(STREAMING_NODE_SERVICE) : "inconsistent node service " + service;

            return service;
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Returns null for a missing Service rather than throwing, and decodes a present one through
     * constructK8sService.
     */
    K8sService findK8sService(String serviceName) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);

        try {
            Service service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).get();
            if (service == null) {
                return null;
            }

            return constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_ERROR, "findNodeService", ex));
        }
    }

    /**
     * Lists by the node service label in m_namespace, through the any-namespace client. Each item
     * is decoded in turn, so one Service that fails to decode fails the whole call.
     */
    List<K8sService> findAllServices() throws DiscoveryException {
        List<K8sService> services = new ArrayList<>();

        try {
            ServiceList serviceList = m_anyNamespaceClient.services().inNamespace(m_namespace).withLabel(STREAMING_NODE_SERVICE).list();

            for (Service service : serviceList.getItems()) {

                services.add(constructK8sService(service));
            }

            return services;
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_ERROR, "finding services", ex));
        }
    }

    /**
     * Rebuilds a K8sService from a Service by switching on each port's name, calling the matching
     * *NoRebuild setter, and running rebuildDTMServices once after all ports are applied. An
     * unrecognised port name or a missing "administration" port raises DiscoveryException.
     */
    K8sService constructK8sService(Service service) throws DiscoveryException {
        ObjectMeta metaData = service.getMetadata();
        ServiceSpec spec = service.getSpec();

        String serviceClusterIP = spec.getClusterIP();
        List<ServicePort> servicePorts = spec.getPorts();

        ServicePort adminPort = null;

        Map<String, String> labels = metaData.getLabels();
        Map<String, String> annotations = metaData.getAnnotations();

        // A Service with no annotations yields null here; the empty map lets the get calls below
        // simply return null.
        if (annotations == null) {
            annotations = new HashMap<>();
        }

        // Labels are used without a null check; Services created by createService always carry the
        // node service label.
        assert labels.containsKey(STREAMING_NODE_SERVICE) : service.toString();

        K8sService nodeService = new K8sService(metaData.getName(), metaData.getResourceVersion(), serviceClusterIP);

        // will rebuild the DTM service at the end

        for (ServicePort servicePort : servicePorts) {

            String portName = servicePort.getName();

            if (portName.equals("administration")) {
                adminPort = servicePort;

                // Public key, last model request time and application labels are read only in this
                // branch, so they are applied once per Service.
                nodeService.setAdministrationNoRebuild(K8sPort.createAdministrationPort(servicePort.getPort(), servicePort.getTargetPort().getIntVal()));

                String publicKey = annotations.get(STREAMING_PUBLIC_KEY);
                if (publicKey != null) {
                    nodeService.setPublicKeyNoRebuild(publicKey);
                }

                String lastModelRequestTime = annotations.get(STREAMING_LAST_MODEL_REQUEST_TIME);
                if (lastModelRequestTime != null) {
                    nodeService.setLastModelRequestTimeNoRebuild(lastModelRequestTime);
                }

                setApplicationValues(labels, nodeService);

            } else if (portName.equals("distribution")) {
                String locationCode = annotations.get(DISTRIBUTION_LOCATION_CODE_ANNOTATION);
                assert locationCode != null : "discovery.ep.tibco.com/streaming-location-code missing on service " + metaData.getName();

                // The plain distribution port records both the Service port and the target port as
                // a non-secure port.
                nodeService.setDistributionNoRebuild(K8sDistributionPort.createDistributionPort(locationCode, servicePort.getPort(), servicePort.getTargetPort().getIntVal(), false));

            } else if (portName.equals("distribution-tls")) {
                // Exact matches for "distribution" and "distribution-tls" are checked before the
                // startsWith test below; otherwise "distribution-tls" would only be counted.
                String locationCode = annotations.get(DISTRIBUTION_LOCATION_CODE_ANNOTATION);
                assert locationCode != null : "discovery.ep.tibco.com/streaming-location-code missing on service " + metaData.getName();

                // The TLS variant is built from the target port only, marked secure.
                nodeService.setDistributionNoRebuild(K8sDistributionPort.createDistributionPort(locationCode, servicePort.getTargetPort().getIntVal(), true));

            } else if (portName.startsWith("distribution")) {
                // additional distribution ports are only counted, no port is created for them
                nodeService.incrementDistributionPortsNoRebuild();
            } else if (portName.equals("http")) {
                // Decodes the port added by addWebServerPort.
                nodeService.setWebServerNoRebuild(K8sPort.createWebServerPort(servicePort.getPort(), servicePort.getTargetPort().getIntVal()));
            } else if (portName.startsWith("eventflow-")) {
                // eventflow-<engine-instance>[-tls]

                String[] labelParts = portName.split("-");
                // For example "eventflow-3-tls" splits into ["eventflow", "3", "tls"], giving
                // instance 3 and secure; "eventflow-3" gives two parts and non-secure.
                assert labelParts.length == 2 || labelParts.length == 3 && labelParts[2].equals("tls") : portName;

                // A non-numeric instance part throws NumberFormatException from parseInt, which is
                // not converted into DiscoveryException.
                int engineInstance = Integer.parseInt(labelParts[1]);
                boolean secure = labelParts.length == 3;

                nodeService.addEventFlowNoRebuild(K8sEventFlowPort.createEventFlowPort(
                        engineInstance, servicePort.getPort(), servicePort.getTargetPort().getIntVal(), secure));
            } else if (portName.startsWith("liveview-")) {
                // liveview-<engine-instance>[-eventflow][-tls]
                String[] labelParts = portName.split("-");
                assert labelParts.length > 1 : labelParts;

                // For example "liveview-2-eventflow-tls" splits into ["liveview", "2",
                // "eventflow", "tls"] and yields instance 2.
                int engineInstance = Integer.parseInt(labelParts[1]);

                K8sLiveViewPort lvPort;

                // is the incoming port a liveview port or eventflow port
                if (portName.contains("-eventflow")) {
                    assert labelParts.length == 3 || labelParts.length == 4 && labelParts[2].equals("eventflow") && labelParts[3].equals("tls") : portName;

                    // Four parts means the "-tls" suffix is present, e.g.
                    // "liveview-2-eventflow-tls"; three parts is plain "liveview-2-eventflow".
                    boolean secure = labelParts.length == 4;

                    lvPort = K8sLiveViewPort.createLiveViewEventFlowPort(engineInstance,
                            servicePort.getPort(), servicePort.getTargetPort().getIntVal(), secure);
                } else {
                    assert labelParts.length == 2 || labelParts.length == 3 && labelParts[2].equals("tls") : portName;

                    // The function annotation is keyed by the full port name, including any
                    // "-tls", matching the key written by addLiveViewPorts and
                    // addLiveViewFunction.
                    String function = annotations.get(STREAMING_LIVEVIEW_FUNCTION + portName);
                    boolean secure = labelParts.length == 3;

                    lvPort = K8sLiveViewPort.createLiveViewPort(engineInstance,
                            servicePort.getPort(), servicePort.getTargetPort().getIntVal(), secure, function);
                }

                // Checks that the factory kept the Service port unchanged.
                assert lvPort.port == servicePort.getPort() : servicePort + " -> " + lvPort;
                nodeService.addLiveViewListenerNoRebuild(lvPort);
            } else {
                throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_UNKNOWN_PORT_ERROR, portName, metaData.getName()));
            }
        }

        // The administration port is the only required port.
        if (adminPort == null) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, metaData.getName(), "missing administration port"));
        }

        // Derived state is rebuilt once here rather than after each *NoRebuild setter.
        nodeService.rebuildDTMServices();

        return nodeService;
    }

    /**
     * Sets application values only when the name label exists; the version and description then
     * default to empty strings when their labels are absent, and every present value has its
     * dashes turned back into spaces.
     */
    private void setApplicationValues(Map<String, String> labels, K8sService service) {
        String name = labels.get(KUBERNETES_APPLICATION_NAME);
        if (name == null) {
            return;
        }

        // convert the name

        name = mapLabelValueFromK8s(name);

        // if the version and description are null, set them to ""

        String version = labels.get(KUBERNETES_APPLICATION_VERSION);
        String description = labels.get(STREAMING_APPLICATION_DESCRIPTION);

        if (version == null) {
            version = "";
        } else {
            version = mapLabelValueFromK8s(version);
        }

        if (description == null) {
            description = "";
        } else {
            description = mapLabelValueFromK8s(description);
        }

        service.setApplicationNoRebuild(new K8sApplication(name, version, description));
    }

    /**
     * The annotation key is the prefix plus portLabel. constructK8sService looks it up by the
     * liveview port's full name, so portLabel must equal that name, e.g. "liveview-2-tls".
     */
    K8sService addLiveViewFunction(String serviceName, String portLabel, String function) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);
        String annotationName = STREAMING_LIVEVIEW_FUNCTION + portLabel;

        try {
            Service service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editMetadata().addToAnnotations(Collections.singletonMap(annotationName, function))
                    .endMetadata().build());

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Removes the function annotation for the given port label; the port itself is left in place.
     */
    K8sService removeLiveViewFunction(String serviceName, String portLabel) throws DiscoveryException {
        String k8sServiceName = mapServiceNameToK8s(serviceName);
        String annotationName = STREAMING_LIVEVIEW_FUNCTION + portLabel;

        try {
            Service service = m_client.services().inNamespace(m_namespace).withName(k8sServiceName).edit(s -> new ServiceBuilder(s)
                    .editMetadata().removeFromAnnotations(annotationName)
                    .endMetadata().build());

            return service == null ? null : constructK8sService(service);
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, serviceName, ex));
        }
    }

    /**
     * Same label query and decoding as findAllServices, but through the namespace-bound client;
     * any decoding failure propagates as DiscoveryException.
     */
    List<K8sService> listServices() throws DiscoveryException {
        List<K8sService> serviceList = new ArrayList<>();

        try {
            for (Service service : m_client.services().inNamespace(m_namespace).withLabel(STREAMING_NODE_SERVICE).list().getItems()) {
                serviceList.add(constructK8sService(service));
            }
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_ERROR, "listing services", ex));
        }

        return serviceList;
    }

    /**
     * Watches every node service in m_namespace. When ignoreService is given, a field selector on
     * metadata.name filters out events for that Service by its mapped name. Each successful watch
     * is recorded so close can stop it.
     */
    synchronized void installServiceWatcher(Watcher<Service> watcher, String ignoreService) throws DiscoveryException {
        try {
            Watch watch = null;
            if (ignoreService != null) {
                String k8sServiceName = mapServiceNameToK8s(ignoreService);

                watch = m_client.services().inNamespace(m_namespace).withLabel(STREAMING_NODE_SERVICE).withoutField("metadata.name", k8sServiceName).watch(watcher);
            } else {
                watch = m_client.services().inNamespace(m_namespace).withLabel(STREAMING_NODE_SERVICE).watch(watcher);
            }

            // keep track of watches to close on shutdown
            if (watch != null) {
                watches.add(watch);
            }
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_ERROR, "installing watch", ex));
        }
    }

    /**
     * Adds or replaces a single label on the named pod through PodBuilder, leaving its other
     * labels as they are; createService uses this to make its selector match.
     */
    void addLabelToPod(String podName, String labelName, String labelValue) throws DiscoveryException {
        try {
            // add the label to the service's pod

            m_client.pods().inNamespace(m_namespace).withName(podName).edit(p -> new PodBuilder(p)
                .editMetadata().addToLabels(labelName, labelValue)
                .endMetadata().build());
        } catch (KubernetesClientException ex) {
            throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.K8S_ERROR, "adding label to pod", ex));
        }
    }

    private void logServiceAdd(String k8sServiceName, ServicePort servicePort) {
        StringBuilder message = new StringBuilder();
        message.append("added ").append(servicePort.getName()).append(", ");
        message.append("port: ").append(servicePort.getPort()).append(", ");
        message.append("target port: ").append(servicePort.getTargetPort().getIntVal()).append(", ");
        message.append("to K8s service ").append(k8sServiceName);

        LOGGER.info(message.toString());
    }

    /**
     * Joins all entries into one log line, e.g. "added distribution, port: 5000, target port:
     * 6000, added distribution-1, port: 5001, target port: 6001, to K8s service n".
     */
    private void logServiceAdd(String k8sServiceName, List<ServicePort> servicePorts) {
        StringBuilder message = new StringBuilder();
        for (ServicePort servicePort : servicePorts) {
            message.append("added ").append(servicePort.getName()).append(", ");
            message.append("port: ").append(servicePort.getPort()).append(", ");
            message.append("target port: ").append(servicePort.getTargetPort().getIntVal()).append(", ");
        }
        message.append("to K8s service ").append(k8sServiceName);

        LOGGER.info(message.toString());
    }

    private void logServiceRemove(String k8sServiceName, ServicePort servicePort) {
        StringBuilder message = new StringBuilder();
        message.append("removed ").append(servicePort.getName()).append(", ");
        message.append("port: ").append(servicePort.getPort()).append(", ");
        message.append("target port: ").append(servicePort.getTargetPort().getIntVal()).append(", ");
        message.append("from K8s service ").append(mapServiceNameToK8s(k8sServiceName));

        LOGGER.info(message.toString());
    }

    /**
     * Joins all entries into one line, in the same form as the list form of logServiceAdd.
     */
    private void logServiceRemove(String k8sServiceName, List<ServicePort> servicePorts) {
        StringBuilder message = new StringBuilder();
        for (ServicePort servicePort : servicePorts) {
            message.append("removed ").append(servicePort.getName()).append(", ");
            message.append("port: ").append(servicePort.getPort()).append(", ");
            message.append("target port: ").append(servicePort.getTargetPort().getIntVal()).append(", ");
        }
        message.append("from K8s service ").append(k8sServiceName);

        LOGGER.info(message.toString());
    }
}
