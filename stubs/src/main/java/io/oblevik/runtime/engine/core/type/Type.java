// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.core.type;

import java.lang.reflect.Array;
import java.util.function.Function;

public class Type {
  private final Class<? extends ValueHolder> holderClass;
  private final Function<String, ValueHolder> decoder;

  @SuppressWarnings("rawtypes")
  public Type(Class<? extends ValueHolder> holderClass, Function<String, ValueHolder> decoder) {
    this.holderClass = holderClass;
    this.decoder = decoder;
  }

  public Object[] newArray(int size) {
    return (Object[]) Array.newInstance(holderClass, size);
  }

  @SuppressWarnings("rawtypes")
  public ValueHolder decode(String text) {
    return text == null ? null : decoder.apply(text);
  }
}
