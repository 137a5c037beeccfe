/*
 * Walks the attribute graph of a sandbox type depth-first and builds dotted attribute paths.
 * Smart-param and multivalue attributes end a branch as leaf paths, and multivalue ones are also
 * recorded as collections. A stack holding the attributes on the current branch guards against
 * cycles, enforces the depth limit and drives optional rejection of repeated types. Results build
 * up in instance lists, so calling findAllSandboxPaths again appends to the same lists.
 */
package pl.dormezo.mpp.mp.service.sxtd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.context.definition.SandboxAttribute;
import pl.dormezo.mpp.mp.context.definition.SandboxAttributeDataType;
import pl.dormezo.mpp.mp.context.definition.SandboxType;
import pl.dormezo.mpp.mp.context.definition.TypeDefinitionSource;

/**
 * Helper for sandbox operations.
 */
public class SandboxHelper {

  private static final Logger log = LoggerFactory.getLogger(SandboxHelper.class);
  private final List<String> paths = new ArrayList<>();
  private final List<String> colls = new ArrayList<>();
  private final Stack<SandboxAttribute> stack = new Stack<>();
  /**
   * Maximum number of attributes on one path; zero or a negative value turns the check off. With
   * the default of 3, "a.b.c" can be collected but nothing deeper.
   */
  private int limit = 3;
  private boolean reject = true;
  /**
   * Path count at which the next progress message is logged; it grows tenfold each time: 10, 100,
   * 1000.
   */
  private int cnt = 10;

  public SandboxHelper() {
  }

  public SandboxHelper(int limit) {
    this.limit = limit;
  }

  public SandboxHelper(int limit, boolean reject) {
    this.limit = limit;
    this.reject = reject;
  }

  public List<String> findAllSandboxPaths(SandboxType root) {

    if (root != null) {
      visitType(root);
      // Only the path list is sorted; collections stay in visit order. A null root returns the
      // list unchanged.
      Collections.sort(paths);
    }

    return paths;
  }

  private void visitType(SandboxType type) {
    for (SandboxAttribute attr : type.getDefinedAttributes()) {
      visitAttr(attr, "");
    }
  }

  private void visitAttr(SandboxAttribute attr, String parentPath) {

    // An attribute already on the current branch means a cycle, so the branch stops here.
    if (stack.search(attr) >= 0) {
      return;
    }

    if (limit > 0 && stack.size() >= limit) {
      return;
    }

    if (reject && shouldReject(attr)) {
      log.trace("rejected :: {} / {}", parentPath, attr.getName());
      return;
    }

    stack.push(attr);

    SandboxAttributeDataType type = attr.getDataType();

    String attributePath = parentPath + attr.getName();

    // Smart-param attributes are leaves even when multivalue, so they are never recorded as
    // collections.
    if (type.getTypeDefinedBy() == TypeDefinitionSource.SMART_PARAM) {
      addProperty(attributePath);
    } else if (attr.isMultivalue()) {
      addProperty(attributePath);
      addCollection(attributePath);
      log.trace("found collection: {}", attributePath);
    } else {
      // Other single-value attributes descend into their data type's attributes with a dot
      // appended, for example "address" then "address.city".
      for (SandboxAttribute a : attr.getDataType().getSandboxType().getDefinedAttributes()) {
        visitAttr(a, attributePath + ".");
      }
    }

    // Popping after the children keeps the stack equal to the current branch, so the same
    // attribute can still appear on sibling branches.
    stack.pop();
  }

  private boolean shouldReject(SandboxAttribute attr) {
    for (SandboxAttribute sa : stack) {
      SandboxType saSxType = sa.getDataType().getSandboxType();
      SandboxType attrSxType = attr.getDataType().getSandboxType();

      // Types are compared by identity. An ancestor of the same sandbox type with the same
      // multivalue flag rejects the attribute, while a single-value and a multivalue use of one
      // type may nest.
      if (saSxType != null && attrSxType != null &&
        saSxType == attrSxType &&
        sa.isMultivalue()==attr.isMultivalue()) {
        return true;
      }
    }
    return false;
  }

  public List<String> getCollections() {
    return colls;
  }

  private void addProperty(String path) {
    paths.add(path);

    // Checked with equality after each single add, so every threshold is hit exactly once.
    if (paths.size() == cnt) {
      log.debug("found {}...", cnt);
      cnt *= 10;
    }
  }

  private void addCollection(String path) {
    colls.add(path);
  }

}
