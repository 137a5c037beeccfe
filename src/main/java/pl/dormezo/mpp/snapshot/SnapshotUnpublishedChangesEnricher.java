/*
 * Adjusts a snapshot import result after autocommit publishing and always marks autocommit as
 * enabled. With no unpublished changes it sets the status to PUBLISHED. Otherwise it attaches the
 * DOMAIN unpublished changes, if there are any, to the DOMAIN job result and sets that job's error
 * message. In both cases recalculateStatusAfterPublishing runs last, so the status set here feeds
 * into it.
 */
package pl.dormezo.mpp.snapshot;

import pl.dormezo.mpp.utils.Messages;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.postimport.ResultEnricher;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;

@Service
@Slf4j
public class SnapshotUnpublishedChangesEnricher implements ResultEnricher<MultiValueMap<SnapshotElement, UnpublishedChange>> {

    @Override
    public void enrichResult(SnapshotImportResult result, MultiValueMap<SnapshotElement, UnpublishedChange> elementsForEnrichment) {
        log.debug("Enriching result {} with some changes", result);
        result.setWasAutocommitEnabled(true);

        // CollectionUtils.isEmpty is true for a null map as well as an empty one, so null means
        // nothing is left unpublished.
        if (CollectionUtils.isEmpty(elementsForEnrichment)) {
            log.debug("no elements to enrich result, result status changed to PUBLISHED");
            result.setImportStatus(GeneralImportStatus.PUBLISHED);
        } else {
            // Only the DOMAIN key is read, so unpublished changes listed under any other element
            // are ignored.
            processUnpublishedDomainElements(result, elementsForEnrichment);
            //for now support only for domains
        }
        result.recalculateStatusAfterPublishing();
        log.debug("Enriched status with published information: {}", result);
    }

    private void processUnpublishedDomainElements(SnapshotImportResult result, MultiValueMap<SnapshotElement,
            UnpublishedChange> unpublishedChangesOfElements) {
        List<UnpublishedChange> unpublishedChangesForDomain = unpublishedChangesOfElements.getOrDefault(SnapshotElement.DOMAIN, Collections.emptyList());
        // computeIfPresent changes nothing when the result has no DOMAIN job. The DOMAIN entry is
        // cast to DomainJobResult, and returning it keeps the entry in the map.
        result.getJobResults().computeIfPresent(SnapshotElement.DOMAIN, (key, value) -> processUnpublishedDomainElements(unpublishedChangesForDomain, (DomainJobResult) value));
    }

    private DomainJobResult processUnpublishedDomainElements(List<UnpublishedChange> unpublishedChangesForDomain, DomainJobResult value) {
        // An empty list leaves the job result as it is, with no changes added and no error set.
        if (!unpublishedChangesForDomain.isEmpty()) {
            log.debug("adding unpublished domain elements to result");
            value.addUnpublishedChanges(unpublishedChangesForDomain);
            value.setError(Messages.message("snapshot.import.domain.cantBePublished"));
        }
        return value;
    }
}
