/*
 * Holds one import record together with its per-job results, as a Lombok bean whose constructor
 * takes every field in declaration order.
 */
package pl.dormezo.mpp.mp.api.dto.history;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;
import pl.dormezo.mpp.snapshot.job.imp.result.ImportJobResult;

@Setter
@Getter
@AllArgsConstructor
public class ImportHistoryDto {
    private int id;
    private String fileName;
    private boolean autoCommit;
    private LocalDateTime importDate;
    private String username;
    private GeneralImportStatus status;
    /**
     * The wildcard lets one list mix job results of different ImportResult subtypes.
     */
    private List<ImportJobResult<? extends ImportResult>> importJobResults;
}
