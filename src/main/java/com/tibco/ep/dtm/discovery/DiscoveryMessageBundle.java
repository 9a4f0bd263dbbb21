/*
 * Holds message text as public static String fields, which Browse passes to DiscoveryException;
 * the static block hands this class to initializeMessages from MessageBundle.
 */
package com.tibco.ep.dtm.discovery;

import com.tibco.ep.dtm.logging.MessageBundle;

public class DiscoveryMessageBundle extends MessageBundle {
	public static String BROWSE_ALREADY_RUNNING;
	public static String NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_NAME;
	//{0} - property name
	public static String NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_VALUE;
	public static String NULL_OR_EMPTY_BROWSE_WATCHED_PROPERTY_NAME;
	public static String NULL_OR_EMPTY_FILTER_PROPERTY_NAME;
	public static String NULL_OR_EMPTY_FILTER_PROPERTY_VALUE;
	public static String INVALID_TIMEOUT;
	public static String INVALID_DISCOVERY_PORT;
	public static String DISCOVERY_SERVICE_NOT_RUNNING;
	public static String SERVICE_NOT_FOUND;
	public static String PROTOCOL_ERROR;
	public static String SERVICE_EXISTS;
	public static String K8S_ERROR;
	public static String K8S_SERVICE_ERROR;
	public static String K8S_UNKNOWN_PORT_ERROR;
	
	public static String NOT_RUNNING_IN_A_NODE;


	static {
		// Runs during class initialization, which Java triggers on first access to any of these
		// static fields, so this call precedes every read of them.
		initializeMessages(DiscoveryMessageBundle.class);
	}
}
