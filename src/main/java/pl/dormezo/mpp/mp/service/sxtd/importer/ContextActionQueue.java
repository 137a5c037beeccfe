/*
 * Holds the result of comparing the current context model with an imported bundle for one profile.
 * It lists entities to create, entities to delete and per-entity attribute diffs to update,
 * alongside both root entities and the bundle definition. ContextActionQueuePreparer fills the
 * lists through the package-private add methods. Other code then reads counts, hasActions,
 * getToUpdate or the lists themselves.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;
import io.oblevik.runtime.engine.util.Printer;
import io.oblevik.runtime.engine.util.Separator;

import java.util.ArrayList;
import java.util.List;

public class ContextActionQueue {

    private final String profile;
    private final BundleDef def;
    private final GmoSandboxEntity currRoot;
    private final GmoSandboxEntity nextRoot;

    private final List<GmoSandboxEntity> typesToCreate = new ArrayList<>();
    private final List<GmoSandboxEntity> typesToDelete = new ArrayList<>();
    private final List<ContextTypeDiff> typesToUpdate = new ArrayList<>();

    /**
     * Package-private, so queues are built inside the importer package. Either root may be null
     * when that side has no root entity.
     */
    ContextActionQueue(String profile, BundleDef def, GmoSandboxEntity currRoot, GmoSandboxEntity nextRoot) {
        this.def = def;
        this.profile = profile;
        this.currRoot = currRoot;
        this.nextRoot = nextRoot;
    }

    /**
     * No duplicate check; the preparer looks each entity up once per pass.
     */
    void addToCreate(GmoSandboxEntity type) {
        typesToCreate.add(type);
    }

    void addToDelete(GmoSandboxEntity type) {
        typesToDelete.add(type);
    }

    void addToUpdate(ContextTypeDiff type) {
        typesToUpdate.add(type);
    }

    /**
     * Linear search by exact type name that returns the first match. Diffs are only queued when
     * they report a change, so null means the type is unchanged or does not exist on both sides.
     */
    public ContextTypeDiff getToUpdate(String type) {
        for (ContextTypeDiff e : typesToUpdate) {
            if (e.getTypeName().equals(type)) {
                return e;
            }
        }
        return null;
    }

    /**
     * True as soon as any list is non-empty; a queue holding only one deletion still counts as
     * having actions.
     */
    public boolean hasActions() {
        return hasToInsert() || hasToUpdate() || hasToDelete();
    }

    private boolean hasToInsert() {
        return countToInsert() > 0;
    }

    private boolean hasToUpdate() {
        return countToUpdate() > 0;
    }

    private boolean hasToDelete() {
        return countToDelete() > 0;
    }

    public int countToInsert() {
        return typesToCreate.size();
    }

    public int countToUpdate() {
        return typesToUpdate.size();
    }

    public int countToDelete() {
        return typesToDelete.size();
    }

    @Override
    public String toString() {
        // Prints every queued entity and diff, so the string grows with the size of the model.
        return ContextActionQueue.class.getSimpleName() + "[" + Separator.DEFAULT.getValue()
                + "currRoot = " + getCurrRoot() + Separator.DEFAULT.getValue()
                + "nextRoot = " + getNextRoot() + Separator.DEFAULT.getValue()
                + Printer.print(getTypesToCreate(), "types to create")
                + Printer.print(getTypesToDelete(), "types to delete")
                + Printer.print(getTypesToUpdate(), "types to update")
                + "]";
    }

    public String getProfile() {
        return this.profile;
    }

    public BundleDef getDef() {
        return this.def;
    }

    public GmoSandboxEntity getCurrRoot() {
        return this.currRoot;
    }

    public GmoSandboxEntity getNextRoot() {
        return this.nextRoot;
    }

    /**
     * The returned lists are the live ones the preparer filled, not copies.
     */
    public List<GmoSandboxEntity> getTypesToCreate() {
        return this.typesToCreate;
    }

    public List<GmoSandboxEntity> getTypesToDelete() {
        return this.typesToDelete;
    }

    public List<ContextTypeDiff> getTypesToUpdate() {
        return this.typesToUpdate;
    }
}
