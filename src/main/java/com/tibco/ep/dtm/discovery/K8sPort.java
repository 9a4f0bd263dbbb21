package com.tibco.ep.dtm.discovery;

import java.util.Objects;

/**
 * Class to hold the details of various well known ports with a kubernetes pod.
 */
class K8sPort {
  
  
  /** The TLS tag. */
  static final String TLS_TAG = "tls";
  
  /** The EVENTFLOW tag. */
  static final String EVENTFLOW_TAG = "eventflow";
  
  /** The LIVEVIEW tag. */
  static final String LIVEVIEW_TAG = "liveview";
  
  /** The TLS marker appended to the labels of secure ports. */
  static final String TLS_MARKER = "-" + TLS_TAG;
  
  /** The Administration port label. */
  static final String ADMINISTRATION_PORT_LABEL = "administration";
  
  /** The Distribution port label. */
  static final String DISTRIBUTION_PORT_LABEL = "distribution";
  
  /** The secure Distribution port label. */
  static final String DISTRIBUTION_SECURE_PORT_LABEL = DISTRIBUTION_PORT_LABEL + K8sPort.TLS_MARKER;
  
  /** The HTTP port label. */
  static final String WEBSERVER_PORT_LABEL = "http";
  
  /** The eventflow port label prefix. */
  static final String EVENTFLOW_PORT_LABEL_PREFIX = EVENTFLOW_TAG + "-";

  /** The liveview port label prefix. */
  static final String LIVEVIEW_PORT_LABEL_PREFIX = LIVEVIEW_TAG + "-";
  
  /** The liveview eventflow port marker */
  static final String LIVEVIEW_EVENTFLOW_MARKER = "-eventflow";

  /** The standard administration port is 2000. */
  static final int ADMINISTRATION_PORT = 2000;
  
  /** The default distribution port is 3000. */
  static final int DISTRIBUTION_PORT = 3000;

  /** The base port number for eventflow services. */
  static final int EVENTFLOW_BASE_PORT = 10000;

  /** The base port number for liveview services. */
  static final int LIVEVIEW_BASE_PORT = 10080;

  /** The base port number for liveview eventflow services. */
  static final int LIVEVIEW_EVENTFLOW_BASE_PORT = 11000;

  /** The standard HTTP port is 80. */
  static final int WEBSERVER_PORT = 80;
  
  /** The port name also used to specify the port type. */
  final String label;
  
  /** The engine instance associated with the port, if appropriate. */
  final int engineInstance;
  
  /** The port exposed by the POD. */
  final int port;

  /** The target port for the exposed port. */
  final int targetPort;


  /**
   * Constructor.
   * Creates an K8sPort instance from the given details.
   * @param portLabel The port type.
   * @param port The port.
   * @param targetPort The target port.
   */
  protected K8sPort(final String portLabel, final int port, final int targetPort) {
    // An engine instance of 0 marks ports not tied to an engine, such as administration, web
    // server and distribution ports.
    this.label = portLabel;
    this.engineInstance = 0;
    this.port = port;
    this.targetPort = targetPort;
  }

  
  /**
   * Constructor.
   * Creates an K8sPort instance from the given details.
   * @param portLabel The port type.
   * @param engineInstance The engine instance associated with this port, or 0 if not applicable.
   * @param port The port.
   * @param targetPort The target port.
   */
  K8sPort(final String portLabel, final int engineInstance, final int port, final int targetPort) {
    this.label = portLabel;
    this.engineInstance = engineInstance;
    this.port = port;
    this.targetPort = targetPort;
  }

  
  /**
   * Factory method.
   * Creates an K8sPort instance from the given details.<p>
   * The port defaults to the standard administration port 2000.
   * @param targetPort the target port.
   * @return an K8sPort instance.
   */
  static K8sPort createAdministrationPort(final int targetPort) {
    // Only the target port varies here. The exposed port is always 2000.
    return new K8sPort(ADMINISTRATION_PORT_LABEL, ADMINISTRATION_PORT, targetPort);
  }

  
  /**
   * Factory method.
   * Creates an K8sPort instance from the given details.
   * @param port the exposed port.
   * @param targetPort the target port.
   * @return a K8sPort instance.
   */
  static K8sPort createAdministrationPort(final int port, final int targetPort) {
    return new K8sPort(ADMINISTRATION_PORT_LABEL, port, targetPort);
  }

  
  /**
   * Factory method.
   * Creates an K8sPort instance representing a standard port 80 WebServer Port.
   * @param targetPort the target port.
   * @return a K8sPort instance.
   */
  static K8sPort createWebServerPort(final int targetPort) {
    // Delegates so that the "http" label is set in one place. The exposed port is 80.
    return K8sPort.createWebServerPort(WEBSERVER_PORT, targetPort);
  }
  

  /**
   * Factory method.
   * Creates an K8sPort instance representing a WebServer Port.
   * @param port the port
   * @param targetPort the target port.
   * @return a K8sPort instance.
   */
  static K8sPort createWebServerPort(final int port, final int targetPort) {
    return new K8sPort(WEBSERVER_PORT_LABEL, port, targetPort);
  }
  
  
  @Override
  public boolean equals(Object obj) {
    // The label must be non-null on this instance. All four fields must match.
    if (!(obj instanceof K8sPort)) return false;
    
    return label.equals(((K8sPort)obj).label)
        && this.engineInstance == ((K8sPort)obj).engineInstance
        && this.port == ((K8sPort)obj).port
        && this.targetPort == ((K8sPort)obj).targetPort;
  }
  
  
  @Override
  public int hashCode() {
    // Built from the fields that every subclass's equals compares, so equal ports hash alike.
    return Objects.hash(label, engineInstance, port, targetPort);
  }
  
  
  @Override 
  public String toString() {
    // For example, an administration port with target 2000 gives "administration:0:2000:2000".
    return this.label + ":" + this.engineInstance + ":" + this.port + ":" + this.targetPort;
  }
}
