package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Kubernetes services cache.
 *
 * This class contains cached data structures for the underlying Kubernetes
 * services and keeps them up to date through a service watcher. Methods
 * either take the cache lock themselves or assume that a lock has been
 * obtained by a calling method, with asserts checking this.
 *
 */
class K8sServiceCache implements Watcher<Service> {

    private final static Logger LOGGER = LoggerFactory.getLogger(K8sServiceCache.class);

    /**
     * Cache lock
     */
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    /**
     * Stores K8s Services.
     *
     * <pre>
     * Key: Service name
     * Value: K8sService instance
     * </pre>
     *
     */
    private final Map<String, K8sService> m_k8sServices = new HashMap<>();

    /**
     * Index for looking up K8s services by service name.
     *
     * <pre>
     * Key: Service name
     * Value: K8sService instance
     * </pre>
     *
     */
    private final Map<String, K8sService> m_allServiceNames = new HashMap<>();

    /**
     * K8s API instance
     */
    private K8sApi m_api;

    /**
     * A K8s service to ignore when processing watcher events
     */
    private String m_ignoreService;

    /**
     * Set to true after the cache is initialised.
     */
    private boolean m_cacheInitialized = false;

    /**
     * Static cache singleton.
     */
    private static final K8sServiceCache m_processLocalCache = new K8sServiceCache();

    /**
     * Constructor for an empty, uninitialized cache.
     */
    K8sServiceCache() {
    }

    /**
     * Constructor that fills the cache and installs a watcher.
     * 
     * @param ignoreService
     *            service to ignore in watcher callbacks
     */
    K8sServiceCache(String ignoreService) {
        // initialization requires the caller to hold the write lock.
        this.writeLock();
        doInitialization(ignoreService);
        this.writeUnlock();
    }

    /**
     * Get the associated API or null if there's none.
     * 
     * @return API or null
     */
    K8sApi getApi() {
        return this.m_api;
    }

    /**
     * Get a reference to the process local cache.
     *
     * @return service cache
     */
    static K8sServiceCache getProcessLocalCache() {
        try {
            // The lock is released before returning, so the caller gets the cache unlocked.
            m_processLocalCache.writeLock();
            return m_processLocalCache;
        } finally {
            m_processLocalCache.writeUnlock();
        }
    }

    /**
     * Initialize the process local cache, including listening for cache events.
     *
     * @param ignoreService
     *            K8s service to ignore in watcher callbacks
     */
    public static void initializeProcessLocalCache(String ignoreService) {
        try {
            m_processLocalCache.writeLock();
            m_processLocalCache.doInitialization(ignoreService);
        } finally {
            m_processLocalCache.writeUnlock();
        }
    }

    /**
     * Stop the process local cache.
     */
    public static void stopProcessLocalCache() {
        m_processLocalCache.stopCache();
    }

    /**
     * Stop the watcher.
     */
    void stopCache() {
        // m_api is only set by initialization or fill, so one of them must run first. The next
        // fill or initialization creates a fresh API.
        m_api.close();
        m_cacheInitialized = false;
    }

    /**
     * Fill the cache by querying the API, creating an API instance if the
     * cache is not yet initialized.
     */
    void fill() throws DiscoveryException {
        // The API is created on the first call after construction or a stop. No watcher is
        // installed here.
        if (!m_cacheInitialized) {
            this.m_api = new K8sApi();
            this.m_cacheInitialized = true;
        }
        for (K8sService service : this.m_api.listServices()) {
            // insert asserts that the name is not cached yet, so filling an already populated
            // cache trips that assertion for names already present.
            this.insert(service);
        }
    }

    /**
     * Initialize the cache and install a watcher to receive event
     * notifications; the caller must hold the write lock.
     */
    private void doInitialization(String ignoreService) {
        // Runs until it succeeds, and again after the cache is stopped. Later calls keep the
        // first ignoreService and API.
        assert m_lock.isWriteLockedByCurrentThread();
        if (!m_cacheInitialized) {
            LOGGER.debug("Initializing K8s cache ({})", ignoreService);
            this.m_ignoreService = ignoreService;
            this.m_api = new K8sApi();
            try {
                // A failed earlier initialization may have left listed services behind.
                this.clear();
                for (K8sService service : m_api.listServices()) {
                    this.insert(service);
                }
                m_api.installServiceWatcher(this, ignoreService);
                m_cacheInitialized = true;
            } catch (DiscoveryException ex) {
                // Listing or watcher failures are logged and leave the cache uninitialized, so
                // the next initialization tries again.
                LOGGER.warn(MessageFormat.format(DiscoveryMessageBundle.K8S_ERROR, "Service cache initialization", ex));
            }
        } else {
            LOGGER.debug("K8s cache ({}) already initialized", ignoreService);
            assert this.m_api != null;
        }
    }

    /**
     * Acquire a write lock for this cache instance.
     */
    void writeLock() {
        // The lock is reentrant, so insert and remove can run while update or handleEvent already
        // holds it. A thread holding only the read lock must not call them, because a read lock
        // cannot be upgraded to a write lock.
        m_lock.writeLock().lock();
    }

    /**
     * Release a write lock for this cache instance.
     */
    void writeUnlock() {
        assert m_lock.isWriteLockedByCurrentThread();
        m_lock.writeLock().unlock();
    }

    /**
     * Acquire a read lock for this cache instance.
     */
    void readLock() {
        m_lock.readLock().lock();
    }

    /**
     * Release a read lock for this cache instance.
     */
    void readUnlock() {
        m_lock.readLock().unlock();
    }

    /**
     * Clear and reset the cache.
     */
    void clear() {
        this.writeLock();
        m_k8sServices.clear();
        m_allServiceNames.clear();
        this.writeUnlock();
    }

    /**
     * Insert a service into the cache and index it under all of its service
     * names.
     *
     * @param service
     *            K8s service to insert into the cache.
     */
    void insert(K8sService service) {
        this.writeLock();
        LOGGER.trace("insert service {}", service);
        // A service must be removed before it is reinserted under the same name. update does this.
        assert !m_k8sServices.containsKey(service.name) : m_k8sServices.get(service.name);
        this.m_k8sServices.put(service.name, service);
        for (String serviceName : service.getServiceNames()) {
            m_allServiceNames.put(serviceName, service);
        }
        this.writeUnlock();
    }

    /**
     * Update a service in the cache.
     *
     * @param service
     *            K8s service to update in the cache.
     */
    void update(K8sService service) {
        this.writeLock();
        LOGGER.trace("update service {}", service);
        assert m_k8sServices.containsKey(service.name) : service.name + " not in the cache";
        // remove and insert run under one outer write lock, so readers never see the service
        // missing in between.
        this.remove(service.name);
        this.insert(service);
        this.writeUnlock();
    }

    /**
     * Remove a service from the cache.
     *
     * @param serviceName
     *            K8s service to remove from cache.
     * @return K8s service if removed, may be null if not present
     */
    K8sService remove(String serviceName) {
        this.writeLock();
        K8sService k8sService = this.m_k8sServices.remove(serviceName);
        if (k8sService != null) {
            LOGGER.trace("remove service {}", serviceName);
            // Drop every index entry that refers to the removed service
            while (this.m_allServiceNames.values().remove(k8sService)) {
            }
        } else {
            LOGGER.trace("remove service {}, not found in cache", serviceName);
        }
        this.writeUnlock();
        return k8sService;
    }

    /**
     * Get a K8s service by its service name or null if there's no entry.
     *
     * @param serviceName
     *            K8s service name to query
     * @return associated K8sService or null
     */
    K8sService getByServiceName(String serviceName) {
        this.readLock();
        try {
            return this.m_allServiceNames.get(serviceName);
        } finally {
            this.readUnlock();
        }
    }

    /**
     * Get all cached K8s services, may be used to perform custom lookups.
     *
     * @return K8sService instances, empty if there's none
     */
    List<K8sService> getAll() {
        List<K8sService> results = new ArrayList<>();
        this.readLock();
        try {
            // Readers get a copied list. The K8sService objects in it are still shared with the
            // cache.
            results.addAll(m_k8sServices.values());
        } finally {
            this.readUnlock();
        }
        return results;
    }

    /**
     * Receives service events and updates cache.
     */
    @Override
    public void eventReceived(Action action, Service service) {
        try {
            // Conversion failures are logged and the event is dropped, leaving the cache
            // unchanged.
            K8sService k8sService = m_api.constructK8sService(service);
            LOGGER.trace("Watcher-!{}: received {} for {}", this.m_ignoreService, action, k8sService);
            // m_ignoreService was handed to the watcher, which is expected never to deliver that
            // service. The assertion compares it with the dotted name.
            assert !k8sService.name.equals(m_ignoreService) : k8sService;
            this.handleEvent(action, k8sService);
        } catch (DiscoveryException ex) {
            LOGGER.warn(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR, service.getMetadata().getName(),
                    ex));
        }
    }

    /**
     * Handles a service event.
     */
    private void handleEvent(Action action, K8sService service) {
        try {
            this.writeLock();
            // Every action first removes the service; remove tolerates an absent one. Only ADDED
            // and MODIFIED insert it again, so DELETED and any other action leave it removed.
            K8sService k8sService = this.remove(service.name);
            LOGGER.trace("Watcher-!{}: removed {}", this.m_ignoreService, k8sService);
            if (action == Action.ADDED || action == Action.MODIFIED) {
                LOGGER.trace("Watcher-!{}: inserted {}", this.m_ignoreService, service);
                this.insert(service);
            }
        } finally {
            this.writeUnlock();
        }
    }

    /**
     * Callback when the watch closes; logs the cause, if any.
     */
    @Override
    public void onClose(WatcherException ex) {
        // A normal close passes null and logs nothing. The watch is not reinstalled here.
        if (ex != null) {
            LOGGER.info("K8sServiceWatch closed: {}", ex.getMessage());
        }
    }
}
