package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands references to properties in strings.
 */
public class PropertyString {

    private static final Pattern REFERENCE_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    private PropertyString() {
    }

    /**
     * Replaces each "${name}" in a pathname by the system property name or, if there is none, the
     * environment variable name. A reference to neither is left as written.
     *
     * @param pathname The pathname.
     * @return The pathname with its references replaced.
     */
    public static String parsePathname(String pathname) {
        return REFERENCE_PATTERN.matcher(pathname).replaceAll(match -> {
            String name = match.group(1);
            String value = System.getProperty(name, System.getenv(name));
            return Matcher.quoteReplacement((value == null) ? match.group() : value);
        });
    }
}
