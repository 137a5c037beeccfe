/*
 * Contract for turning one function code into a serialized filter string.
 */
package pl.dormezo.hyperon.function.filter;

public interface FunctionFilterSerializator {

    String serialize(String code);
}
