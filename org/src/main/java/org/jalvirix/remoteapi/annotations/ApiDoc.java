package org.jalvirix.remoteapi.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes an API element, e.g. a response status constant.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiDoc {
    String value();
}
