/*
 * Holds a node known by an int id, plus a name-keyed map of CtxAttribute values. Equality and
 * hashing use only the id, so two nodes with different attributes still count as the same node.
 */
package pl.dormezo.mpp.mp.service.sonar.context;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class CtxNode {

    private final int id;

    private Map<String,CtxAttribute> attributes;

    public CtxNode(int id) {
        this.id = id;
        // Starts with the shared immutable empty map, so lookups return null and no attributes are
        // listed until setAttributes replaces it.
        this.attributes = Collections.EMPTY_MAP;
    }

    public Collection<CtxAttribute> getAttributes() {
        return this.attributes.values();
    }

    public CtxAttribute getAttribute(String attrName) {
        return attributes.get(attrName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CtxNode ctxNode = (CtxNode) o;
        return id == ctxNode.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public void setAttributes(Map<String, CtxAttribute> attributes) {
        this.attributes = attributes;
    }
}
