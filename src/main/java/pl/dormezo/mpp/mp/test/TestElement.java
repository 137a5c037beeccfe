package pl.dormezo.mpp.mp.test;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.oblevik.runtime.model.DomainAttribute;

import java.util.LinkedList;
import java.util.List;

import pl.dormezo.mpp.mp.service.test.TestElementResolver;
import pl.dormezo.mpp.mp.test.arguments.FunctionArgumentValueSource;

/**
 * Single part of {@link TestCase}, for which evaluation results are verified with expected value
 */
public class TestElement {

  /**
   * Type codes in the form used to build ids, e.g. "function".
   */
  public static final String ELEMENT_TYPE_PARAMETER = TestElementType.PARAMETER.code();
  public static final String ELEMENT_TYPE_FUNCTION = TestElementType.FUNCTION.code();

  protected String id;
  protected TestElementType elementType;
  protected String name;
  protected String expectedValue;

  private List<FunctionArgumentValueSource> functionArguments = new LinkedList<>();

  /**
   * @param type String representation of {@link TestElementType}
   * @param name name of the test element
   * @return computed element id consisting of type and name provide as args
   */
  public static String testElementId(String type, String name) {
    // For example, type "function" and name "premium" give "function@premium". The type string is
    // not validated here.
    return type + "@" + name;
  }

  /**
   * @param type {@link TestElementType}
   * @param name name of the test element
   * @return computed element id consisting of type and name provide as args
   */
  public static String testElementId(TestElementType type, String name) {
    return testElementId(type.code(), name);
  }

  /**
   * Main constructor
   * @param elementType {@link TestElementType}
   * @param name name of the test element
   * @param expectedValue expected result of the test
   */
  public TestElement(TestElementType elementType, String name, String expectedValue) {
    // elementType must not be null, because the id is built from its code.
    this.elementType = elementType;
    this.id = testElementId(elementType, name);
    this.name = name;

    this.expectedValue = expectedValue;
  }

  /**
   * Leaves every field null; setId fills in type, name and id.
   */
  public TestElement() {

  }

  /**
   * Delegates to {@link #TestElement(TestElementType, String, String)} after mapping type to enum.
   * @param type String representation of {@link TestElementType}
   * @param name name of the test element
   * @param expectedValue expected result of the test
   */
  public TestElement(String type, String name, String expectedValue) {
    this(TestElementType.get(type), name, expectedValue);
  }

  /**
   * Null until a type is set, e.g. after the no-argument constructor.
   */
  @JsonIgnore
  public String getType() {
    return elementType != null ? elementType.code() : null;
  }

  /**
   * Ignored in serialization; {@link #setId(String)} restores it from the id.
   * @return name of the test element
   */
  @JsonIgnore
  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  @JsonIgnore
  public TestElementType getElementType() {
    return elementType;
  }

  public String getExpectedValue() {
    return expectedValue;
  }

  public void setExpectedValue(String expectedValue) {
    this.expectedValue = expectedValue;
  }

  /**
   * Type and name are decoded from the id, and the id is kept as given rather than rebuilt.
   */
  public void setId(String id) {
    final TestElementUid uid = TestElementResolver.decode(id);
    elementType = uid.type();
    name = uid.code();
    this.id = id;
  }

  @Override
  public String toString() {
    return "TestElement: {type=" + elementType + ", name=" + name + "}";
  }

  public List<FunctionArgumentValueSource> getFunctionArguments() {
    return functionArguments;
  }

  public void addArgument(FunctionArgumentValueSource argument) {
    functionArguments.add(argument);
  }

  /**
   * Removes the first argument equal to arg, and returns false when there is none.
   */
  public boolean removeArgument(FunctionArgumentValueSource arg) {
    return functionArguments.remove(arg);
  }

  /**
   * Equality and hashCode use only type and name. Id, expected value, function arguments and
   * attribute are ignored, so an AttributeTestElement equals a plain TestElement with the same
   * type and name.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof TestElement)) return false;
    final TestElement other = (TestElement) o;
    if (!other.canEqual(this)) return false;
    final Object thisElementType = this.getElementType();
    final Object otherElementType = other.getElementType();
    if (thisElementType == null ? otherElementType != null : !thisElementType.equals(otherElementType))
      return false;
    final Object thisName = this.getName();
    final Object otherName = other.getName();
    if (thisName == null ? otherName != null : !thisName.equals(otherName)) return false;
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof TestElement;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object thisElementType = this.getElementType();
    result = result * PRIME + (thisElementType == null ? 43 : thisElementType.hashCode());
    final Object thisName = this.getName();
    result = result * PRIME + (thisName == null ? 43 : thisName.hashCode());
    return result;
  }

  public static class AttributeTestElement extends TestElement {

    /**
     * Excluded from JSON.
     */
    @JsonIgnore
    private DomainAttribute attribute;

    /**
     * Calls super constructor with {@link TestElementType#ATTRIBUTE}.
     * @param fullCode perspective attribute full code
     */
    public AttributeTestElement(DomainAttribute attribute, String fullCode) {
      // The full code becomes the name, so the id is "attribute@" followed by it. The expected
      // value starts as null.
      super(TestElementType.ATTRIBUTE, fullCode, null);
      this.attribute = attribute;
    }

    public DomainAttribute getAttribute() {
      return attribute;
    }

  }

}
