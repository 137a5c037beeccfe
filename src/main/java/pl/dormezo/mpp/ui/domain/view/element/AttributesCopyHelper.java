/*
 * Builds side-by-side attribute lists for a copy. Every source attribute is added to the source
 * DTO. Each one is then matched by code against a working copy of the target's list. On a match,
 * the target DTO gets the target's value, marked as the same when the non-null values are equal.
 * When the target lacks the code, it gets a null-valued entry with the source's group and order.
 * Target attributes whose codes the source lacks are not added.
 */
package pl.dormezo.mpp.ui.domain.view.element;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCopyAttributeDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;

class AttributesCopyHelper {

  private AttributesCopyHelper() {
    // Throws to stop instantiation; only the static method is meant for use.
    throw new IllegalStateException("util class");
  }

  static void fillAttributes(DomainElementDto source,
                                      DomainElementCopyAttributeDto sourceDto,
                                      DomainElementDto target,
                                      DomainElementCopyAttributeDto targetDto) {
    // Works on a copy so that removing matched entries leaves the target's own list untouched.
    List<DomainElementAttributeDto> targetAttrs = new ArrayList<>(target.getAttributes());
    for (DomainElementAttributeDto sourceAttr : source.getAttributes()) {

      fillNotEmptyAttributes(sourceDto, targetDto, targetAttrs, sourceAttr);

    }
  }

  private static void fillNotEmptyAttributes(DomainElementCopyAttributeDto sourceDto,
                                             DomainElementCopyAttributeDto targetDto,
                                             List<DomainElementAttributeDto> targetAttrs,
                                             DomainElementAttributeDto sourceAttr) {
    // Added whatever the value is, including null.
    sourceDto.addAttribute(sourceAttr.getCode(), sourceAttr.getValue(), sourceAttr.getGroupName(), sourceAttr.getAttrOrder());
    fillTargetAttribute(targetDto, targetAttrs, sourceAttr);
  }

  private static void fillTargetAttribute(DomainElementCopyAttributeDto targetDto,
                                   List<DomainElementAttributeDto> targetAttrs,
                                   DomainElementAttributeDto sourceAttr) {
    boolean processed = false;
    Iterator<DomainElementAttributeDto> attrIt;
    attrIt = targetAttrs.iterator();
    while (attrIt.hasNext()) {
      DomainElementAttributeDto targetAttr = attrIt.next();
      if (sourceAttr.getCode().equals(targetAttr.getCode())) {
        processed = true;
        addTargetAttribute(targetDto, sourceAttr, targetAttr);
        // Removing the match means each target attribute matches at most one source attribute. For
        // example, a second source attribute with code A finds no match and gets a null entry.
        attrIt.remove();
        break;
      }
    }
    if (!processed) {
      targetDto.addAttribute(sourceAttr.getCode(), null, sourceAttr.getGroupName(), sourceAttr.getAttrOrder());
    }
  }

  private static void addTargetAttribute(DomainElementCopyAttributeDto targetDto,
                                  DomainElementAttributeDto sourceAttr,
                                  DomainElementAttributeDto targetAttr) {
    String sourceValue = sourceAttr.getValue();
    String targetValue = targetAttr.getValue();
    // A null source value never counts as the same, even when the target value is also null; both
    // null goes to the else branch.
    if (sourceValue != null && sourceValue.equals(targetValue)) {
      // Matched entries take the target's group and order, while unmatched entries take the
      // source's.
      targetDto.addTheSameAttribute(sourceAttr.getCode(), targetValue, targetAttr.getGroupName(), targetAttr.getAttrOrder());
    } else {
      targetDto.addAttribute(sourceAttr.getCode(), targetValue, targetAttr.getGroupName(), targetAttr.getAttrOrder());
    }
  }
}
