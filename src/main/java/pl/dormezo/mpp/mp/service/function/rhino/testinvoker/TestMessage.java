/*
 * Immutable pairing of a severity type with message text; Lombok generates getters, the all-fields
 * constructor and toString.
 */
package pl.dormezo.mpp.mp.service.function.rhino.testinvoker;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class TestMessage {

    private final TestMessageType type;

    private final String message;

}
