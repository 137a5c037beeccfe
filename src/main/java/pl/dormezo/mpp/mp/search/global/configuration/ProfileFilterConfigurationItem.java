/*
 * Immutable configuration item carrying a set of profile strings, with a getter and an all-args
 * constructor generated by Lombok's @Value.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import com.google.common.collect.ImmutableSet;

import javax.validation.constraints.NotNull;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;
import pl.dormezo.hyperon.common.utils.configuration.SingleConfigurationItem;

@Value
@EqualsAndHashCode
@ToString
public class ProfileFilterConfigurationItem implements SingleConfigurationItem<GlobalSearchCategory> {

    private static final Set<GlobalSearchCategory> ACCEPTABLE = ImmutableSet.of(GlobalSearchCategory.DOMAIN);

    @NotNull
    @Override
    public boolean applicableTo(@NotNull GlobalSearchCategory configuredElement) {
        return ACCEPTABLE.contains(configuredElement);
    }

    Set<String> profiles;
}
