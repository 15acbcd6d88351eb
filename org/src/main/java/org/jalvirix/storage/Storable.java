package org.jalvirix.storage;

/**
 * Marks a bean that JSonStorage may write and read through its getter/setter pairs.
 */
public interface Storable {
}
