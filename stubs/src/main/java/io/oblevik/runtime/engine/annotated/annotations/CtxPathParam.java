// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.engine.annotated.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface CtxPathParam {
  CtxAttrType[] allowed() default {};

  CtxAttrType[] unrecommended() default {};

  enum CtxAttrType {
    VALUE("value"), NODE("node"), COLLECTION("collection");

    private final String description;

    CtxAttrType(String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }
}
