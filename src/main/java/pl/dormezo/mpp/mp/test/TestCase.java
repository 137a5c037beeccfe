/*
 * Holds one test case: a name, free-standing sandbox arguments, a list of test elements with
 * expected values, plus a column delimiter, a tolerance and an optional scope definition.
 * Arguments come in two kinds: a code that parses as a function argument is typed from the
 * perspective's function signature and attached to that function's element, and any other code
 * becomes a string sandbox argument. Readers see both kinds merged through getTestArguments, and
 * the scope definition, when present, limits which input and output codes count as defined.
 */
package pl.dormezo.mpp.mp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.model.DomainAttribute;

import javax.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.service.test.ColumnDelimiter;
import pl.dormezo.mpp.mp.service.test.TestCaseScopeDefinition;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;
import pl.dormezo.mpp.mp.test.arguments.SandboxArgument;
import pl.dormezo.mpp.mp.test.arguments.TestArgument;

public class TestCase {

    private String name;
    /**
     * Sandbox arguments only; function arguments live inside their function elements, not in this
     * list.
     */
    private List<SandboxArgument> parameters;
    private List<TestElement> testElements = new ArrayList<>();

    private ColumnDelimiter columnDelimiter;

    @Nullable
    private TestTolerance tolerance;

    /**
     * Left out of JSON when null, which isInputDefined and isOutputDefined read as no restriction.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private TestCaseScopeDefinition definition;

    /**
     * Defaults give an empty name, no arguments or elements, the default column delimiter and a
     * no-tolerance value rather than null.
     */
    public TestCase() {
        this.parameters = new ArrayList<>();
        this.name = "";
        this.columnDelimiter = ColumnDelimiter.getDefaultDelimiter();
        this.tolerance = TestTolerance.noTolerance();
    }

    /**
     * Matching is by argument name alone; types are not compared.
     */
    private static boolean isSameArgument(FunctionArgumentValueSource argument, FunctionFormalArgumentDto formalArgument) {
        return formalArgument.getName().equals(argument.getArgumentName());
    }

    public void addTestArgument(String code, String value,
                                PerspectiveProvider perspectiveProvider) {
        // A null from fromCode means the code is not a function argument, so it falls back to a
        // plain string sandbox argument.
        FunctionArgumentValueSource functionArgument = FunctionArgumentValueSource.fromCode(code);
        if (functionArgument != null) {
            functionArgument.setValue(value);
            this.tryAddFunctionArgument(functionArgument, perspectiveProvider);
        } else {
            this.addSandboxArgument(code, value);
        }
    }

    public void addSandboxArgument(String name, String value) {
        this.addSandboxArgument(name, "string", value);
    }

    public SandboxArgument addSandboxArgument(String name, String type, String value) {
        SandboxArgument parameter = new SandboxArgument(name, type, value);
        this.parameters.add(parameter);
        return parameter;
    }

    /**
     * If the named function has no test element, the argument is dropped without error; otherwise
     * its type is the class name of the first formal argument with the same name in the
     * perspective's function, and a missing match throws OblevikIllegalStateException before
     * anything is attached.
     */
    private void tryAddFunctionArgument(FunctionArgumentValueSource argument, PerspectiveProvider perspectiveProvider) {
        String functionName = argument.getFunctionName();
        TestElement function = getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, functionName);
        if (function == null) {
            return;
        }

        String type = perspectiveProvider.getFunction(functionName).getFormalArguments().stream()
                .filter(formalArgument -> TestCase.isSameArgument(argument, formalArgument))
                .findFirst()
                .map(FunctionFormalArgumentDto::getType)
                .map(Class::getName)
                .orElseThrow(() -> new OblevikIllegalStateException("failed to determine type for function argument: "
                        + argument.getCode()));
        argument.setType(type);
        function.addArgument(argument);
    }

    /**
     * Unlike tryAddFunctionArgument this keeps the argument's existing type and expects a function
     * element for its function name to be present already.
     */
    public FunctionArgumentValueSource addFunctionArgument(FunctionArgumentValueSource argument) {
        this.getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, argument.getFunctionName())
                .addArgument(argument);
        return argument;
    }

    /**
     * Dispatches on the runtime kind; any other TestArgument type is not held here, so false is
     * returned.
     */
    public boolean removeTestArgument(TestArgument arg) {
        if (arg instanceof SandboxArgument) {
            return this.removeSandboxArgument((SandboxArgument) arg);
        }
        if (arg instanceof FunctionArgumentValueSource) {
            return this.removeFunctionArgument((FunctionArgumentValueSource) arg);
        }
        return false;
    }

    private boolean removeSandboxArgument(SandboxArgument parameter) {
        return this.parameters.remove(parameter);
    }

    /**
     * The element is found from the argument's function name, so that name must match the element
     * the argument was added to.
     */
    private boolean removeFunctionArgument(FunctionArgumentValueSource arg) {
        TestElement functionElement = this.getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, arg.getFunctionName());
        return functionElement.removeArgument(arg);
    }

    public List<SandboxArgument> getTestParameters() {
        return parameters;
    }

    public void setTestParameters(List<SandboxArgument> parameters) {
        // Null is replaced by an empty list so later adds, size counts and merging never meet a
        // null list.
        this.parameters = parameters != null ? parameters : new ArrayList<>();
    }

    @JsonIgnore
    public List<TestArgument> getTestArguments() {
        // A new list is built on each call, with sandbox parameters first and then each element's
        // function arguments in element order, so adding to or removing from it does not change
        // this test case.
        ArrayList<TestArgument> testArguments = new ArrayList<>(parameters);
        Iterables.addAll(testArguments,
                FluentIterable.from(testElements).transformAndConcat(TestElement::getFunctionArguments));
        return testArguments;
    }

    @JsonIgnore
    public Set<String> getTestArgumentsCodes() {
        // Collected into a set, so two arguments with the same code give one entry.
        return this.getTestArguments().stream().map(TestArgument::getCode).collect(Collectors.toSet());
    }

    public TestArgument getTestArgument(String code) {
        // Null when no argument, sandbox or function, has this code.
        return this.getTestArguments().stream().filter(argument -> argument.getCode().equals(code)).findAny().orElse(null);
    }

    public TestElement addTestElement(String type, String name) {
        return this.addTestElement(type, name, null);
    }

    /**
     * String-typed variant; the two-argument overloads pass a null expected value.
     */
    public TestElement addTestElement(String type, String name, String expectedValue) {
        TestElement element = new TestElement(type, name, expectedValue);
        testElements.add(element);
        return element;
    }

    public TestElement addTestElement(TestElementType type, String name, String expectedValue) {
        TestElement element = new TestElement(type, name, expectedValue);
        testElements.add(element);
        return element;
    }

    public TestElement addTestElement(TestElementType type, String name) {
        return this.addTestElement(type, name, null);
    }

    /**
     * Attribute elements are built from the domain attribute and its full code; this overload sets
     * no expected value, while the three-argument one sets it but returns nothing.
     */
    public TestElement addTestElement(DomainAttribute attr, String fullCode) {
        TestElement element = new TestElement.AttributeTestElement(attr, fullCode);
        this.testElements.add(element);
        return element;
    }

    public void addTestElement(DomainAttribute attr, String fullCode, String expectedValue) {
        TestElement element = new TestElement.AttributeTestElement(attr, fullCode);
        element.setExpectedValue(expectedValue);
        testElements.add(element);
    }

    public boolean removeTestElement(TestElement element) {
        return testElements.remove(element);
    }

    @JsonIgnore
    public Set<String> getTestElementIds() {
        return this.testElements.stream().map(TestElement::getId).collect(Collectors.toSet());
    }

    /**
     * Linear search by id, giving null when nothing matches.
     */
    public TestElement getTestElement(String elementId) {
        return this.testElements.stream()
                .filter(element -> element.getId().equals(elementId))
                .findAny()
                .orElse(null);
    }

    /**
     * Type and name are turned into the element id by TestElement.testElementId, so lookups by
     * pair and by id find the same element.
     */
    public TestElement getTestElement(String type, String name) {
        return this.getTestElement(TestElement.testElementId(type, name));
    }

    public boolean containsTestElement(String type, String name) {
        return this.getTestElement(type, name) != null;
    }

    public void setDefinition(TestCaseScopeDefinition definition) {
        this.definition = definition;
    }

    /**
     * With no definition every code counts as defined; with one, the code must be among its inputs
     * and the definition must report itself defined, so a definition whose isDefined is false
     * rejects every code even when listed.
     */
    public boolean isInputDefined(String code) {
        return definition == null
                || (definition.isDefined()
                && definition.getInputs().contains(code));
    }

    /**
     * Same rule as isInputDefined, checked against the outputs.
     */
    public boolean isOutputDefined(String code) {
        return definition == null
                || (definition.isDefined()
                && definition.getOutputs().contains(code));
    }

    @Override
    public String toString() {
        return "TestCase["
                + " name=" + name
                + " #testElements=" + testElements.size()
                + " #parameters=" + parameters.size()
                + " ]";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TestElement> getTestElements() {
        return testElements;
    }

    public void setTestElements(List<TestElement> testElements) {
        this.testElements = testElements;
    }

    public ColumnDelimiter getColumnDelimiter() {
        return columnDelimiter;
    }

    public void setColumnDelimiter(ColumnDelimiter columnDelimiter) {
        this.columnDelimiter = columnDelimiter;
    }

    @Nullable
    public TestTolerance getTolerance() {
        return tolerance;
    }

    public void setTolerance(@Nullable TestTolerance tolerance) {
        this.tolerance = tolerance;
    }

    public TestCaseScopeDefinition getDefinition() {
        return definition;
    }
}
