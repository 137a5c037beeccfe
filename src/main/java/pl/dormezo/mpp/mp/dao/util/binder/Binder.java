/*
 * Collects named query parameters in insertion order, then applies them to a JPA Query with trace
 * logging or returns their values as an array; a name set twice keeps its first position but takes
 * the later value.
 */
package pl.dormezo.mpp.mp.dao.util.binder;

import javax.persistence.Query;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Binder {

    static final Logger log = LoggerFactory.getLogger(Binder.class);
    /**
     * Parameter binding, kept in insertion order.
     */
    Map<String, Object> binding = new LinkedHashMap<>();


    public void set(String parameterName, Object value) {
        binding.put(parameterName, value);
    }

    public void setLike(String parameterName, String value) {
        set(parameterName, "%" + value + "%");
    }

    /**
     * Ustawia parametry zdefiniowane w postaci prefix@index = e (małymi literami)
     */
    public void setLowercase(String prefix, Set<String> set) {
        // Indexes start at 0 and follow the set's iteration order, so prefix "p" with two elements
        // gives p@0 and p@1.
        int i = 0;
        for (String e : set) {
            set(prefix + "@" + i++, e.toLowerCase());
        }

    }

    public void bind(Query ejbQuery) {
        for (Map.Entry<String, Object> e: binding.entrySet()) {
            ejbQuery.setParameter(e.getKey(), e.getValue());
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
        }
    }

    public Object[] args() {
        return binding.values().toArray();
    }
}
