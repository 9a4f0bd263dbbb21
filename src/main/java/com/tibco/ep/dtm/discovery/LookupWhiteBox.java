/*
 * Test hooks that by default report no interface failure and take no action.
 */
package com.tibco.ep.dtm.discovery;

interface LookupWhiteBox {

    default boolean getNetworkInterfaceFailure() {
        return false;
    }

    default void discoverServicesOptimized() {
        // No action
    }
}
