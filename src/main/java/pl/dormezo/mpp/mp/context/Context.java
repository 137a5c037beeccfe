/*
 * Stores named, typed properties in a flat map and answers lookups by dotted path, recording each
 * hit or miss in an evaluation result. A child context shares its parent's property map, result
 * and profile code, and prefixes every lookup with its path, so nested objects are read through
 * chains of sub-contexts over the same map. Before reading a plain property, get asks the
 * inspector, inherited lazily up the parent chain, whether the path is a collection or a sub-path.
 */
package pl.dormezo.mpp.mp.context;

import io.oblevik.runtime.core.OblevikContext;
import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.helper.TypeConverter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.context.evaluation.EvaluationResult;

/**
 * MP context implementation.
 * Supports sub-contexts.
 */
public class Context extends OblevikContext {

  private static final Logger log = LoggerFactory.getLogger(Context.class);
  private static final TypeConverter TYPE = TypeConverter.getInstance();

  private Map<String, ContextProperty> propertyMap = new HashMap<>();
  private EvaluationResult result = new EvaluationResult();

  private Context parent;
  private String path;
  private ContextInspector inspector;
  private String currentProfileCode;

  @SuppressWarnings("WeakerAccess")
  public Context(ContextInspector inspector, String currentProfileCode) {
    super();
    this.inspector = inspector;
    this.currentProfileCode = currentProfileCode;
  }

  @SuppressWarnings("WeakerAccess")
  public Context(Context parent, String path) {
    super();
    this.parent = parent;
    this.path = path;

    if (parent != null) {
      currentProfileCode = parent.currentProfileCode;
      // Because these references are shared, properties set through any context in a chain are
      // visible to all of them, and all record into one result.
      propertyMap = parent.propertyMap;
      result = parent.result;
    }
  }

  //////////////////////////////
  /// context operations
  //////////////////////////////

  public Context set(String propertyName, String type, Object value) {
    // The name is stored as given, without this context's path prefix.
    propertyMap.put(propertyName, new ContextProperty(propertyName, type, value));
    return this;
  }

  public void reset() {
    // Only this context gets the fresh result; sub-contexts created earlier keep the old one.
    result = new EvaluationResult();
    clear();
  }

  public void clear() {
    // The cast passes a null array rather than an array holding one null element.
    setLevelValues((Object[]) null);
  }

  public Object get(String propertyName) {
    String propertyPath = toPath(propertyName);

    // Collection and sub-path checks run before the direct lookup, so a path the inspector reports
    // as either is never read as a plain value.
    if (isCollection(propertyPath)) {
      return getCollection(propertyName);
    }

    if (isSubPath(propertyPath)) {
      log.debug("detected subpath: {}", propertyPath);
      return new Context(this, propertyPath);
    }

    ContextProperty property = propertyMap.get(propertyPath);
    if (property != null) {
      result.markValid(property);
      // A value of "@@ctx" marks a nested object and yields a sub-context at that path instead of
      // the raw value.
      return checkSpecialValues(property, propertyPath);
    }
    else {
      markPropertyAsMissing(propertyPath);
    }

    return null;
  }

  protected Object getNull() {
    return SKIP_PARENT;
  }

  public boolean has(String key) {
    return propertyMap.containsKey(key);
  }

  private Object checkSpecialValues(ContextProperty property, String path) {
    Object propertyValue = property.getValue();

    if ("@@ctx".equals(propertyValue)) {
      return new Context(this, path);
    }
    else {
      return propertyValue;
    }
  }

  private Object getCollection(String propertyName) {
    // For "risks" in a child at "policy" this reads "policy.risks.$size"; if that is absent, the
    // size path is marked missing and null is returned.
    String contextPropertyPath = toPath(propertyName + ".$size");
    ContextProperty sizeProperty = propertyMap.get(contextPropertyPath);

    if (sizeProperty == null) {
      markPropertyAsMissing(contextPropertyPath);
      return null;
    }
    else {
      result.markValid(sizeProperty);
    }

    int size = getSize(sizeProperty);

    return new ContextCollection(this, toPath(propertyName), size);
  }

  private void markPropertyAsMissing(String contextPropertyPath) {
    ContextInspector contextInspector = getInspector();
    // Without an inspector, as after the no-argument constructor, the missing entry gets a null
    // type.
    String type = contextInspector != null ? contextInspector.getType(contextPropertyPath, currentProfileCode) : null;
    result.markMissing(contextPropertyPath, type);
  }

  private int getSize(ContextProperty prop) {
    if (prop != null) {
      return TYPE.toIntegerHolder(prop.getValue());
    }

    return 0;
  }

  private String toPath(String property) {
    if (parent != null) {
      // get hands its full path to new sub-contexts, so the prefixes build up into paths such as
      // "a.b.c".
      return path + "." + property;
    }

    return property;
  }

  private boolean isCollection(String path) {
    ContextInspector contextInspector = getInspector();

    if (contextInspector != null) {
      return contextInspector.isCollection(normalizePath(path), currentProfileCode);
    }

    return false;
  }

  private boolean isSubPath(String path) {
    ContextInspector contextInspector = getInspector();

    if (contextInspector != null) {
      return contextInspector.isSubPath(normalizePath(path), currentProfileCode);
    }

    return false;
  }

  //////////////////////////////
  /// other
  //////////////////////////////

  /**
   * removes collection index access patterns from property path
   */
  String normalizePath(String path) {
    // For example "policy.risks[2].sum" becomes "policy.risks.sum" for inspector queries, while
    // property lookups keep the indexes.
    if (path.contains("[")) {
      String[] tokens = EngineUtil.split(path, '.');
      for (int i = 0; i < tokens.length; i++) {
        String token = tokens[i];
        int bracketIx = token.indexOf('[');
        if (bracketIx > -1) {
          tokens[i] = token.substring(0, bracketIx);
        }
      }
      return StringUtils.join(tokens, '.');
    }
    else {
      return path;
    }
  }

  private ContextInspector getInspector() {
    if (inspector == null && parent != null) {
      inspector = parent.getInspector();
    }

    return inspector;
  }

  public Context() {
    super();
  }

  public EvaluationResult getResult() {
    return result;
  }
}
