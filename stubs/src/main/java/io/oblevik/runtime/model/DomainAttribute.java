// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.model;

import io.oblevik.runtime.constants.ReferencePrefix;
import io.oblevik.runtime.core.EmptyParamValue;
import io.oblevik.runtime.core.domain.AttributeValueProvider;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.bool.BooleanHolder;
import io.oblevik.runtime.engine.types.date.DateHolder;
import io.oblevik.runtime.engine.types.integer.IntegerHolder;
import io.oblevik.runtime.engine.types.number.NumberHolder;
import io.oblevik.runtime.engine.types.string.StringHolder;
import io.oblevik.runtime.exception.OblevikIllegalStateException;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.rhino.value.RhinoMultiValue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** An attribute value of a domain element: a literal, or a parameter, function or flow evaluated through the engine. */
public class DomainAttribute {
  private final DomainAttributeDto attribute;
  private final DomainObjectImpl domainObject;
  private final AttributeValueProvider valueProvider;

  public DomainAttribute(DomainAttributeDto attribute, DomainObjectImpl domainObject, AttributeValueProvider valueProvider) {
    this.attribute = attribute;
    this.domainObject = domainObject;
    this.valueProvider = valueProvider;
  }

  public int getId() {
    return attribute.getId();
  }

  public String getCode() {
    return attribute.getCode();
  }

  public String getName() {
    return attribute.getName();
  }

  public String getDescription() {
    return attribute.getDescription();
  }

  public String getType() {
    return attribute.getType();
  }

  public Type getRawType() {
    return attribute.getRawType();
  }

  public String getRawValue() {
    return attribute.getRawValue();
  }

  public DomainObjectImpl getDomainObject() {
    return domainObject;
  }

  public DomainAttributeDto getAttribute() {
    return attribute;
  }

  /** A literal starting with a reference prefix ("$p code", "$f code") is read as that parameter or function. */
  public ParamValue getValue(ParamContext ctx) {
    Type type = getRawType() == null ? Type.LITERAL : getRawType();
    String ref = getRawValue();
    if (type == Type.LITERAL && ReferencePrefix.isReference(ref)) {
      type = ref.startsWith(ReferencePrefix.PARAMETER) ? Type.PARAMETER : Type.FUNCTION;
      ref = ref.substring(ReferencePrefix.PARAMETER.length()).trim();
    }
    if (type == Type.LITERAL) {
      return toValue(ref);
    }
    if (valueProvider == null) {
      throw new OblevikIllegalStateException("no attribute value provider for " + domainObject.getPath() + "{" + getCode() + "}");
    }
    return toValue(valueProvider.getValue(type.name(), ref, ctx));
  }

  private static ParamValue toValue(Object v) {
    if (v == null) {
      return new EmptyParamValue();
    }
    if (v instanceof ParamValue) {
      return (ParamValue) v;
    }
    if (v instanceof RhinoMultiValue) {
      return new ParamValueImpl(((RhinoMultiValue) v).raw());
    }
    Map<String, Integer> index = new LinkedHashMap<>();
    Object[] cells = {holder(v)};
    if (v instanceof FlowResult) {
      Map<String, Object> result = ((FlowResult) v).getResult();
      cells = new Object[result.size()];
      for (Map.Entry<String, Object> e : result.entrySet()) {
        index.put(e.getKey(), index.size());
        cells[index.size() - 1] = holder(e.getValue());
      }
    }
    return new ParamValueImpl(new MultiValue[] {new MultiValue(cells, index)});
  }

  private static ValueHolder<?> holder(Object v) {
    if (v instanceof ValueHolder) {
      return (ValueHolder<?>) v;
    }
    if (v instanceof Date) {
      return new DateHolder((Date) v);
    }
    if (v instanceof Boolean) {
      return new BooleanHolder((Boolean) v);
    }
    if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
      return new IntegerHolder(((Number) v).intValue());
    }
    if (v instanceof Number) {
      return new NumberHolder(new BigDecimal(v.toString()));
    }
    return new StringHolder(v == null ? null : v.toString());
  }

  @Override
  public String toString() {
    return getCode() + "=" + getRawType() + ":" + getRawValue();
  }
}
