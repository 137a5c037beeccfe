package pl.dormezo.mpp.mp.test.arguments;

/**
 * A value given to a test case run: a sandbox (context) argument or a function argument value.
 */
public interface TestArgument {

    String getCode();

    String getType();

    String getValue();

    void setValue(String value);
}
