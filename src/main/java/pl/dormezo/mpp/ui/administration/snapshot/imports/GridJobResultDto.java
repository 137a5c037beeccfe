package pl.dormezo.mpp.ui.administration.snapshot.imports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;

import lombok.Getter;
import lombok.Setter;

import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.snapshot.SnapshotElement;

/**
 * Row of the snapshot import summary: one job (element) with its counters and invalid results. A
 * counter the job does not support is empty.
 */
@Getter
@Setter
public class GridJobResultDto {

    private final SnapshotElement name;
    private final GeneralImportStatus status;
    private final int importCounter;
    private int invalidResultCounter;
    private boolean unpublishedSupported;
    private boolean skippedSupported;
    private boolean deletedSupported;
    private int unpublishedResultsCounter;
    private int skippedResultsCounter;
    private int deletedResultsCounter;
    private List<GridImportResultDto> importResultDtos = new ArrayList<>();

    public GridJobResultDto(SnapshotElement name, GeneralImportStatus status, int importCounter) {
        this.name = name;
        this.status = status;
        this.importCounter = importCounter;
    }

    public void addImportResultDto(GridImportResultDto dto) {
        importResultDtos.add(dto);
    }

    /**
     * Appends after the rows already added: a profile keeps its own rows before its regions'.
     */
    public void setImportResultDtos(Collection<GridImportResultDto> dtos) {
        importResultDtos.addAll(dtos);
    }

    public boolean isEmpty() {
        return importResultDtos.isEmpty();
    }

    public OptionalInt getSkipCounter() {
        return skippedSupported ? OptionalInt.of(skippedResultsCounter) : OptionalInt.empty();
    }

    public OptionalInt getDeletedCounter() {
        return deletedSupported ? OptionalInt.of(deletedResultsCounter) : OptionalInt.empty();
    }

    public OptionalInt getUnpublishedCounter() {
        return unpublishedSupported ? OptionalInt.of(unpublishedResultsCounter) : OptionalInt.empty();
    }
}
