/*
 * Response carrying a collection of path strings, set once through the Lombok all-args
 * constructor.
 */
package pl.dormezo.mpp.integration.model.domain;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class GetAllPathsResponse {

    private final Collection<String> paths;

}
