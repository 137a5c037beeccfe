/*
 * Compares one entity that exists in both the current and the imported model and records the
 * attribute-level differences. Attributes only in the import are to be created, attributes only in
 * the current entity are to be deleted, and attributes in both whose fields differ are to be
 * updated. Entity name, table name and description are checked separately as metadata. compare
 * must run before the lists, counts or isDiff mean anything, and because it appends, a second call
 * duplicates every entry.
 */
package pl.dormezo.mpp.mp.service.sxtd.importer;

import io.oblevik.persistence.sandbox.GmoSandboxAttribute;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ContextTypeDiff {

  private final String typeName;

  private final GmoSandboxEntity curr;
  private final GmoSandboxEntity next;

  private final List<GmoSandboxAttribute> attrsToDelete = new LinkedList<>();
  private final List<GmoSandboxAttribute> attrsToCreate = new LinkedList<>();
  private final List<GmoSandboxAttribute> attrsToUpdate = new LinkedList<>();

  private boolean metadataChanged;

  ContextTypeDiff(GmoSandboxEntity curr, GmoSandboxEntity next) {
    // Taken from the current entity; ContextActionQueue.getToUpdate finds diffs by this name.
    this.typeName = curr.getName();
    this.curr = curr;
    this.next = next;
  }

  public boolean compare() {

    // compare attrs

    for (GmoSandboxAttribute nextAttr : next.getAttributes()) {

      // Looks up the imported attribute's name in the current entity; no match means the attribute
      // is new.
      GmoSandboxAttribute currAttr = curr.findAttribute(nextAttr.getName());

      if (currAttr == null) {
        attrsToCreate.add(nextAttr);
      } else {

        if (!eq(currAttr, nextAttr)) {
          // Updates keep the imported version of the attribute, which is the one to apply.
          attrsToUpdate.add(nextAttr);
        }
      }
    }

    // finds attributes to delete

    for (GmoSandboxAttribute currAttr : curr.getAttributes()) {

      GmoSandboxAttribute nextAttr = next.findAttribute(currAttr.getName());

      if (nextAttr == null) {
        // Deletes keep the current version, since the import has none.
        attrsToDelete.add(currAttr);
      }
    }

    // changes in the entity
    metadataChanged = !equalMetadata(curr, next);

    return isDiff();
  }

  private boolean equalMetadata(GmoSandboxEntity e1, GmoSandboxEntity e2) {
    return
      (eq(e1.getName(), e2.getName())) &&
        (e1.getTableName().equals(e2.getTableName())) &&
        (eq(e1.getDesc(), e2.getDesc()));
  }

  private boolean eq(GmoSandboxAttribute a1, GmoSandboxAttribute a2) {
    // Every listed field must match. The boolean flags are compared directly and the string fields
    // through the normalizing overload.
    return
      eq(a1.getName(), a2.getName())
        &&
        eq(a1.getType(), a2.getType())
        &&
        eq(a1.getDescription(), a2.getDescription())
        &&
        eq(a1.getColumnName(), a2.getColumnName())
        &&
        eq(a1.getGmoBinding(), a2.getGmoBinding())
        &&
        a1.isCollection() == a2.isCollection()
        &&
        a1.isColumnMapping() == a2.isColumnMapping();
  }

  private boolean eq(String s1, String s2) {

    // After normalization, "  Name " equals "Name", and null, "" and "   " all count as equal.
    return Objects.equals(normalize(s1), normalize(s2));
  }

  private String normalize(String s) {
    return StringUtils.isBlank(s) ? null : s.trim();
  }

  public GmoSandboxAttribute getAttrToDelete(String name) {
    return findByName(attrsToDelete, name);
  }

  public GmoSandboxAttribute getAttrToCreate(String name) {
    return findByName(attrsToCreate, name);
  }

  public GmoSandboxAttribute getAttrToUpdate(String name) {
    return findByName(attrsToUpdate, name);
  }

  /**
   * Exact, case-sensitive match that returns the first hit or null.
   */
  private GmoSandboxAttribute findByName(List<GmoSandboxAttribute> list, String name) {
    for (GmoSandboxAttribute attr : list) {
      if (attr.getName().equals(name)) {
        return attr;
      }
    }

    return null;
  }

  public boolean isDiff() {
    // A metadata change alone counts as a difference, even when all three attribute lists are
    // empty.
    return metadataChanged || hasToInsert() || hasToUpdate() || hasToDelete();
  }

  public boolean hasToInsert() {
    return countToInsert() > 0;
  }

  public boolean hasToUpdate() {
    return countToUpdate() > 0;
  }

  public boolean hasToDelete() {
    return countToDelete() > 0;
  }

  public int countToInsert() {
    return attrsToCreate.size();
  }

  public int countToUpdate() {
    return attrsToUpdate.size();
  }

  public int countToDelete() {
    return attrsToDelete.size();
  }

  @Override
  public String toString() {
    // metadataChanged is not printed, so a diff caused only by metadata shows three empty lists.
    return ContextTypeDiff.class.getSimpleName() + "["
      + "type=" + getTypeName()
      + ", attrsToDelete=" + getAttrsToDelete()
      + ", attrsToCreate=" + getAttrsToCreate()
      + ", attrsToUpdate=" + getAttrsToUpdate()
      + "]";
  }

  public String getTypeName() {
    return this.typeName;
  }

  public GmoSandboxEntity getCurr() {
    return this.curr;
  }

  public GmoSandboxEntity getNext() {
    return this.next;
  }

  public List<GmoSandboxAttribute> getAttrsToDelete() {
    return this.attrsToDelete;
  }

  public List<GmoSandboxAttribute> getAttrsToCreate() {
    return this.attrsToCreate;
  }

  public List<GmoSandboxAttribute> getAttrsToUpdate() {
    return this.attrsToUpdate;
  }

  public boolean isMetadataChanged() {
    return this.metadataChanged;
  }
}
