package pl.dormezo.mpp.mp.api.dto.search.global;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Status of a category search job with its description, kept with a historic search. */
@Getter
@AllArgsConstructor
public class JobStatusDto {

    private final JobStatus jobStatus;
    private final String description;
}
