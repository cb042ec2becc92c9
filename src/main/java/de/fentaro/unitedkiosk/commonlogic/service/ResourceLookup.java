/*
 * Fetches a resource by key with extra string arguments, as raw text, as an instance of a Class,
 * or through a ResourceParser.
 */
package de.fentaro.unitedkiosk.commonlogic.service;

public interface ResourceLookup {

    interface ResourceParser<T> {
        T parse(String value);
    }

    <T> T getResourceParsed(String key, ResourceParser<T> parser, String... args);
    <T> T getResourceAs(String key, Class<T> type, String... args);
    String getResource(String key, String... args);
}
