package pl.dormezo.mpp.ui.test;

import lombok.AllArgsConstructor;
import lombok.Getter;

import pl.dormezo.mpp.mp.context.form.FormProperty;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;

/**
 * Input row of the test designer: the test argument and the context property it stands for.
 */
@Getter
@AllArgsConstructor
public class TestFormProperty {

    private final TestArgument parameter;
    private final FormProperty property;
}
