/*
 * Builds a ContextActionQueue by converting the bundle definition into a new sandbox and matching
 * its entities against the current sandbox. Ordinary entities are matched by name, while a root
 * entity matches whichever root the other side has. Three passes fill the queue: imported entities
 * with no counterpart become creates, and pairs whose ContextTypeDiff reports a change become
 * updates. Current entities missing from the import become deletes.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandbox;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;
import io.oblevik.persistence.sandbox.SandboxConverter;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContextActionQueuePreparer {

    private static final Logger log = LoggerFactory.getLogger(ContextActionQueuePreparer.class);

    private SandboxConverter sandboxConverter = new SandboxConverter();

    public ContextActionQueue prepare(GmoSandbox current, BundleDef def, String profile) {
        log.debug("enter prepare, profile={}", profile);

        List<GmoSandboxEntity> currEntities = current.getEntities();

        // The imported model is rebuilt from the definition on every call; its entities form the
        // "next" side of each comparison.
        GmoSandbox nextSx = sandboxConverter.createSandbox(def);
        List<GmoSandboxEntity> nextEntities = nextSx.getEntities();

        printEntities(currEntities, "current context entities");
        printEntities(nextEntities, "entities to be imported");

        GmoSandboxEntity currRoot = findRoot(currEntities);
        GmoSandboxEntity nextRoot = findRoot(nextEntities);

        ContextActionQueue queue = new ContextActionQueue(profile, def, currRoot, nextRoot);

        // First pass. For example, an imported root is queued for creation when the current side
        // has no root at all.
        for (GmoSandboxEntity next : nextEntities) {
            String name = next.getName();
            GmoSandboxEntity curr = findEntity(currEntities, name, next.isRoot());

            if (curr == null) {
                queue.addToCreate(next);
            }
        }

        // Second pass, repeating the same lookup. Only pairs found on both sides are diffed, and a
        // pair is queued only when compare returns true.
        for (GmoSandboxEntity next : nextEntities) {
            String name = next.getName();
            GmoSandboxEntity curr = findEntity(currEntities, name, next.isRoot());

            if (curr != null) {
                ContextTypeDiff diff = new ContextTypeDiff(curr, next);

                if (diff.compare()) {
                    queue.addToUpdate(diff);
                }
            }
        }

        // Third pass in the opposite direction. A current root is never deleted while the import
        // has any root, whatever its name.
        for (GmoSandboxEntity curr : currEntities) {
            String name = curr.getName();
            GmoSandboxEntity next = findEntity(nextEntities, name, curr.isRoot());

            if (next == null) {
                queue.addToDelete(curr);
            }
        }

        log.debug("action queue: {}", queue);

        return queue;
    }

    private void printEntities(List<GmoSandboxEntity> entities, String title) {
        // The guard avoids building the printed entity list when trace logging is off.
        if (log.isTraceEnabled()) {
            log.trace(title + Separator.DEFAULT.getValue() + Printer.print(entities, title, 0, obj -> ((GmoSandboxEntity) obj).toStringInline()));
        }
    }

    /**
     * With root set, the name is ignored. Otherwise the first exact, case-sensitive name match
     * wins, and the root entity never matches by name. Returns null when nothing matches.
     */
    private GmoSandboxEntity findEntity(List<GmoSandboxEntity> entities, String name, boolean root) {
        if (root) {
            return findRoot(entities);
        }

        // With duplicate names, every lookup returns the first one. A second current entity with
        // the same name is then never compared and never deleted.
        for (GmoSandboxEntity e : entities) {
            if (!e.isRoot() && e.getName().equals(name)) {
                return e;
            }
        }

        return null;
    }

    /**
     * Returns the first entity flagged as root, or null when there is none; the queue then stores
     * that null as its root.
     */
    private GmoSandboxEntity findRoot(List<GmoSandboxEntity> currEntities) {
        for (GmoSandboxEntity e : currEntities) {
            if (e.isRoot()) {
                return e;
            }
        }

        return null;
    }

}
