package com.tibco.ep.dtm.discovery;

import java.util.Map;

/**
 * Inform an interested party about service change events.
 */
public interface IBrowseMonitor {

	/**
	 * A new service has been detected.
	 * @param service The new service offering.
	 * @param properties The properties associated with the service.
	 */
	void serviceAdded(IService service, Map<String, String> properties);
	
	/** 
	 * An existing service has died.
	 * @param service The existing service offering.
	 */
	void serviceRemoved(IService service);
	/**
	 * A service has had a property update.
	 * @param service The existing service offering.
	 * @param oldValues The values of the properties before.
	 * @param newValues The values of the properties now.
	 */
	void serviceChanged(IService service, Map<String, String> oldValues, Map<String, String> newValues);
	
	/**
	 * The discovery service reported an error.
	 * @param e The error.
	 */
	void error(DiscoveryException e);
}
