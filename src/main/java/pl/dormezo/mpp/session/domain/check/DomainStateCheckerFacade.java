/*
 * Decides whether a work-session domain element is in an incorrect state by running every injected
 * checker, after two early exits that report it as fine. A cached head whose path differs from the
 * element's parent path is skipped, as is a DELETE of an element that carries a region version id.
 * Otherwise the result is true as soon as any checker reports a problem.
 */
package pl.dormezo.mpp.session.domain.check;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.domain.DomainElementCachedDto;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementDto;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;
import pl.dormezo.mpp.mp.api.dto.worksession.WorkSessionElement;
import pl.dormezo.mpp.mp.service.worksession.WorkSessionUtil;

@Component
public class DomainStateCheckerFacade {

    private static final Logger log = LoggerFactory.getLogger(DomainStateCheckerFacade.class);
    /**
     * Spring fills this with every DomainStateCheckable bean; with an empty list
     * isInIncorrectState returns false.
     */
    private final List<DomainStateCheckable> domainCheckers;

    @Autowired
    public DomainStateCheckerFacade(List<DomainStateCheckable> domainCheckers) {
        this.domainCheckers = domainCheckers;
    }

    public boolean isInIncorrectState(WorkSessionElement domainElement, DomainElementDto headElement, List<WorkSessionElement> sessionElements) {

        if (headElement instanceof DomainElementCachedDto){
            if (isProblemInCachedDomainElement(domainElement, headElement)) {
                log.debug("reference {} skipped from rebase analysis", headElement);
                return false;
            }
        }

        if (domainElement.getRegionVersionId()!=null && domainElement.getOperation() == MpOperation.DELETE) {
            log.debug("detached region element:{} skipped from rebase analysis", domainElement);
            return false;
        }

        return domainCheckers.stream()
                .anyMatch(checker -> checker.isIncorrectState(domainElement, headElement, sessionElements));
    }

    private boolean isProblemInCachedDomainElement(WorkSessionElement element, DomainElementDto headElement) {
        String elementPath = ((DomainElementCachedDto) headElement).getPath();
        // Drops the last '/' segment of the element's path, so "a/b/c" gives "a/b"; with no '/'
        // the whole path is compared.
        String wsPath = StringUtils.substringBeforeLast(getPath(element.getElementCode()), "/");
        return !StringUtils.equals(elementPath, wsPath);
    }

    private String getPath(String elementCode) {
        return WorkSessionUtil.getPathFromDomainElement(elementCode);
    }
}
