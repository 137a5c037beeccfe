/*
 * Immutable domain import result for one profile: the common counters and status, plus domain
 * status, invalid count, validity flag and validation messages.
 */
package pl.dormezo.mpp.integration.model.snapshot.imp.domain;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import pl.dormezo.mpp.integration.model.snapshot.imp.ImportElementResultDto;

@Value
@Builder
public class DomainImportResultDto {
    ImportElementResultDto commonResult;
    String domainImportStatus;
    int invalidElementsCount;
    boolean valid;
    Set<String> validationMessages;
}
