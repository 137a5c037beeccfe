/*
 * Maps Java types to the short names used in suggestion text: float, double, int and long become
 * "number", other primitives keep their names, String is "str", Object is "obj", any ParamContext
 * subtype is "ctx", and everything else uses its simple name. Arrays recurse on the component type
 * and add "[]", or "..." when last is set, so int[][] as the last parameter gives "number[]...".
 */
package pl.dormezo.mpp.mp.service.function.rhino.suggester.inspector;

import io.oblevik.runtime.engine.core.context.ParamContext;

public abstract class TypeDescriptor {

	public static String describe(Class<?> type) {
		return describe(type, false);
	}

	public static String describe(Class<?> type, boolean last) {
		if (type.isArray()) {
			String suffix = last ? "..." : "[]";
			return describe(type.getComponentType(), false) + suffix;
		}

		if (type.isPrimitive()) {
			if (type == float.class || type == double.class || type == int.class || type == long.class) {
				return "number";
			} else {
				return type.getName();
			}
		}

		if (type == String.class) {
			return "str";
		}

		if (type == Object.class) {
			return "obj";
		}

		if (ParamContext.class.isAssignableFrom(type)) {
			return "ctx";
		}

		return type.getSimpleName();
	}
}
