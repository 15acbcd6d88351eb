package org.jalvirix.storage;

import java.io.IOException;

import org.jalvirix.exceptions.WTFException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * JSON through the getter/setter pairs of a bean. Methods whose name starts with "_" are helpers
 * and never properties; unknown properties are ignored when reading.
 */
public class JSonStorage {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        MAPPER.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            public boolean hasIgnoreMarker(final AnnotatedMember m) {
                return m instanceof AnnotatedMethod && m.getName().startsWith("_") || super.hasIgnoreMarker(m);
            }
        });
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static String serializeToJson(final Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (final IOException e) {
            throw new WTFException(e);
        }
    }

    /**
     * Indented JSON for log output; falls back to String.valueOf if o cannot be serialized.
     */
    public static String toString(final Object o) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        } catch (final Exception e) {
            return String.valueOf(o);
        }
    }

    /**
     * Bad JSON throws a WTFException.
     */
    public static <T> T restoreFromString(final String json, final TypeRef<T> type) {
        try {
            return MAPPER.readValue(json, MAPPER.constructType(type.getType()));
        } catch (final IOException e) {
            throw new WTFException(e);
        }
    }
}
