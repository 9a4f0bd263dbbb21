package com.tibco.ep.dtm.discovery;

/**
 * Class to hold Distribution port details from Kubernetes.
 */
class K8sDistributionPort extends K8sPort {

  /** The location code of a distribution service. */
  final String locationCode;

  /** The number of ports with the same location code. */
  int numPorts;

  
  /**
   * Constructor.
   * Creates a K8sDistributionPort instance from the given details.
   * <p>
   * The port label is <code>distribution</code> or
   * <code>distribution-tls</code>, indicating an insecure or secure port
   * respectively.
   * 
   * @param locationCode
   *          the location code.
   * @param port
   *          the exposed port.
   * @param targetPort
   *          the target port.
   * @param secure
   *          indicates if the port is securely hosted.
   */
  private K8sDistributionPort(final String locationCode, final int port, final int targetPort, final boolean secure) {
    // The secure flag alone picks the label: "distribution-tls" when secure, otherwise
    // "distribution". The engine instance is always 0.
    super(secure ? DISTRIBUTION_SECURE_PORT_LABEL : DISTRIBUTION_PORT_LABEL, port, targetPort);
    this.locationCode = locationCode;
    // The count starts at 1 for this port itself. incrementNumPorts adds one for each further port
    // sharing the location code.
    this.numPorts = 1;
  }

  /**
   * Factory method.
   * Creates a K8sDistributionPort instance from the given details.
   * <p>
   * The port defaults to the standard distribution port 3000.
   * <p>
   * The port label is <code>distribution</code> or
   * <code>distribution-tls</code>, indicating an insecure or secure port
   * respectively.
   * 
   * @param locationCode
   *          the location code of the distribution instance.
   * @param targetPort
   *          the target port.
   * @param secure
   *          indicates if the port is securely hosted.
   * @return a K8sDistributionPort instance.
   */
  static K8sDistributionPort createDistributionPort(final String locationCode, final int targetPort, final boolean secure) {
    // Only the target port varies here. The exposed port is always 3000.
    return new K8sDistributionPort(locationCode, DISTRIBUTION_PORT, targetPort, secure);
  }

  /**
   * Factory method.
   * Creates an K8sDistributionPort instance from the given details.
   * <p>
   * The port label is <code>distribution</code> or
   * <code>distribution-tls</code>, indicating an insecure or secure port
   * respectively.
   * 
   * @param locationCode
   *          the location code of the distribution instance.
   * @param port
   *          the exposed port.
   * @param targetPort
   *          the target port.
   * @param secure
   *          indicates if the port is securely hosted.
   * @return an K8sDistributionPort instance.
   */
  static K8sDistributionPort createDistributionPort(final String locationCode, final int port, final int targetPort, final boolean secure) {
    return new K8sDistributionPort(locationCode, port, targetPort, secure);
  }

  /**
   * Creates a kubernetes service representing the details of this service.
   * 
   * @param name
   *          the distribution service's name
   * @param ip
   *          the distribution service's ip address.
   * @return the kuberenetes service instance.
   */
  KubernetesService createRuntimeService(final String name, final String ip) {
    // For example, name "pod-a" gives "distribution.pod-a".
    final String serviceName = "distribution" + IService.SERVICE_NAME_LABEL_SEPARATOR + name;
    final String address = "IPv4:" + ip + ":" + this.port;
    final KubernetesService service = new KubernetesService(this.label, serviceName, "distribution", address);

    // The key matches IService.DISTRIBUTION_LOCATION_CODE_PROPERTY.
    service.setProperty("location code", this.locationCode);

    return service;
  }

  /**
   * Increments the number of ports with the same location code.
   */
  void incrementNumPorts() {
    this.numPorts += 1;
  }

  @Override
  public boolean equals(Object obj) {
    // numPorts is not compared, so ports that differ only in count are equal.
    if (!(obj instanceof K8sDistributionPort)) return false;
    final K8sDistributionPort port = (K8sDistributionPort) obj;
    return this.locationCode.equals(port.locationCode) && super.equals(obj);
  }

  @Override
  public String toString() {
    // For example, this gives "distribution:0:3000:3000:lc:2".
    return super.toString() + ":" + this.locationCode + ":" + this.numPorts;
  }
}
