/*
 * Tallies the outcome of a domain import as plain int counters grouped by what was compared:
 * types, type collections, type attributes, elements, element attributes, extra attributes and
 * references. Import code calls the increment and add methods while it compares incoming
 * definitions with stored ones, recording each item as created, modified, deleted or unchanged,
 * and can also bump a per-group total. Once counting ends, resolveStatus sums the change counts of
 * six groups into OK or SKIP, and toString renders most counters as a multi-line report. A
 * saveMode flag, true by default, is kept next to the counters, but no method here reads it.
 */
package pl.dormezo.mpp.imports.domain.xml;

import pl.dormezo.mpp.imports.AbstractImportStatus;
import pl.dormezo.mpp.imports.GeneralImportStatus;

/**
 * Every counter starts at zero and changes only through the methods below or the full constructor;
 * no method resets them, so reusing an instance carries earlier counts forward.
 */
public class DomainImportStatus extends AbstractImportStatus {

    //domain - types
    private int howManyTypes;
    /**
     * The group total in howManyTypes is bumped by its own method and is not derived from the
     * outcome counters, so the two can disagree if a caller bumps only one of them; each of the
     * seven groups works the same way.
     */
    private int howManyTypesCreated;
    private int howManyTypesDeleted;
    private int howManyTypesModified;
    private int howManyTypesTheSame;
    //domain - collections
    private int howManyTypesCollection;
    private int howManyTypesCollectionCreated;
    /**
     * Type-collection deletions can arrive one at a time or in bulk through
     * addDeletedTypeCollection, and both paths feed this same counter.
     */
    private int howManyTypesCollectionDeleted;
    private int howManyTypesCollectionModified;
    private int howManyTypesCollectionTheSame;
    //domain - attributes
    private int howManyTypesAttribute;
    /**
     * The created and modified counts of type attributes are written only by
     * incrementTypeAttributeChanged, which picks one of the two from its isNew flag.
     */
    private int howManyTypesAttributeCreated;
    private int howManyTypesAttributeModified;
    private int howManyTypesAttributeDeleted;
    private int howManyTypesAttributeTheSame;

    //elements
    private int howManyElements;
    /**
     * Each element-level group keeps a total plus created, modified, deleted and unchanged counts,
     * so element attributes, extra attributes and references each follow the same five-counter
     * pattern.
     */
    private int howManyElementsCreated;
    private int howManyElementsModified;
    private int howManyElementsTheSame;
    private int howManyElementsDeleted;
    private int howManyElementsAttribute;
    private int howManyElementsAttributeCreated;
    private int howManyElementsAttributeModified;
    private int howManyElementsAttributeDeleted;
    private int howManyElementsAttributeTheSame;
    private int howManyElementsExtraAttr;
    private int howManyElementsExtraAttrCreated;
    private int howManyElementsExtraAttrModified;
    private int howManyElementsExtraAttrDeleted;
    private int howManyElementsExtraAttrTheSame;
    /**
     * Reference counters feed countModifiedReferences, which, unlike the other sums, also uses the
     * group total and unchanged count.
     */
    private int howManyElementsReference;
    private int howManyElementsReferenceCreated;
    private int howManyElementsReferenceModified;
    private int howManyElementsReferenceDeleted;
    private int howManyElementsReferenceTheSame;

    /**
     * Increments use plain ++ on an int, so a count past Integer.MAX_VALUE wraps to a negative
     * value without any error.
     */
    public void incrementType() {
        howManyTypes++;
    }

    public void incrementTypeCreated() {
        howManyTypesCreated++;
    }

    public void incrementTypeDeleted() {
        howManyTypesDeleted++;
    }

    public void incrementTypeModified() {
        howManyTypesModified++;
    }

    public void incrementTypeTheSame() {
        howManyTypesTheSame++;
    }

    public void incrementTypeCollection() {
        howManyTypesCollection++;
    }

    public void incrementTypesCollectionCreated() {
        howManyTypesCollectionCreated++;
    }

    public void incrementTypesCollectionDeleted() {
        howManyTypesCollectionDeleted++;
    }

    /**
     * Bulk form of incrementTypesCollectionDeleted; count is added as given, so zero leaves the
     * counter unchanged and a negative count lowers it.
     */
    public void addDeletedTypeCollection(int count) {
        howManyTypesCollectionDeleted += count;
    }

    public void incrementTypesCollectionModified() {
        howManyTypesCollectionModified++;
    }

    public void incrementTypeCollectionTheSame() {
        howManyTypesCollectionTheSame++;
    }

    public void incrementTypeAttribute() {
        howManyTypesAttribute++;
    }

    /**
     * Routes one changed type attribute to created when isNew is true and to modified otherwise,
     * so a single call never touches both counters; the type-attribute total is left to
     * incrementTypeAttribute.
     */
    public void incrementTypeAttributeChanged(boolean isNew) {
        if (isNew) {
            howManyTypesAttributeCreated++;
        } else {
            howManyTypesAttributeModified++;
        }
    }

    public void incrementTypeAttributeDeleted() {
        howManyTypesAttributeDeleted++;
    }

    public void addDeletedTypesAttributes(int count) {
        howManyTypesAttributeDeleted += count;
    }

    public void incrementTypeAttributeTheSame() {
        howManyTypesAttributeTheSame++;
    }

    public void incrementElement() {
        howManyElements++;
    }

    /**
     * Same split as incrementTypeAttributeChanged, but for elements: true adds to created, false
     * to modified.
     */
    public void incrementElementsChanged(boolean isNew){
        if (isNew) {
            howManyElementsCreated++;
        } else {
            howManyElementsModified++;
        }
    }

    public void incrementElementTheSame() {
        howManyElementsTheSame++;
    }

    public void incrementElementDeleted() {
        howManyElementsDeleted++;
    }

    /**
     * Overload that adds howMany deleted elements at once; two single calls followed by
     * incrementElementDeleted(3) leave the counter at 5.
     */
    public void incrementElementDeleted(int howMany) {
        howManyElementsDeleted += howMany;
    }

    public void incrementElementAttribute() {
        howManyElementsAttribute++;
    }

    /**
     * Adds count deleted element attributes in one step, next to the one-at-a-time
     * incrementElementsAttributeDeleted; both land in the same counter.
     */
    public void addDeletedElementsAttributes(int count) {
        howManyElementsAttributeDeleted += count;
    }

    public void incrementElementsAttributeDeleted() {
        howManyElementsAttributeDeleted++;
    }

    public void incrementElementAttributeTheSame() {
        howManyElementsAttributeTheSame++;
    }

    public void incrementElementsAttributeCreated() {
        howManyElementsAttributeCreated++;
    }

    public void incrementElementsAttributeModified() {
        howManyElementsAttributeModified++;
    }

    public void incrementElementExtraAttr() {
        howManyElementsExtraAttr++;
    }

    public void incrementElementsExtraAttrModified() {
        howManyElementsExtraAttrModified++;
    }

    public void incrementElementsExtraAttrCreated() {
        howManyElementsExtraAttrCreated++;
    }

    public void addDeletedElementsExtraAttr(int count) {
        howManyElementsExtraAttrDeleted += count;
    }

    public void incrementElementExtraAttrTheSame() {
        howManyElementsExtraAttrTheSame++;
    }

    /**
     * Bulk form for modified extra attributes; it can only raise the modified count, never
     * created.
     */
    public void addElementExtraAttrModified(int count) {
        howManyElementsExtraAttrModified += count;
    }

    /**
     * The reference total matters beyond reporting: countModifiedReferences subtracts the
     * unchanged count from it, so raising it can change what resolveStatus returns, which no other
     * group total does.
     */
    public void incrementElementsReference() {
        howManyElementsReference++;
    }

    public void incrementElementsReferenceCreated(){
        howManyElementsReferenceCreated++;
    }

    public void incrementElementsReferenceModified(){
        howManyElementsReferenceModified++;
    }

    public void addDeletedElementsReference(int count) {
        howManyElementsReferenceDeleted += count;
    }

    public void incrementElementReferenceTheSame() {
        howManyElementsReferenceTheSame++;
    }

    /**
     * Returns the reference deletion count only when deletedUnused is true and 0 otherwise, so a
     * caller can ignore deletions without touching the counter; with 4 deletions recorded, false
     * gives 0 and true gives 4. countModifiedReferences always passes true.
     */
    public int getHowManyElementsReferenceDeleted(boolean deletedUnused) {
        if (!deletedUnused){
            return 0;
        }
        return howManyElementsReferenceDeleted;
    }

    /**
     * Each of these sums adds the created, modified and deleted counters of one group and ignores
     * its total and unchanged counts; with 2 types created, 1 modified and 0 deleted this returns
     * 3.
     */
    public int countModifiedTypes() {
        return getHowManyTypesCreated() + getHowManyTypesModified() + getHowManyTypesDeleted();
    }

    public int countModifiedTypesCollection() {
        return getHowManyTypesCollectionCreated() + getHowManyTypesCollectionModified() + getHowManyTypesCollectionDeleted();
    }

    public int countModifiedTypesAttribute() {
        return getHowManyTypesAttributeCreated() + getHowManyTypesAttributeModified() + getHowManyTypesAttributeDeleted();
    }

    /**
     * Adds the reference total minus the unchanged count to the created, modified and deleted
     * counts; with 5 references seen, 2 unchanged, 1 created, 1 modified and 0 deleted the result
     * is 1 + 3 + 1 + 0 = 5. The subtraction goes negative when the unchanged count exceeds the
     * total.
     */
    public int countModifiedReferences() {
        return getHowManyElementsReferenceCreated() + (getHowManyElementsReference() - getHowManyElementsReferenceTheSame())
                + getHowManyElementsReferenceModified() + getHowManyElementsReferenceDeleted(true);
    }

    public int countModifiedExtraAttributes() {
        return getHowManyElementsExtraAttrCreated() + getHowManyElementsExtraAttrModified() + getHowManyElementsExtraAttrDeleted();
    }

    public int countModifiedAttributes() {
        return getHowManyElementsAttributeCreated() + getHowManyElementsAttributeModified() + getHowManyElementsAttributeDeleted();
    }

    /**
     * Returns OK when the six sums together are above zero and SKIP when they total zero or less.
     * The element group's own created, modified and deleted counters are not in the sum, so an
     * import that only records 3 created elements and nothing else resolves to SKIP.
     */
    public GeneralImportStatus resolveStatus() {
        int modifiedCount = countModifiedTypes() + countModifiedTypesCollection() + countModifiedTypesAttribute()
                + countModifiedAttributes() + countModifiedExtraAttributes() + countModifiedReferences();

        return modifiedCount > 0 ? GeneralImportStatus.OK : GeneralImportStatus.SKIP;
    }

    @Override
    public String toString() {

        // Output opens with two line breaks, then prints one bracketed group per line in a fixed
        // order: types, type collections, type attributes, elements, element attributes, extra
        // attributes. The type and type-collection lines leave out their deleted counts and no
        // reference counter is printed; those values are read through the getters.
        StringBuilder msg = new StringBuilder("\n\n");
        msg.append("[types=").append(howManyTypes)
                .append(", created=").append(howManyTypesCreated)
                .append(", modified=").append(howManyTypesModified)
                .append(", theSame=").append(howManyTypesTheSame)
                .append("]");
        msg.append('\n');
        msg.append("[typesCollection=").append(howManyTypesCollection)
                .append(", typesCollectionCreated=").append(howManyTypesCollectionCreated)
                .append(", typesCollectionModified=").append(howManyTypesCollectionModified)
                .append(", typesCollectionTheSame=").append(howManyTypesCollectionTheSame)
                .append("]");
        msg.append('\n');
        msg.append("[typesAttribute=").append(howManyTypesAttribute)
                .append(", typesAttributeCreated=").append(howManyTypesAttributeCreated)
                .append(", typesAttributeModified=").append(howManyTypesAttributeModified)
                .append(", typesAttributeDeleted=").append(howManyTypesAttributeDeleted)
                .append(", typesAttributeTheSame=").append(howManyTypesAttributeTheSame)
                .append("]");
        msg.append('\n');
        msg.append("[elements=").append(howManyElements)
                .append(", elementsCreated=").append(howManyElementsCreated)
                .append(", elementsModified=").append(howManyElementsModified)
                .append(", elementsTheSame=").append(howManyElementsTheSame)
                .append(", elementsDeleted=").append(howManyElementsDeleted)
                .append("]");
        msg.append('\n');
        msg.append("[elementsAttribute=").append(howManyElementsAttribute)
                .append(", elementsAttributeCreated=").append(howManyElementsAttributeCreated)
                .append(", elementsAttributeModified=").append(howManyElementsAttributeModified)
                .append(", elementsAttributeDeleted=").append(howManyElementsAttributeDeleted)
                .append(", elementsAttributeTheSame=").append(howManyElementsAttributeTheSame)
                .append("]");
        msg.append('\n');
        msg.append("[elementsExtraAttr=").append(howManyElementsExtraAttr)
                .append(", elementsExtraAttrCreated=").append(howManyElementsExtraAttrCreated)
                .append(", elementsExtraAttrModified=").append(howManyElementsExtraAttrModified)
                .append(", elementsExtraAttrDeleted=").append(howManyElementsExtraAttrDeleted)
                .append(", elementsExtraAttrTheSame=").append(howManyElementsExtraAttrTheSame)
                .append("]");
        return msg.toString();
    }


    /** False for a dry run: the import is counted but not saved. */
    private boolean saveMode = true;

    /**
     * Only the flag is stored; no counting method here checks it, so the counters grow the same
     * way whether saving is on or off.
     */
    public boolean isSaveMode() {
        return saveMode;
    }

    public void setSaveMode(boolean saveMode) {
        this.saveMode = saveMode;
    }

    /**
     * Element-attribute created and modified counts have several write paths: this isNew switch,
     * the dedicated incrementElementsAttributeCreated and incrementElementsAttributeModified, and
     * addElementAttributesModified for bulk modified counts.
     */
    public void incrementElementsAttributeChanged(boolean isNew) {
        if (isNew) {
            howManyElementsAttributeCreated++;
        } else {
            howManyElementsAttributeModified++;
        }
    }

    public void addElementAttributesModified(int count) {
        howManyElementsAttributeModified += count;
    }

    /**
     * Same isNew split for extra attributes; incrementElementsExtraAttrCreated and
     * incrementElementsExtraAttrModified reach the same two counters directly.
     */
    public void incrementElementsExtraAttrChanged(boolean isNew) {
        if (isNew) {
            howManyElementsExtraAttrCreated++;
        } else {
            howManyElementsExtraAttrModified++;
        }
    }

    /**
     * Same isNew split for references; the counters it raises go straight into
     * countModifiedReferences and so into resolveStatus.
     */
    public void incrementElementsReferenceChanged(boolean isNew) {
        if (isNew) {
            howManyElementsReferenceCreated++;
        } else {
            howManyElementsReferenceModified++;
        }
    }

    /**
     * Adds count to the reference modified counter in one step; with 2 already recorded, a count
     * of 3 leaves it at 5.
     */
    public void addElementRefenceModified(int count) {
        howManyElementsReferenceModified += count;
    }

    public int getHowManyTypes() {
        return howManyTypes;
    }

    public int getHowManyTypesCreated() {
        return howManyTypesCreated;
    }

    public int getHowManyTypesDeleted() {
        return howManyTypesDeleted;
    }

    public int getHowManyTypesModified() {
        return howManyTypesModified;
    }

    public int getHowManyTypesTheSame() {
        return howManyTypesTheSame;
    }

    public int getHowManyTypesCollection() {
        return howManyTypesCollection;
    }

    public int getHowManyTypesCollectionCreated() {
        return howManyTypesCollectionCreated;
    }

    public int getHowManyTypesCollectionDeleted() {
        return howManyTypesCollectionDeleted;
    }

    public int getHowManyTypesCollectionModified() {
        return howManyTypesCollectionModified;
    }

    public int getHowManyTypesCollectionTheSame() {
        return howManyTypesCollectionTheSame;
    }

    public int getHowManyTypesAttribute() {
        return howManyTypesAttribute;
    }

    public int getHowManyTypesAttributeCreated() {
        return howManyTypesAttributeCreated;
    }

    public int getHowManyTypesAttributeModified() {
        return howManyTypesAttributeModified;
    }

    public int getHowManyTypesAttributeDeleted() {
        return howManyTypesAttributeDeleted;
    }

    public int getHowManyTypesAttributeTheSame() {
        return howManyTypesAttributeTheSame;
    }

    public int getHowManyElements() {
        return howManyElements;
    }

    public int getHowManyElementsCreated() {
        return howManyElementsCreated;
    }

    public int getHowManyElementsModified() {
        return howManyElementsModified;
    }

    public int getHowManyElementsTheSame() {
        return howManyElementsTheSame;
    }

    public int getHowManyElementsDeleted() {
        return howManyElementsDeleted;
    }

    public int getHowManyElementsAttribute() {
        return howManyElementsAttribute;
    }

    public int getHowManyElementsAttributeCreated() {
        return howManyElementsAttributeCreated;
    }

    public int getHowManyElementsAttributeModified() {
        return howManyElementsAttributeModified;
    }

    public int getHowManyElementsAttributeDeleted() {
        return howManyElementsAttributeDeleted;
    }

    public int getHowManyElementsAttributeTheSame() {
        return howManyElementsAttributeTheSame;
    }

    public int getHowManyElementsExtraAttr() {
        return howManyElementsExtraAttr;
    }

    public int getHowManyElementsExtraAttrCreated() {
        return howManyElementsExtraAttrCreated;
    }

    public int getHowManyElementsExtraAttrModified() {
        return howManyElementsExtraAttrModified;
    }

    public int getHowManyElementsExtraAttrDeleted() {
        return howManyElementsExtraAttrDeleted;
    }

    public int getHowManyElementsExtraAttrTheSame() {
        return howManyElementsExtraAttrTheSame;
    }

    public int getHowManyElementsReference() {
        return howManyElementsReference;
    }

    public int getHowManyElementsReferenceCreated() {
        return howManyElementsReferenceCreated;
    }

    public int getHowManyElementsReferenceModified() {
        return howManyElementsReferenceModified;
    }

    /**
     * Unlike the boolean overload above, this getter never substitutes 0 and always returns the
     * stored deletion count.
     */
    public int getHowManyElementsReferenceDeleted() {
        return howManyElementsReferenceDeleted;
    }

    public int getHowManyElementsReferenceTheSame() {
        return howManyElementsReferenceTheSame;
    }

    /**
     * Leaves every counter at zero and saveMode at true, the starting point for incremental
     * counting.
     */
    public DomainImportStatus() {
    }

    /**
     * Sets all 35 counters by position in field declaration order. Because every parameter is an
     * int, a swapped argument still compiles, and the order within a group varies: types take
     * created, deleted, modified, while elements take created, modified, theSame, deleted.
     * saveMode is not a parameter and stays true.
     */
    public DomainImportStatus(int howManyTypes, int howManyTypesCreated, int howManyTypesDeleted, int howManyTypesModified,
                        int howManyTypesTheSame, int howManyTypesCollection, int howManyTypesCollectionCreated,
                        int howManyTypesCollectionDeleted, int howManyTypesCollectionModified, int howManyTypesCollectionTheSame,
                        int howManyTypesAttribute, int howManyTypesAttributeCreated, int howManyTypesAttributeModified,
                        int howManyTypesAttributeDeleted, int howManyTypesAttributeTheSame, int howManyElements,
                        int howManyElementsCreated, int howManyElementsModified, int howManyElementsTheSame,
                        int howManyElementsDeleted, int howManyElementsAttribute, int howManyElementsAttributeCreated,
                        int howManyElementsAttributeModified, int howManyElementsAttributeDeleted,
                        int howManyElementsAttributeTheSame, int howManyElementsExtraAttr,
                        int howManyElementsExtraAttrCreated, int howManyElementsExtraAttrModified,
                        int howManyElementsExtraAttrDeleted, int howManyElementsExtraAttrTheSame,
                        int howManyElementsReference, int howManyElementsReferenceCreated,
                        int howManyElementsReferenceModified, int howManyElementsReferenceDeleted,
                        int howManyElementsReferenceTheSame) {
        this.howManyTypes = howManyTypes;
        this.howManyTypesCreated = howManyTypesCreated;
        this.howManyTypesDeleted = howManyTypesDeleted;
        this.howManyTypesModified = howManyTypesModified;
        this.howManyTypesTheSame = howManyTypesTheSame;
        this.howManyTypesCollection = howManyTypesCollection;
        this.howManyTypesCollectionCreated = howManyTypesCollectionCreated;
        this.howManyTypesCollectionDeleted = howManyTypesCollectionDeleted;
        this.howManyTypesCollectionModified = howManyTypesCollectionModified;
        this.howManyTypesCollectionTheSame = howManyTypesCollectionTheSame;
        this.howManyTypesAttribute = howManyTypesAttribute;
        this.howManyTypesAttributeCreated = howManyTypesAttributeCreated;
        this.howManyTypesAttributeModified = howManyTypesAttributeModified;
        this.howManyTypesAttributeDeleted = howManyTypesAttributeDeleted;
        this.howManyTypesAttributeTheSame = howManyTypesAttributeTheSame;
        this.howManyElements = howManyElements;
        this.howManyElementsCreated = howManyElementsCreated;
        this.howManyElementsModified = howManyElementsModified;
        this.howManyElementsTheSame = howManyElementsTheSame;
        this.howManyElementsDeleted = howManyElementsDeleted;
        this.howManyElementsAttribute = howManyElementsAttribute;
        this.howManyElementsAttributeCreated = howManyElementsAttributeCreated;
        this.howManyElementsAttributeModified = howManyElementsAttributeModified;
        this.howManyElementsAttributeDeleted = howManyElementsAttributeDeleted;
        this.howManyElementsAttributeTheSame = howManyElementsAttributeTheSame;
        this.howManyElementsExtraAttr = howManyElementsExtraAttr;
        this.howManyElementsExtraAttrCreated = howManyElementsExtraAttrCreated;
        this.howManyElementsExtraAttrModified = howManyElementsExtraAttrModified;
        this.howManyElementsExtraAttrDeleted = howManyElementsExtraAttrDeleted;
        this.howManyElementsExtraAttrTheSame = howManyElementsExtraAttrTheSame;
        this.howManyElementsReference = howManyElementsReference;
        this.howManyElementsReferenceCreated = howManyElementsReferenceCreated;
        this.howManyElementsReferenceModified = howManyElementsReferenceModified;
        this.howManyElementsReferenceDeleted = howManyElementsReferenceDeleted;
        this.howManyElementsReferenceTheSame = howManyElementsReferenceTheSame;
    }
}
