/*
 * Immutable event that carries one enable flag; Lombok adds an isEnable getter plus value-based
 * equals, hashCode and toString.
 */
package pl.dormezo.hyperon.ui.event;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class DomainAddButtonEvent {
    final boolean enable;

    public DomainAddButtonEvent(boolean enable) {
        this.enable = enable;
    }
}
