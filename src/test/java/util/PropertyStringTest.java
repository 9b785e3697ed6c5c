/*
 * Tests that parsePathname fills ${name} with a system property or environment variable, leaving
 * unknown names unchanged.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PropertyStringTest {

    @Test
    void parsePathnameReplacesPropertiesThenEnvironmentVariables() {
        // The "$" in this value must survive in the output as written.
        System.setProperty("test.name", "a$b");
        assertEquals("a$b/" + System.getenv("PATH") + "/${no.such.name}",
                     PropertyString.parsePathname("${test.name}/${PATH}/${no.such.name}"));
    }
}
