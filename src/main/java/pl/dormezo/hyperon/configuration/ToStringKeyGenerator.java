/*
 * Builds a cache key from the first argument's toString alone, so calls that differ only in later
 * arguments share one cache entry.
 */
package pl.dormezo.hyperon.configuration;

import java.lang.reflect.Method;

import org.springframework.cache.interceptor.KeyGenerator;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

public class ToStringKeyGenerator implements KeyGenerator {

    public Object generate(Object target, Method method, Object... params) {
        // For example, find(42, x) gives the key "42". A null first argument throws
        // NullPointerException.
        if (params.length >= 1) {
            return params[0].toString();
        } else {
            throw new OblevikIllegalStateException("This key generator requires at least one parameter, but there was zero of them.");
        }
    }
}
