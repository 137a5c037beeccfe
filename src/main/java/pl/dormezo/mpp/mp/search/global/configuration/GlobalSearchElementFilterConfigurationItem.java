/*
 * Immutable configuration item carrying a set of Parameterisable objects; Lombok's @Value gives it
 * a private final field, a getter and an all-args constructor.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;
import pl.dormezo.mpp.mp.api.dto.Parameterisable;

@Value
@EqualsAndHashCode
@ToString
public class GlobalSearchElementFilterConfigurationItem implements SingleConfigurationItem<GlobalSearchCategory> {
    private static final Set<GlobalSearchCategory> ACCEPTABLE = ImmutableSet.of(GlobalSearchCategory.FUNCTION, GlobalSearchCategory.PARAMETER);

    Set<Parameterisable> elementsToBeFilteredOut;

    /**
     * Membership test against ACCEPTABLE: true for FUNCTION and PARAMETER, false for any other
     * category such as DOMAIN.
     */
    @Override
    public boolean applicableTo(GlobalSearchCategory configuredElement) {
        return ACCEPTABLE.contains(configuredElement);
    }
}
