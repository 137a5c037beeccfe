/*
 * Same import record as the detailed history DTO, but with a hasDetails flag in place of the job
 * result list; the Lombok constructor takes fields in declaration order.
 */
package pl.dormezo.mpp.mp.api.dto.history;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import pl.dormezo.mpp.imports.GeneralImportStatus;

@Setter
@Getter
@AllArgsConstructor
public class ImportHistorySummaryDto {
    private int id;
    private String fileName;
    private boolean autoCommit;
    private LocalDateTime importDate;
    private String username;
    private GeneralImportStatus status;
    private boolean hasDetails;
}
