/*
 * Describes one attribute in a context model. A null node marks a simple value; otherwise it
 * refers to the entity node it holds, either singly or as a collection. Lombok equality covers
 * both fields, so equal attributes collapse in hash sets.
 */
package pl.dormezo.mpp.mp.service.sonar.context;

import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class CtxAttribute {
    private final CtxNode node;
    private final boolean collection;

    public boolean isSimpleType() {
        return node == null;
    }

    public boolean isSingleEntity() {
        return node != null && !collection;
    }

    /**
     * Used when a path indexes a collection with [], turning the attribute into a single element
     * of the same node.
     */
    public CtxAttribute deCollection() {
        return new CtxAttribute(node, false);
    }

    /**
     * Collection is checked first, so a collection of simple values reports COLLECTION, not VALUE.
     */
    public CtxPathParam.CtxAttrType getAttrType() {
        if (isCollection()) {
            return CtxPathParam.CtxAttrType.COLLECTION;
        } else if (isSimpleType()) {
            return CtxPathParam.CtxAttrType.VALUE;
        } else {
            return CtxPathParam.CtxAttrType.NODE;
        }
    }

    public CtxNode getNode() {
        return node;
    }

    public boolean isCollection() {
        return collection;
    }

    public CtxAttribute(CtxNode node, boolean collection) {
        this.node = node;
        this.collection = collection;
    }
}
