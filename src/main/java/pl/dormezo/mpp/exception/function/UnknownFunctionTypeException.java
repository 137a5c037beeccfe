/*
 * Reports a function type that could not be handled, either by the DTO class and type text that
 * held it or by the FunctionType value alone.
 */
package pl.dormezo.mpp.exception.function;

import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.function.FunctionType;

import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

public class UnknownFunctionTypeException extends OblevikRuntimeException {

  private static final long serialVersionUID = 6639409427798843203L;

  public UnknownFunctionTypeException(Class<? extends FunctionImplDto> functionImplClass, String functionType){
    // Class.toString adds a "class " prefix, so the text reads "object of class class " followed
    // by the fully qualified name.
    super("unknown function implementation in object of class "
        + functionImplClass
        + " containing function of type "
        + functionType);
  }

  public UnknownFunctionTypeException(FunctionType type){
    super("unknown function type: " + type);
  }
}
