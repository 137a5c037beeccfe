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

/**
 * Contains execution parameters and all {@link TestElement}s, which comprise a single Test Case.
 */
public class TestCase {
  private String name;
  private List<SandboxArgument> parameters;
  private List<TestElement> testElements = new ArrayList<>();
  private ColumnDelimiter columnDelimiter;

  @Nullable
  private TestTolerance tolerance;

  /**
   * Left out of the JSON when null. Null is also the state that means no scope restriction.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private TestCaseScopeDefinition definition;

  /**
   * Defaults are an empty name, the default column delimiter and a no-tolerance setting. The
   * definition stays null, so isInputDefined and isOutputDefined accept every code until a
   * definition is set.
   */
  public TestCase() {
    this.parameters = new ArrayList<>();
    this.name = "";
    this.columnDelimiter = ColumnDelimiter.getDefaultDelimiter();
    this.tolerance = TestTolerance.noTolerance();
  }

  private static boolean isSameArgument(FunctionArgumentValueSource argument, FunctionFormalArgumentDto formalArgument) {
    return formalArgument.getName().equals(argument.getArgumentName());
  }

  /**
   * A code that FunctionArgumentValueSource.fromCode does not map to a function argument becomes a
   * sandbox argument of type string. A function argument whose function element is absent is
   * dropped without error.
   */
  public void addTestArgument(String code, String value, PerspectiveProvider perspectiveProvider) {
    FunctionArgumentValueSource functionArgument = FunctionArgumentValueSource.fromCode(code);
    if (functionArgument != null) {
      functionArgument.setValue(value);
      tryAddFunctionArgument(functionArgument, perspectiveProvider);
    } else {
      addSandboxArgument(code, value);
    }
  }

  /**
   * Adds an argument with default type 'string' to the list of sandbox arguments
   * @param name argument name
   * @param value argument value
   */
  public void addSandboxArgument(String name, String value) {
    addSandboxArgument(name, "string", value);
  }

  /**
   * Adds provided arguments to the list of sandbox arguments
   * @param name argument name
   * @param type argument type eg. string, number
   * @param value argument value
   */
  public SandboxArgument addSandboxArgument(String name, String type, String value) {
    SandboxArgument parameter = new SandboxArgument(name, type, value);
    parameters.add(parameter);
    return parameter;
  }

  /**
   * Adds provided argument to its function test element, if present, after resolving the argument type
   * @param argument argument to be added
   * @param perspectiveProvider source of perspectives
   */
  private void tryAddFunctionArgument(FunctionArgumentValueSource argument, PerspectiveProvider perspectiveProvider) {
    String functionName = argument.getFunctionName();
    TestElement function = getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, functionName);
    if (function == null) {
      return;
    }
    // The type is the class name of the formal argument with the same name, and the first match
    // wins. If no formal argument matches, OblevikIllegalStateException is thrown even though the
    // function element exists. The type is set before the argument joins the element.
    String type = perspectiveProvider
        .getFunction(functionName)
        .getFormalArguments()
        .stream()
        .filter(formalArgument -> isSameArgument(argument, formalArgument))
        .findFirst()
        .map(FunctionFormalArgumentDto::getType)
        .map(Class::getName)
        .orElseThrow(() -> new OblevikIllegalStateException("failed to determine type for function argument: " + argument.getCode()));
    argument.setType(type);
    function.addArgument(argument);
  }

  /**
   * Adds argument to the function test element named by the argument. If no such element is present it throws exception.
   * @throws NullPointerException
   * @param argument argument for given testElement
   */
  public FunctionArgumentValueSource addFunctionArgument(FunctionArgumentValueSource argument) {
    // Unlike tryAddFunctionArgument, a missing function element surfaces as a NullPointerException
    // rather than being skipped. The argument's type is not resolved here.
    getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, argument.getFunctionName())
        .addArgument(argument);
    return argument;
  }

  /**
   * Removes testArgument and either calls private method removeSandboxArgument, or removeFunctionArgument
   * @param arg argument to be removed eg. SandboxArgument or FunctionArgumentValueSource
   */
  public boolean removeTestArgument(TestArgument arg) {
    // Any other kind of TestArgument is not removed and yields false.
    if (arg instanceof SandboxArgument) {
      return removeSandboxArgument((SandboxArgument) arg);
    } else if (arg instanceof FunctionArgumentValueSource) {
      return removeFunctionArgument((FunctionArgumentValueSource) arg);
    }
    return false;
  }

  /**
   * Removes provided SandboxArgument
   * @param parameter argument to be removed
   */
  private boolean removeSandboxArgument(SandboxArgument parameter) {
    return parameters.remove(parameter);
  }

  /**
   * Removes FunctionArgumentValueSource from the function test element
   * @param arg argument to be removed
   */
  private boolean removeFunctionArgument(FunctionArgumentValueSource arg) {
    TestElement functionElement = getTestElement(TestElement.ELEMENT_TYPE_FUNCTION, arg.getFunctionName());
    return functionElement.removeArgument(arg);
  }

  /**
   * Returns the live list, so changes made through it change this test case.
   */
  public List<SandboxArgument> getTestParameters() {
    return parameters;
  }

  /**
   * @return union of parameters and arguments.
   */
  @JsonIgnore
  public List<TestArgument> getTestArguments() {
    // Sandbox parameters come first, then function arguments in test element order. The result is
    // a new list, so adding to it does not add arguments to the test case.
    List<TestArgument> testArguments = new ArrayList<>(parameters);
    Iterables.addAll(testArguments,
        FluentIterable.from(testElements)
            .transformAndConcat(TestElement::getFunctionArguments)
    );

    return testArguments;
  }

  @JsonIgnore
  public Set<String> getTestArgumentsCodes() {
    // Duplicate codes collapse into one entry.
    return getTestArguments()
        .stream()
        .map(TestArgument::getCode)
        .collect(Collectors.toSet());
  }

  /**
   * If several arguments share a code, any of them may be returned. Returns null when none
   * matches.
   */
  public TestArgument getTestArgument(String code) {
    return getTestArguments().stream()
        .filter(argument -> argument.getCode().equals(code))
        .findAny()
        .orElse(null);
  }

  public TestElement addTestElement(String type, String name) {
    return addTestElement(type, name, null);
  }

  /**
   * See {@link TestElement#TestElement(String, String, String)}.
   * Adds created test element to the list of test elements.
   * @param type String representation of {@link TestElementType}
   * @param name name of the test element
   * @param expectedValue expected result of the test
   * @return test element created
   */
  public TestElement addTestElement(String type, String name, String expectedValue) {
    TestElement element = new TestElement(type, name, expectedValue);
    testElements.add(element);
    return element;
  }

  /**
   * See {@link TestElement#TestElement(TestElementType, String, String)}.
   * Adds created test element to the list of test elements.
   * @param type {@link  TestElementType}
   * @param name name of the test element
   * @param expectedValue expected result of the test
   * @return test element created
   */
  public TestElement addTestElement(TestElementType type, String name, String expectedValue) { //NOSONAR
    TestElement element = new TestElement(type, name, expectedValue);
    testElements.add(element);
    return element;
  }

  public TestElement addTestElement(TestElementType type, String name) {
    return addTestElement(type, name, null);
  }

  /**
   * Creates {@link TestElement.AttributeTestElement} by passed parameters and adds it to TestCase.testElements
   * @param attr attribute
   * @param fullCode attribute full code used by perspective {@link pl.dormezo.mpp.mp.service.perspective.PerspectiveReader}
   * @return added test element
   */
  public TestElement addTestElement(DomainAttribute attr, String fullCode) {
    TestElement element = new TestElement.AttributeTestElement(attr, fullCode);
    testElements.add(element);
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
    return testElements.stream()
        .map(TestElement::getId)
        .collect(Collectors.toSet());
  }

  public TestElement getTestElement(String elementId) {
    return testElements.stream()
        .filter(element -> element.getId().equals(elementId))
        .findAny()
        .orElse(null);
  }

  /**
   * The type is used verbatim to build the id, so it must be the full code such as "function".
   * Short forms like "fun", which TestElementType.get accepts, do not match ids built by the
   * constructors.
   */
  public TestElement getTestElement(String type, String name) {
    return getTestElement(TestElement.testElementId(type, name));
  }

  public boolean containsTestElement(String type, String name) {
    return getTestElement(type, name) != null;
  }

  public void setDefinition(TestCaseScopeDefinition definition) {
    this.definition = definition;
  }

  /**
   * && binds tighter than ||. With no definition every code counts as defined; otherwise the
   * definition must be marked defined and must list the code.
   */
  public boolean isInputDefined(String code) {
    return definition == null
        || definition.isDefined()
        && definition.getInputs().contains(code);
  }

  /**
   * Same rule as isInputDefined, applied to outputs.
   */
  public boolean isOutputDefined(String code) {
    return definition == null
        || definition.isDefined()
        && definition.getOutputs().contains(code);
  }

  @Override
  public String toString() {
    return "TestCase[ name=" + name + " #testElements=" + testElements.size() + " #parameters=" + parameters.size() +" ]";
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Live list, as with getTestParameters.
   */
  public List<TestElement> getTestElements() {
    return testElements;
  }

  /**
   * The given list is kept, not copied, so later changes to it show in this test case.
   */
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
