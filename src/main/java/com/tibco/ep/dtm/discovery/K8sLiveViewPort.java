package com.tibco.ep.dtm.discovery;

import java.util.Objects;

/**
 * Class to hold a liveview port details from Kubernetes.
 */
class K8sLiveViewPort extends K8sEventFlowPort {

  /** The function of a liveview port. */
  final String function;
  
  
  /**
   * Constructor.
   * Creates a K8sLiveViewPort instance from the given details.<p>
   * The incoming port label must be <code>liveview-x</code> or <code>liveview-x-tls</code>, where x is the engine instance, indicating
   * an insecure or secure port respectively.
   * @param portLabel the port label.
   * @param engineInstance the engine instance to which the port goes.
   * @param port the exposed port.
   * @param targetPort the target port.
   * @param function the function of the liveview port.
   */
  private K8sLiveViewPort(final String portLabel, final int engineInstance, final int port, final int targetPort, final String function) {
    super(portLabel, engineInstance, port, targetPort);
    
    // Null is allowed and is what the eventflow variants pass. Otherwise the value must be one of
    // the LiveViewFunction strings, such as "Service". This is checked only with assertions
    // enabled.
    assert function == null || IService.LiveViewFunction.validString(function) : function;
    
    this.function = function;
  }
  

  /**
   * Factory method.
   * Creates a K8sLiveViewPort instance from the given details.<p>
   * The port defaults to the standard liveview port 10080 plus the engine instance less one.<p>
   * The port label is <code>liveview-x</code> or <code>liveview-x-tls</code>, where x is the engine instance, indicating
   * an insecure or secure port respectively.
   * @param engineInstance the instance to which the port is associated.
   * @param targetPort the target port.
   * @param secure indicates if the port is securely hosted.
   * @param function the function of the liveview port.
   * @return a K8sLiveViewPort instance.
   */
  static K8sLiveViewPort createLiveViewPort(final int engineInstance, final int targetPort, final boolean secure, final String function) {
    // For example, instance 1 gives label "liveview-1" and exposed port 10080.
    return new K8sLiveViewPort(createLiveViewPortLabel(engineInstance, secure), engineInstance, liveViewPort(engineInstance), targetPort, function);
  }
  

  /**
   * Factory method.
   * Creates a K8sLiveViewPort instance from the given details.<p>
   * The port label is <code>liveview-x</code> or <code>liveview-x-tls</code>, where x is the engine instance, indicating
   * an insecure or secure port respectively.
   * @param engineInstance the instance to which the port is associated.
   * @param port the exposed port.
   * @param targetPort the target port.
   * @param secure indicates if the port is securely hosted.
   * @param function the function of the liveview port.
   * @return a K8sLiveViewPort instance.
   */
  static K8sLiveViewPort createLiveViewPort(final int engineInstance, final int port, final int targetPort, final boolean secure, final String function) {
    // The exposed port is taken as given. Only the label is derived from the instance and the
    // secure flag.
    return new K8sLiveViewPort(createLiveViewPortLabel(engineInstance, secure), engineInstance, port, targetPort, function);
  }
  
  
  /**
   * Factory method.
   * Creates a K8sLiveViewPort instance from the given details.<p>
   * The port defaults to the standard liveview eventflow port 11000 plus the engine instance less one.<p>
   * The port label is <code>liveview-x-eventflow</code> or <code>liveview-x-eventflow-tls</code>, where x is the engine instance, indicating
   * an insecure or secure port respectively.
   * @param engineInstance the engine instance to which the port goes.
   * @param targetPort the target port.
   * @param secure indicates if the port is securely hosted.
   * @return a K8sLiveViewPort instance.
   */
  static K8sLiveViewPort createLiveViewEventFlowPort(final int engineInstance, final int targetPort, final boolean secure) {
    // The TLS marker goes after the eventflow marker. For example, instance 2 secure gives
    // "liveview-2-eventflow-tls".
    final String label = LIVEVIEW_PORT_LABEL_PREFIX + engineInstance + LIVEVIEW_EVENTFLOW_MARKER + (secure ? TLS_MARKER : "");
    // There is no function for this variant. For example, instance 2 gives exposed port 11001.
    return new K8sLiveViewPort(label, engineInstance, liveViewEventFlowPort(engineInstance), targetPort, null);
  }
  
    
  /**
   * Factory method.
   * Creates a K8sLiveViewPort instance from the given details.<p>
   * The port label is <code>liveview-x-eventflow</code> or <code>liveview-x-eventflow-tls</code>, where x is the engine instance, indicating
   * an insecure or secure port respectively.
   * @param engineInstance the engine instance to which the port goes.
   * @param port the exposed port.
   * @param targetPort the target port.
   * @param secure indicates if the port is securely hosted.
   * @return a K8sLiveViewPort instance.
   */
  static K8sLiveViewPort createLiveViewEventFlowPort(final int engineInstance, final int port, final int targetPort, final boolean secure) {
    final String label = LIVEVIEW_PORT_LABEL_PREFIX + engineInstance + LIVEVIEW_EVENTFLOW_MARKER + (secure ? TLS_MARKER : "");
    return new K8sLiveViewPort(label, engineInstance, port, targetPort, null);
  }

    
  /**
   * @param engineInstance the engine instance for which a liveview port is required
   * @param secure indicates if the port is securely hosted.
   * @return an liveview port label
   */
  static String createLiveViewPortLabel(final int engineInstance, final boolean secure) {
    // This is the same label as the eventflow variant without "-eventflow". For example, instance
    // 2 secure gives "liveview-2-tls".
    return LIVEVIEW_PORT_LABEL_PREFIX + engineInstance + (secure ? TLS_MARKER : "");
  }
  

  /**
   * @param engineInstance the engine instance for which a liveview port is required
   * @return the port number associated with the supplied engine instance
   */
  static int liveViewPort(final int engineInstance) {
    assert engineInstance > 0 : engineInstance;
    // Instances are 1-based. Eventflow ports for instance 81 and above reach this range, since
    // 10000 + 80 = 10080.
    return LIVEVIEW_BASE_PORT + (engineInstance - 1);
  }
  
  
  /**
   * @param engineInstance the engine instance for which a liveview eventflow port is required
   * @return the eventflow port number associated with the supplied instance
   */
  static int liveViewEventFlowPort(final int engineInstance) {
    assert engineInstance > 0 : engineInstance;
    // For example, instance 1 gives 11000. Liveview ports reach this value from instance 921,
    // since 10080 + 920 = 11000.
    return LIVEVIEW_EVENTFLOW_BASE_PORT + (engineInstance - 1);
  }
           

  @Override
  public boolean equals(Object obj) {
    // Both sides must be liveview ports. The function is compared null-safely, then label,
    // instance and ports through the parent.
    if (!(obj instanceof K8sLiveViewPort)) return false;
    
    return Objects.equals(this.function, ((K8sLiveViewPort)obj).function) && super.equals(obj);
  }

  
  @Override 
  public String toString() {
    // The function is appended, and shows as "null" for the eventflow variants.
    return this.label + ":" + this.engineInstance + ":" + this.port + ":" + this.targetPort + ":" + this.function;
  }
}
