package com.tibco.ep.dtm.discovery;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the discovery browse support. An instance is constructed and given
 * an IBrowseMonitor. Then start() is called, which causes the supplied object’s
 * browse monitor to be asynchronously called with each discovered service using the serviceAdded call.
 * The notification interval is the timeout of the supplied Lookup. If discovery returns no results or
 * a previously discovered service is not present for some subsequent discovery,
 * then serviceRemoved is called for that service. If discovery returns an error an error event is returned.
 * Browsing continues until the stop method is called. Once the stop method is called the browse thread cannot be restarted.
 */
public class Browse implements Runnable {
	private static final String BROWSE_THREAD_NAME = "service browse";
	private final Lookup m_lookup;
	private final IBrowseMonitor m_browseMonitor;
	private final AtomicBoolean m_running = new AtomicBoolean(false);
	private Optional<Map<String,String>> m_filters = Optional.empty();
	private final ArrayList<String> m_watchedProperties = new ArrayList<>();
	private final Thread m_thread = new Thread(this, BROWSE_THREAD_NAME);
	private final static Logger LOGGER = LoggerFactory.getLogger(Browse.class);
	
	/**
	 * Construct a browsing instance for the supplied {@code Lookup} object and browse monitor callback.
	 * @param lookup the {@code Lookup} object to use.
	 * @param browseMonitor the browse monitor to notify of discovered services.
	 */
	public Browse(Lookup lookup, IBrowseMonitor browseMonitor)
	{
		m_lookup = lookup;
		m_browseMonitor = browseMonitor;
	}
	
	/**
	 * Start browsing for services. This method returns when the browsing thread is started.
	 * When browsing new services the browse work is performed in the browsing thread. The main
	 * thread does not block. Immediately after the browse thread starts, the browsing thread gathers
	 * the current discovered services if any and calls the monitors {@code serviceAdded} method for
	 * each service detected. 
	 * The browse monitor {@code serviceAdded}, {@code serviceChanged} and {@code serviceRemoved} callbacks are made
	 * asynchronously within the browsing thread.
	 * <p>
	 * The {@code serviceChanged} callback is made when a change
	 * is detected in one of the watched properties.
	 * By default no properties are watched and thus the serviceChanged callback will never be called.
	 * If the {@code serviceChanged} callback is required then at least one property
	 * must be added to the watched properties optional list.
	 * <p>
	 * The filters parameter is passed to the lookup to filter the services discovered.
	 * This Optional Map parameter specifies the filters to use. Each entry in the
	 * map specifies the property name and its value.
	 * <p>
	 * The watchedPropertyNames optional parameter is used to specify the properties to watch for changes in value.
	 * If one or more properties are to be watched, their names are supplied in a list.
	 * If the parameter is not supplied then no properties will be watched. The list of watched 
	 * properties is internally maintained by the browse processing to detect changes in property values.           
	 * <p>
	 * The parameters are audited before the browse thread is started.
	 * If a filter property name or value or a watched property name is null or an empty string,
	 * a DiscoveryException exception is thrown.
	 * 
	 * If the browse thread is already running, a DiscoveryException is thrown.
	 * 
	 * @param filters an optional map of filters to specify if any.
	 * @param watchedPropertyNames an optional list of watched property names. 
	 * @throws DiscoveryException if an error occurs.
	 */
	public void start(Optional<Map<String,String>> filters, Optional<List<String>> watchedPropertyNames) throws DiscoveryException
	{
		// A Thread object can be started only once, and m_thread is created with the instance, so
		// a second start() after stop() throws IllegalThreadStateException rather than resuming
		// browsing.
		if (m_running.get())
			throw new DiscoveryException(DiscoveryMessageBundle.BROWSE_ALREADY_RUNNING);
		// The fields are assigned before audit() because audit() checks the fields, not the
		// parameters.
		m_filters = filters;
		m_watchedProperties.clear();
		if (watchedPropertyNames.isPresent())
		{
			List<String> watchedNames = watchedPropertyNames.get();
			m_watchedProperties.addAll(watchedNames);
		}
		audit();
		// The flag is set before the thread starts so that the first loop test in run() sees true
		// and the thread does not exit at once.
		m_running.set(true);
		m_thread.start();
	}
	
	/**
	 * Stop discovery browsing.
	 * This method only signals the browse thread to exit; it does not wait for it.
	 */
	public void stop()
	{
		// This only clears the flag. The browse thread sees it at its next loop test or within one
		// second inside nap(), and no callback is sent after the flag is cleared.
		if (m_running.get())
			m_running.set(false);
	}
	
	/**
	 * Run method called at the start of the browsing thread.
	 * At the end of each discovery the results are processed and the results sent
	 * to the browse monitor via callbacks.
	 * The thread will exit upon a call to stop().
	 */
	@Override
	public void run() {
		// Starting from an empty map means that the first successful discovery reports every
		// service through serviceAdded.
		Map<String,ServiceWrapper> previousResults = new HashMap<>();
		LOGGER.trace("discovery browse thread started");
		while (m_running.get())
		{
			long startTime = System.currentTimeMillis();
			try {
				Optional<List<IService>> discoverServicesResults = m_lookup.discoverServices(m_filters);
				Map<String,ServiceWrapper> currentResults = processDiscoveryResults(discoverServicesResults);
				compareDiscoveredServices(currentResults,previousResults);
				// The previous results are replaced only after a successful discovery. A
				// DiscoveryException leaves them unchanged, so a failed pass produces no removal
				// events.
				previousResults = currentResults;
			} catch (DiscoveryException ex) {
				m_browseMonitor.error(ex);
			}
			// The interval is measured from the start of discovery, so passes begin about every
			// m_timeoutMilliseconds. If discovery took longer than that, the next pass starts
			// without sleeping.
			long timeUsed = System.currentTimeMillis() - startTime;
			if (m_lookup.m_timeoutMilliseconds > timeUsed)
			{
				nap(m_lookup.m_timeoutMilliseconds - timeUsed);
			}
		}
		LOGGER.trace("discovery browse thread exiting");
	}
	
	/**
	 * Do a basic audit of the supplied parameters.
	 * @throws DiscoveryException if a parameter filter property name or filter property value 
	 * or a watched property name has an empty string or a null value. 
	 */
	private void audit() throws DiscoveryException {
		if (m_filters.isPresent())
		{
			for (Map.Entry<String,String> filter : m_filters.get().entrySet())
			{
				if (filter.getKey() == null || filter.getKey().isEmpty())
				{
					throw new DiscoveryException(DiscoveryMessageBundle.NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_NAME);
				}
				if (filter.getValue() == null || filter.getValue().isEmpty())
				{
					throw new DiscoveryException(MessageFormat.format(DiscoveryMessageBundle.NULL_OR_EMPTY_BROWSE_FILTER_PROPERTY_VALUE,filter.getKey()));
				}
			}
		}
		for (String propertyName : m_watchedProperties)
		{
			if (propertyName == null || propertyName.isEmpty())
			{
				throw new DiscoveryException(DiscoveryMessageBundle.NULL_OR_EMPTY_BROWSE_WATCHED_PROPERTY_NAME);
			}
		}
	}

	/**
	 * Construct a wrapped {@code IService} object containing the important trackable properties.
	 * Process the discovery results when they arise.
	 * Put the results in the map of service wrappers.
	 * @param discoverServicesResults the optional list of discovered services to wrap.
	 * @return a map of {@code ServiceWrapper}s containing the basic properties tracked by the {@code Browse} class.
	 * The key is the combined service name, type and address.
	 * In the event of a DiscoveryException while getting a service's properties the error is reported
	 * to the browse monitor and that service is left out of the results.
	 */
	private Map<String,ServiceWrapper> processDiscoveryResults(Optional<List<IService>> discoverServicesResults){
		HashMap<String, ServiceWrapper> serviceWrappers = new HashMap<>();
		// An empty Optional is treated as no services, so every previously known service is then
		// reported removed.
		for (IService discoveredService : discoverServicesResults.orElse(new ArrayList<>()))
		{
			ServiceWrapper wrapper = new ServiceWrapper(discoveredService);
			try {
				for (String propertyName : m_watchedProperties)
				{
					Optional<String> propertyResult = discoveredService.getProperty(propertyName);
					propertyResult.ifPresent(s -> wrapper.addProperty(propertyName, s));
				}
			} catch (DiscoveryException ex) {
				m_browseMonitor.error(ex);
				// The service is left out of this pass, so a service that was present before gets
				// a serviceRemoved callback.
				continue;
			}
			// Services with the same name, type and address share one key, and the last one in the
			// list wins.
			serviceWrappers.put(wrapper.getServiceKey(), wrapper);
		}
		return serviceWrappers;
	}
	
	/**
	 * Compare the current results with the previous results and send events to the browse monitor as appropriate.
	 * Compare the service wrappers of current and previously discovered services.
	 * When we find a wrapper in the currently obtained set that does not exist in the previous set, call sendServiceAdded.
	 * When we find a wrapper in the currently obtained set that has properties that changed compared to a similar wrapper in the previous set, 
	 * then call sendServiceChanged.
	 * When we find a wrapper in the previously obtained set that does not exist in the currently obtained set, call sendServiceRemoved.
	 * Before sending the event make sure the browsing thread is still running.
	 * @param currentResults the map of services obtained in the most recent discovery operation.
	 * @param previousResults the map of services obtained in the previous discovery operation.
	 */
	private void compareDiscoveredServices(Map<String,ServiceWrapper> currentResults,Map<String,ServiceWrapper> previousResults){
		for (ServiceWrapper wrapper : currentResults.values())
		{
			ServiceWrapper previous = previousResults.get(wrapper.getServiceKey());
			if (previous == null)
				sendServiceAdded(wrapper);
			else
			{
				// previous.watchedProperties is passed as the old value set, so the callback
				// receives both the new and the old property maps.
				if (wrapper.propertiesChanged(previous.watchedProperties))
				{
					sendServiceChanged(wrapper,previous.watchedProperties);
				}
			}
		}
		// This second pass finds keys that are missing from the current results; changed and added
		// services were handled above.
		for (ServiceWrapper wrapper : previousResults.values())
		{
			if (currentResults.get(wrapper.getServiceKey()) == null)
				sendServiceRemoved(wrapper);
		}
	}

	/**
	 * Send a service added event to the browse monitor.
	 * @param wrapper the wrapped service to report on.
	 */
	private void sendServiceAdded(ServiceWrapper wrapper) {
		// The flag is checked before each callback because stop() may be called while a comparison
		// is already in progress.
		if (m_running.get())
		{
			LOGGER.trace("browse sending added service {}",wrapper.service.getName());
			m_browseMonitor.serviceAdded(wrapper.service, wrapper.watchedProperties);
		}
	}
	
	/**
	 * Send a service removed event to the browse monitor.
	 * @param wrapper the wrapped service to report on.
	 */
	private void sendServiceRemoved(ServiceWrapper wrapper) {
		if (m_running.get())
		{
			LOGGER.trace("browse sending removed service {}",wrapper.service.getName());
			m_browseMonitor.serviceRemoved(wrapper.service);
		}
	}
	
	/**
	 * Send a service changed event to the browse monitor.
	 * @param current the wrapped current service instance to report on.
	 * @param previousProperties the previous set of property name value pairs for the service.
	 */
	private void sendServiceChanged(ServiceWrapper current,Map<String,String> previousProperties) {
		if (m_running.get())
		{
			LOGGER.trace("browse sending changed service {}",current.service.getName());
			m_browseMonitor.serviceChanged(current.service, previousProperties, current.watchedProperties);
		}
	}
	
	/**
	 * Sleep the current thread with expiry and wakeup detection support.
	 * @param milliseconds the interval to sleep for in milliseconds. 
	 */
	private void nap(long milliseconds) {
		long end_time = System.currentTimeMillis() + milliseconds;
		while (System.currentTimeMillis() < end_time)
		{
			if (!m_running.get())
				return;
			try {
				// Sleeping in one-second steps bounds the reaction to stop() at about one second,
				// but the nap may run up to one second past end_time. An interrupt does not end
				// the nap; the loop keeps going until the time ends or the flag clears.
				Thread.sleep(1*1000);
			} catch (InterruptedException ex) {}
		}
	}
	
	/**
	 * Class identifying a service and its properties that are being watched.
	 * There are no getters and setters, the fields are accessed directly.
	 */
	private static class ServiceWrapper {
		private static final char KEY_FIELD_SEPARATOR = '|';
		final IService service;
		final HashMap<String,String> watchedProperties;
		
		/**
		 * Construct a {@code ServiceWrapper} for the supplied {@code IService} object.
		 * @param service the {@code IService} object to use within the wrapper.
		 */
		ServiceWrapper(IService service)
		{
			this.service = service;
			watchedProperties = new HashMap<>();
		}
		
		/**
		 * Add a property to be associated with the wrapped {@code IService} object.
		 * @param name the name of the property.
		 * @param value the value of the property.
		 */
		void addProperty(String name, String value)
		{
			watchedProperties.put(name, value);
		}			
		
		/**
		 * Detect whether or not the current properties are different from the provided set of previous properties
		 * @param previousProperties the old properties to compare this wrappers current properties to.
		 * @return true if the new and old set of properties differ.
		 */
		boolean propertiesChanged(Map<String,String> previousProperties)
		{
			for (Map.Entry<String,String> entry : this.watchedProperties.entrySet())
			{
				String previousValue = previousProperties.get(entry.getKey());
				// Values come only from present Optionals, so null here means the key is missing.
				// A watched property that has newly appeared counts as a change.
				if (previousValue == null)
					return true;
				if (!previousValue.equals(entry.getValue()))
					return true;
			}
			// A property that was present before but is missing now also counts as a change.
			for (String propertyName : previousProperties.keySet())
			{
				if (!this.watchedProperties.containsKey(propertyName))
					return true;
			}
			return false;
		}
		
		/**
		 * Compute the key for use with a map of services.
		 * Use name, type and address to ensure uniqueness.
		 * @return A key string constructed from the service name, service type and service address.
		 */
		String getServiceKey() {
			// For example, name "a", type "b" and address "c" give the key "a|b|c".
			return this.service.getName() + KEY_FIELD_SEPARATOR + this.service.getType() + KEY_FIELD_SEPARATOR + this.service.getAddress();
		}
	}
}
