/*
 * Checks that every public field of DiscoveryMessageBundle holds non-null text, naming the failing
 * field; a key missing from the properties resource would leave its field null.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Every message of the bundle has a text.
 */
class DiscoveryMessageBundleTest {

    @Test
    void everyFieldIsFilled() throws IllegalAccessException {
        for (Field field : DiscoveryMessageBundle.class.getFields()) {
            assertNotNull(field.get(null), field.getName());
        }
    }
}
