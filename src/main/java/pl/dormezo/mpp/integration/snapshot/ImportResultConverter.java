/*
 * Walks the import's job results once. For each it records a status and counters for its element
 * kind, and for domain jobs it also expands the per-profile results through
 * DomainImportResultConverter. The overall status and message are copied straight from the source.
 */
package pl.dormezo.mpp.integration.snapshot;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.integration.model.snapshot.imp.ImportElementResultDto;
import pl.dormezo.mpp.integration.model.snapshot.imp.SnapshotImportResultDto;
import pl.dormezo.mpp.integration.model.snapshot.imp.domain.DomainImportResultDto;
import pl.dormezo.mpp.integration.snapshot.converter.DomainImportResultConverter;
import pl.dormezo.mpp.snapshot.SnapshotElement;
import pl.dormezo.mpp.snapshot.imp.SnapshotImportResult;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

/**
 * Maps a snapshot import result to its API form: the overall status, one result per imported
 * element kind and the domain result of each profile.
 */
@Component
public class ImportResultConverter implements Function<SnapshotImportResult, SnapshotImportResultDto> {

    private final DomainImportResultConverter domainConverter = new DomainImportResultConverter();

    @Override
    public SnapshotImportResultDto apply(SnapshotImportResult source) {
        // EnumMap keeps element kinds in enum declaration order. If two jobs report the same
        // element, the later one replaces the earlier.
        Map<SnapshotElement, ImportElementResultDto> elements = new EnumMap<>(SnapshotElement.class);
        // TreeMap sorts profiles by code. A profile that appears in several domain jobs keeps the
        // last result seen.
        Map<String, DomainImportResultDto> domains = new TreeMap<>();
        for (ImportJobResult<? extends ImportResult> job : source.getJobResultsCollection()) {
            elements.put(job.getElement(), ImportElementResultDto.builder().status(job.getJobStatus()).message(job.getMessage())
                    .importCounter(job.getImportCounter()).invalidCounter(job.getInvalidCounter()).build());
            // Only domain jobs carry profile results, so other job types add nothing to domains.
            if (job instanceof DomainJobResult) {
                ((DomainJobResult) job).getProfileImportResults().forEach((profile, result) -> domains.put(profile, domainConverter.apply(result)));
            }
        }
        return SnapshotImportResultDto.builder().importStatus(source.getImportStatus()).message(source.getMessage())
                .elements(elements).domains(domains).build();
    }
}
