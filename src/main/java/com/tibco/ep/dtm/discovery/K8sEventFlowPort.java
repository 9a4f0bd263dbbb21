package com.tibco.ep.dtm.discovery;

/**
 * Class to hold an event flow port details from Kubernetes.
 */
class K8sEventFlowPort extends K8sPort {

    /**
     * Constructor.
     * Creates a K8sEventFlowPort instance from the given details.<p>
     * The incoming port label must be "eventflow-x" or "eventflow-x-tls", where x is the engine instance, indicating
     * an insecure or secure port respectively.
     * @param portLabel the port label.
     * @param engineInstance the engine instance to which the port goes.
     * @param port the exposed port.
     * @param targetPort the target port.
     */
    protected K8sEventFlowPort(final String portLabel, final int engineInstance, final int port, final int targetPort) {
      // Unlike administration, web server and distribution ports, the engine instance is recorded
      // here, not forced to 0.
      super(portLabel, engineInstance, port, targetPort);   
    }
    

    /**
     * Factory method.
     * Creates a K8sEventFlowPort instance from the given details.<p>
     * The port defaults to the standard eventflow port 10000 plus the engine instance less one.<p>
     * The port label is "eventflow-x" or "eventflow-x-tls", where x is the engine instance, indicating
     * an insecure or secure port respectively.
     * @param engineInstance the engine instance to which the port is associated.
     * @param targetPort the target port.
     * @param secure indicates if the port is securely hosted.
     * @return a K8sEventFlowPort instance.
     */
    static K8sEventFlowPort createEventFlowPort(final int engineInstance, final int targetPort, final boolean secure) {
      // The exposed port is derived from the instance. For example, instance 2 gives 10001.
      return new K8sEventFlowPort(createEventFlowPortLabel(engineInstance, secure), engineInstance, eventFlowPort(engineInstance), targetPort);
    }
    
    

    /**
     * Factory method.
     * Creates a K8sEventFlowPort instance from the given details.<p>
     * The port label is "eventflow-x" or "eventflow-x-tls", where x is the engine instance, indicating
     * an insecure or secure port respectively.
     * @param engineInstance the engine instance to which the port is associated.
     * @param port the exposed port.
     * @param targetPort the target port.
     * @param secure indicates if the port is securely hosted.
     * @return a K8sEventFlowPort instance.
     */
    static K8sEventFlowPort createEventFlowPort(final int engineInstance, final int port, final int targetPort, final boolean secure) {
      return new K8sEventFlowPort(createEventFlowPortLabel(engineInstance, secure), engineInstance, port, targetPort);
    }
    

    /**
     * Creates an event flow port label for the supplied arguments
     * @param instance the engine instance
     * @param secure indicates if the port is securely hosted.
     * @return an event flow port label
     */
    static String createEventFlowPortLabel(final int instance, final boolean secure) {
      // For example, instance 1 secure gives "eventflow-1-tls", and instance 3 insecure gives
      // "eventflow-3".
      return EVENTFLOW_PORT_LABEL_PREFIX + instance + (secure ? TLS_MARKER : "");
    }
    

    /**
     * @param instance the instance for which an eventflow port is required
     * @return the port number associated with the supplied instance
     */
    static int eventFlowPort(final int instance) {
      // Instances are 1-based. The check only runs with assertions enabled; otherwise instance 0
      // yields 9999.
      assert instance > 0 : instance;
      return EVENTFLOW_BASE_PORT + (instance - 1);
    }
    
    
    @Override   
    public boolean equals(Object obj) {
      // Compares the same four fields as K8sPort. A subclass instance passes the instanceof test.
      if (!(obj instanceof K8sEventFlowPort)) return false;

      return this.label.equals(((K8sEventFlowPort)obj).label)
          && this.engineInstance == ((K8sEventFlowPort)obj).engineInstance
          && this.port == ((K8sEventFlowPort)obj).port
          && this.targetPort == ((K8sEventFlowPort)obj).targetPort;
    }
    
    
    @Override 
    public String toString() {
       return this.label + ":" + this.engineInstance + ":" + this.port + ":" + this.targetPort;
    }
}
