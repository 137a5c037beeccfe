/*
 * Orders DomainElement objects by code and, when codes tie, by collection code.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.Comparator;

import pl.dormezo.mpp.imports.xml.domain.DomainElement;

public class CodeAndCollectionCodeComparator implements Comparator<DomainElement> {

    @Override
    public int compare(DomainElement o1, DomainElement o2) {
        int mainCompare = o1.getCode().compareTo(o2.getCode());
        if (mainCompare == 0) {
            // Tie-breaker: two elements with equal codes are ordered by their collection codes, so
            // only elements matching on both compare as equal.
            return o1.getCollectionCode().compareTo(o2.getCollectionCode());
        } else {
            return mainCompare;
        }
    }
}
