package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Base class of the message bundles. A subclass declares one {@code public static String} field
 * a message and fills them from the resource of the same name beside it, ending in
 * {@code .properties}, one key a field name.
 */
public class MessageBundle {

    /**
     * Sets each public static String field of the given class to its text in the class's
     * properties resource.
     *
     * @param bundleClass The bundle class.
     */
    protected static void initializeMessages(Class<?> bundleClass) {
        final String resource = bundleClass.getSimpleName() + ".properties";
        final Properties messages = new Properties();
        try (InputStream stream = bundleClass.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalStateException("Missing message resource " + resource);
            }
            messages.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read message resource " + resource, ex);
        }
        for (Field field : bundleClass.getDeclaredFields()) {
            final int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && field.getType() == String.class) {
                try {
                    field.set(null, messages.getProperty(field.getName()));
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}
