/*
 * Gathers the error rows shown in the grid for a failed domain job and packs them into one
 * GridJobResultDto. Per-profile import results that the checker marks invalid come first, each
 * expanded by the result converter into zero or more rows. Only when that yields nothing are the
 * job's unpublished changes turned into ERROR rows instead. Both collaborators are supplied
 * through the constructor and never reassigned.
 */
package pl.dormezo.mpp.ui.administration.snapshot.imports.converter.impl;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.job.imp.domain.DomainJobResult;
import pl.dormezo.mpp.snapshot.model.UnpublishedChange;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridImportResultConverter;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridImportResultDto;
import pl.dormezo.mpp.ui.administration.snapshot.imports.GridJobResultDto;
import pl.dormezo.mpp.ui.administration.snapshot.imports.SnapshotImportStatusChecker;
import pl.dormezo.mpp.ui.administration.snapshot.imports.converter.JobResultConverter;

public class DomainJobResultConverter implements JobResultConverter<DomainJobResult> {

    private final SnapshotImportStatusChecker checker;
    private final GridImportResultConverter resultConverter;

    /**
     * The DTO takes the job's element, status and import counter directly; only the message list
     * is computed, by import results first and unpublished changes as a fallback.
     */
    @Override
    public GridJobResultDto getInvalidJobResultDto(DomainJobResult domainJobResult) {
        List<GridImportResultDto> importMessages = getImportOrPublishMessages(domainJobResult);
        GridJobResultDto gridJobResultDto = new GridJobResultDto(domainJobResult.getElement(),
                domainJobResult.getJobStatus(),
                domainJobResult.getImportCounter());
        gridJobResultDto.setImportResultDtos(importMessages);
        return gridJobResultDto;
    }

    private List<GridImportResultDto> getImportOrPublishMessages(DomainJobResult domainJobResult) {
        List<GridImportResultDto> importMessages = convertResultsToDto(domainJobResult);
        // Empty here means no invalid profile result produced a row, which also covers invalid
        // results whose conversion returned empty collections.
        if (importMessages.isEmpty()) {
            return convertPublishResultsToDto(domainJobResult);
        }
        return importMessages;
    }

    private List<GridImportResultDto> convertPublishResultsToDto(DomainJobResult domainJobResult) {
        return domainJobResult.getUnpublishedChanges().stream()
                .map(this::buildUnpublishedErrors).collect(Collectors.toList());
    }

    /**
     * Every unpublished change becomes one row, always with ERROR status, its path and its
     * message.
     */
    private GridImportResultDto buildUnpublishedErrors(UnpublishedChange unpublishedChange) {
        return new GridImportResultDto(GeneralImportStatus.ERROR, unpublishedChange.getPath(),
                unpublishedChange.getMessage());
    }

    /**
     * Each invalid profile result may map to several rows, so flatMap joins them into one flat
     * list; valid results are dropped before conversion.
     */
    private List<GridImportResultDto> convertResultsToDto(DomainJobResult domainJobResult){
        return domainJobResult.getProfileImportResults().values().stream()
                .filter(checker::isInvalidImportResult)
                .map(importResult -> resultConverter.convertInvalidDomainImportResult(importResult))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public DomainJobResultConverter(SnapshotImportStatusChecker checker, GridImportResultConverter resultConverter) {
        this.checker = checker;
        this.resultConverter = resultConverter;
    }

}
