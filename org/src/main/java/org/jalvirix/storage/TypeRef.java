package org.jalvirix.storage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Create it as an anonymous subclass, e.g. new TypeRef&lt;List&lt;X&gt;&gt;(null) {}, so that the
 * full generic type argument can be read at runtime.
 */
public abstract class TypeRef<T> {
    private final Type type;

    public TypeRef(final Class<T> clazz) {
        final Type superType = this.getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            this.type = ((ParameterizedType) superType).getActualTypeArguments()[0];
        } else {
            this.type = clazz;
        }
    }

    public Type getType() {
        return this.type;
    }
}
