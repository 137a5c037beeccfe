/*
 * Applies each collected binding to the given JPA Query by name, in insertion order, logging every
 * name and value at trace level.
 */
package pl.dormezo.mpp.mp.dao.util.binder;

import javax.persistence.Query;

import java.util.Map;

public class JpaBinder extends Binder {

    @Override
    public void bind(Query q) {
        for (Map.Entry<String, Object> e : binding.entrySet()) {
            q.setParameter(e.getKey(), e.getValue());
            log.trace("binding: {} = {}", e.getKey(), e.getValue());
        }
    }
}
