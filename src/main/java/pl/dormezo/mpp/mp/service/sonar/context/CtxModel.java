/*
 * Turns a GmoSandbox into a graph of CtxNode entities linked by CtxAttribute edges. It answers
 * which attribute types a context path can end on. The constructor makes two passes: first a node
 * per entity plus the root set, then the attributes, which need every entity's node already
 * present to resolve references by type name. Lookups walk the path token by token over every
 * matching attribute, so the result can hold several types when a name matches more than one
 * attribute.
 */
package pl.dormezo.mpp.mp.service.sonar.context;

import com.google.common.collect.HashMultimap;

import io.oblevik.persistence.context.AppCtxHelper;
import io.oblevik.persistence.sandbox.GmoSandbox;
import io.oblevik.persistence.sandbox.GmoSandboxAttribute;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;
import io.oblevik.runtime.engine.annotated.annotations.CtxPathParam;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CtxModel {

    /**
     * Root entities wrapped as non-collection attributes; the starting set for paths read from the
     * root.
     */
    private Set<CtxAttribute> rootSet = new HashSet<>();

    /**
     * Every attribute of every entity, indexed by its own name, so a path beginning with a bare
     * attribute name can start in any entity.
     */
    private HashMultimap<String, CtxAttribute> attrByName = HashMultimap.create();

    public CtxModel(GmoSandbox sandbox) {
        HashMap<String, CtxNode> nodesByName = new HashMap<>();
        List<GmoSandboxEntity> sandboxEntities = sandbox.getEntities();
        for (GmoSandboxEntity sandboxEntity : sandboxEntities) {
            CtxNode node = new CtxNode(sandboxEntity.getId());
            if (sandboxEntity.isRoot()) {
                rootSet.add(new CtxAttribute(node, false));
            }
            // Keyed by entity name, so when two entities share a name the later one's node
            // replaces the earlier one.
            nodesByName.put(sandboxEntity.getName(), node);
        }
        for (GmoSandboxEntity sandboxEntity : sandboxEntities) {
            HashMap<String, CtxAttribute> nodeAttributes = new HashMap<>();
            for (GmoSandboxAttribute sandboxAttribute : sandboxEntity.getAttributes()) {
                CtxNode attributeNode;
                if (sandboxAttribute.isSimpleType()) {
                    attributeNode = null;
                } else {
                    // A type name with no matching entity yields a null node, and the attribute is
                    // then treated as a simple value.
                    attributeNode = nodesByName.get(sandboxAttribute.getType());
                }
                CtxAttribute attribute = new CtxAttribute(attributeNode, sandboxAttribute.isCollection());
                String attrName = sandboxAttribute.getName();
                nodeAttributes.put(attrName, attribute);
                attrByName.put(attrName, attribute);
            }
            CtxNode node = nodesByName.get(sandboxEntity.getName());
            node.setAttributes(nodeAttributes);
        }
    }

    /**
     * Starts from every attribute carrying the first token's name, wherever it sits in the model,
     * then walks the rest of the path; an empty path gives an empty set.
     */
    public Set<CtxPathParam.CtxAttrType> findCtxAttrTypes(String path) {
        if (path.isEmpty()) {
            return Collections.emptySet();
        }

        String firstToken = AppCtxHelper.getFirstToken(path);
        String firstTokenName = StringUtils.substringBefore(firstToken, "[");
        // A bracket in the token marks an index: for token 'items[0]' the name is 'items', shorter
        // than the token, so the collection is reduced to one element.
        boolean shouldDeCollection = firstTokenName.length() < firstToken.length();

        Collection<CtxAttribute> startingAttrSet = attrByName.get(firstTokenName).stream()
            // [] in the path is only allowed on collection attributes
            .filter(a -> a.isCollection() || !shouldDeCollection)
            .map(a -> shouldDeCollection ? a.deCollection() : a)
            .collect(Collectors.toList());

        return findCtxAttrTypes(startingAttrSet, AppCtxHelper.skipFirstToken(path));
    }

    public Set<CtxPathParam.CtxAttrType> findCtxAttrTypesFromRoot(String pathFromRoot) {
        return findCtxAttrTypes(rootSet, pathFromRoot);
    }

    /**
     * Each step keeps only single-entity attributes, since simple values and unindexed collections
     * have no children, and swaps each one for its child attribute of the token's name. Example
     * from the root: Order has collection 'lines' of Line, and Line has simple 'price'. Tokens
     * 'lines[0]' and then 'price' turn the collection into one Line and then give {VALUE}. The
     * loop ends early once nothing survives, giving an empty set.
     */
    private Set<CtxPathParam.CtxAttrType> findCtxAttrTypes(Collection<CtxAttribute> startingAttributes, String path) {
        String currentPath = path;
        Collection<CtxAttribute> attributes = startingAttributes;

        while (!currentPath.isEmpty() && !attributes.isEmpty()) {
            String firstToken = AppCtxHelper.getFirstToken(currentPath);
            String firstTokenName = StringUtils.substringBefore(firstToken, "[");
            boolean shouldDeCollection = firstTokenName.length() < firstToken.length();

            attributes = attributes.stream()
                .filter(CtxAttribute::isSingleEntity)
                // attribute named by the token
                .map(a -> a.getNode().getAttribute(firstTokenName))
                // [] in the path is only allowed on collection attributes
                .filter(a -> a != null && (a.isCollection() || !shouldDeCollection))
                .map(a -> shouldDeCollection ? a.deCollection() : a)
                .collect(Collectors.toList());
            // The token is consumed even when no attribute matched, and the loop condition then
            // stops on the empty collection.
            currentPath = AppCtxHelper.skipFirstToken(currentPath);
        }
        // Collected into a set, so several attributes of the same kind merge into one type.
        return attributes.stream().map(CtxAttribute::getAttrType).collect(Collectors.toSet());
    }

}
