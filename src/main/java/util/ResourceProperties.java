package util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties loaded from a resource.
 */
public class ResourceProperties {

    private Properties properties = new Properties();

    /**
     * Loads the properties from a resource. A resource that is missing or cannot be read leaves
     * the properties empty.
     *
     * @param pathname The pathname of the resource, relative to the package of cls.
     * @param cls      The class through which the resource is found.
     */
    public ResourceProperties(String pathname,
                              Class<?> cls) {
        try (InputStream in = cls.getResourceAsStream(pathname)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Ignore the exception: the caller does without the properties.
        }
    }

    /**
     * Returns the value of a property.
     *
     * @param key The key of the property.
     * @return The value of the property, or null if there is none.
     */
    public String get(String key) {
        return properties.getProperty(key);
    }
}
