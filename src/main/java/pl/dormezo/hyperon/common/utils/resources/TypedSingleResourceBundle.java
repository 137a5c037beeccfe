package pl.dormezo.hyperon.common.utils.resources;

import java.util.Collections;

/**
 * Typed bundle that is not loaded from files and holds no values.
 */
public class TypedSingleResourceBundle<T> extends TypedResourceBundle<T> {

    public TypedSingleResourceBundle() {
        super(Collections.emptyMap());
    }
}
