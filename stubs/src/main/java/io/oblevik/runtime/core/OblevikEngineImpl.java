// Stand-in for the rules-engine runtime library io.oblevik.runtime (not served by any registry).
package io.oblevik.runtime.core;

import io.oblevik.runtime.constants.ReferencePrefix;
import io.oblevik.runtime.core.domain.MpDomainCache;
import io.oblevik.runtime.engine.core.ParamEngineRuntimeConfig;
import io.oblevik.runtime.engine.core.context.ParamContext;
import io.oblevik.runtime.engine.core.function.FunctionCache;
import io.oblevik.runtime.engine.core.output.MultiValue;
import io.oblevik.runtime.engine.core.output.ParamValue;
import io.oblevik.runtime.engine.core.output.ParamValueImpl;
import io.oblevik.runtime.engine.core.parameter.Level;
import io.oblevik.runtime.engine.core.prepared.PreparedParamCache;
import io.oblevik.runtime.engine.core.prepared.PreparedParameter;
import io.oblevik.runtime.engine.core.type.Type;
import io.oblevik.runtime.engine.core.type.ValueHolder;
import io.oblevik.runtime.engine.types.date.SimpleDateFormatPool;
import io.oblevik.runtime.exception.OblevikRuntimeException;
import io.oblevik.runtime.flow.FlowInvoker;
import io.oblevik.runtime.flow.FlowPrefix;
import io.oblevik.runtime.flow.FlowResult;
import io.oblevik.runtime.flow.dto.FlowDto;
import io.oblevik.runtime.flow.dto.FlowDtoConverter;
import io.oblevik.runtime.function.FunctionType;
import io.oblevik.runtime.invoker.PythonFunctionInvoker;
import io.oblevik.runtime.model.DomainObject;
import io.oblevik.runtime.model.GroovyFunction;
import io.oblevik.runtime.model.MpParameter;
import io.oblevik.runtime.model.ParameterLevel;
import io.oblevik.runtime.model.PythonFunction;
import io.oblevik.runtime.model.RhinoFunction;
import io.oblevik.runtime.model.ScriptFunction;
import io.oblevik.runtime.profiler.engine.EngineProfiler;
import io.oblevik.runtime.utils.hash.DigestAlgorithm;
import io.oblevik.runtime.utils.hash.HashUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OblevikEngineImpl implements OblevikEngine {
  private static final String PROP = "prop:";
  private final OblevikEngineFactory factory;
  private final EngineLoader loader;
  private final PreparedParamCache paramCache;
  private final FunctionCache functionCache = new FunctionCache();
  private final EffectiveVersionResolver versions;

  OblevikEngineImpl(OblevikEngineFactory factory, EngineLoader loader, PreparedParamCache paramCache) {
    this.factory = factory;
    this.loader = loader;
    this.paramCache = paramCache;
    this.versions = factory.getEffectiveVersionResolver();
  }

  @Override
  public ParamValue get(String uid, ParamContext ctx) {
    long start = System.currentTimeMillis();
    PreparedParameter pp = paramCache.get(uid);
    if (pp == null) {
      pp = loader.loadParameter(uid);
      EngineProfiler.PARAMETER.getLoadProfiler().addTime(uid, System.currentTimeMillis() - start);
      if (pp.isCacheable()) {
        paramCache.put(uid, pp);
      }
    }
    ParamValue v = evaluate(pp, ctx);
    EngineProfiler.PARAMETER.getInvokeProfiler().addTime(uid, System.currentTimeMillis() - start);
    return v.size() == 0 && !factory.isValueNeverNull() ? null : v;
  }

  private ParamValue evaluate(PreparedParameter pp, ParamContext ctx) {
    MpParameter p = (MpParameter) pp.getMetadata();
    List<Level> levels = p.getLevels();
    int in = p.getInputLevels();
    Object[] inputs = new Object[in];
    for (int i = 0; i < in; i++) {
      inputs[i] = levelValue((ParameterLevel) levels.get(i), ctx);
    }
    ctx.setLevelValues(Arrays.stream(inputs).map(v -> new Object[] {v}).toArray(Object[][]::new));
    Map<String, Integer> index = new HashMap<>();
    for (int j = in; j < levels.size(); j++) {
      index.put(levels.get(j).getName(), j - in);
    }
    Collection<List<String>> hits = p.isDistinct() ? new LinkedHashSet<>() : new ArrayList<>();
    for (String[] row : pp.getRows()) {
      boolean ok = true;
      for (int i = 0; i < in && ok; i++) {
        ok = matches(i < row.length ? row[i] : null, inputs[i], (ParameterLevel) levels.get(i));
      }
      if (ok) {
        List<String> out = new ArrayList<>();
        for (int j = in; j < levels.size(); j++) {
          out.add(j < row.length ? row[j] : null);
        }
        hits.add(out);
      }
    }
    MultiValue[] rows = new MultiValue[hits.size()];
    int r = 0;
    for (List<String> out : hits) {
      Object[] cells = new Object[out.size()];
      for (int j = 0; j < cells.length; j++) {
        cells[j] = toCell(out.get(j), (ParameterLevel) levels.get(in + j), p.getArraySeparator(), ctx);
      }
      rows[r++] = new MultiValue(cells, index);
    }
    return new ParamValueImpl(rows);
  }

  private Object levelValue(ParameterLevel level, ParamContext ctx) {
    String source = level.getLevelCreator();
    if (source == null || source.isBlank()) {
      return null;
    }
    Object v = ReferencePrefix.isReference(source) ? factory.getDecodingStrategy().decode(source, ctx, factory.getLevelCreatorInterceptor()) : ctx.get(source);
    if (v == OblevikContext.SKIP_PARENT) {
      return null;
    }
    if (v instanceof ValueHolder) {
      return ((ValueHolder<?>) v).getValue();
    }
    return v instanceof ParamValue ? ((ParamValue) v).get() : v;
  }

  private Object toCell(String cell, ParameterLevel level, char sep, ParamContext ctx) {
    Type type = typeOf(level.getType());
    if (level.isArray()) {
      String[] parts = cell == null || cell.isEmpty() ? new String[0] : cell.split(Pattern.quote(String.valueOf(sep)), -1);
      Object[] arr = type.newArray(parts.length);
      for (int i = 0; i < parts.length; i++) {
        arr[i] = type.decode(parts[i].trim());
      }
      return arr;
    }
    if (ReferencePrefix.isReference(cell)) {
      cell = str(factory.getDecodingStrategy().decode(cell, ctx, factory.getLevelCreatorInterceptor()));
    }
    return cell == null && !"string".equalsIgnoreCase(level.getType()) ? type.decode("") : type.decode(cell);
  }

  private static Type typeOf(String type) {
    switch (type == null ? "string" : type.toLowerCase()) {
      case "integer":
        return OblevikContext.getIntegerType();
      case "number":
      case "decimal":
        return OblevikContext.getNumberType();
      case "boolean":
        return OblevikContext.getBooleanType();
      case "date":
      case "localdate":
        return OblevikContext.getDateType();
      case "datetime":
      case "localdatetime":
        return OblevikContext.getDatetimeType();
      default:
        return OblevikContext.getStringType();
    }
  }

  private static String str(Object v) {
    if (v instanceof ValueHolder) {
      return ((ValueHolder<?>) v).getString();
    }
    if (v instanceof ParamValue) {
      return str(((ParamValue) v).get());
    }
    if (v instanceof Date) {
      return SimpleDateFormatPool.get("yyyy-MM-dd HH:mm:ss").format((Date) v);
    }
    if (v instanceof BigDecimal) {
      return ((BigDecimal) v).toPlainString();
    }
    if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !Double.isInfinite((Double) v)) {
      return String.valueOf(((Double) v).longValue());
    }
    return v == null ? null : v.toString();
  }

  private boolean matches(String cell, Object input, ParameterLevel level) {
    if (input instanceof Collection || input instanceof Object[]) {
      Collection<?> all = input instanceof Collection ? (Collection<?>) input : Arrays.asList((Object[]) input);
      return all.stream().anyMatch(i -> matches(cell, i, level));
    }
    if (cell == null || cell.isBlank() || "*".equals(cell.trim())) {
      return true;
    }
    String value = str(input);
    String pattern = cell;
    if (level.isReverseMatcher()) {
      pattern = value;
      value = cell;
      if (pattern == null) {
        return false;
      }
    }
    String m = level.getMatcher() == null ? "default" : level.getMatcher().toLowerCase();
    String type = level.getType();
    switch (m) {
      case "in":
        for (String p : pattern.split("[,;|]")) {
          if (cmp(p.trim(), value, type) == 0) {
            return true;
          }
        }
        return false;
      case "not":
        return cmp(pattern, value, type) != 0;
      case "between": {
        String[] b = pattern.contains("..") ? pattern.split("\\.\\.", 2) : pattern.split(";", 2);
        return b.length == 2 && (b[0].isBlank() || cmp(b[0].trim(), value, type) <= 0) && (b[1].isBlank() || cmp(b[1].trim(), value, type) >= 0);
      }
      case "like":
        return value != null && value.matches(pattern.replace(".", "\\.").replace("*", ".*").replace("?", "."));
      case "gt":
        return cmp(pattern, value, type) < 0;
      case "ge":
        return cmp(pattern, value, type) <= 0;
      case "lt":
        return cmp(pattern, value, type) > 0;
      case "le":
        return cmp(pattern, value, type) >= 0;
      default:
        return cmp(pattern.trim(), value, type) == 0;
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private static int cmp(String pattern, String value, String type) {
    if (value == null) {
      return 1;
    }
    try {
      ValueHolder a = typeOf(type).decode(pattern.trim());
      ValueHolder b = typeOf(type).decode(value.trim());
      if (a.getValue() instanceof BigDecimal) {
        return ((BigDecimal) a.getValue()).compareTo((BigDecimal) b.getValue());
      }
      return a.compareTo(b);
    } catch (RuntimeException e) {
      return pattern.compareTo(value);
    }
  }

  @Override
  public Object call(String uid, ParamContext ctx, Object... args) {
    if (uid.startsWith(PROP)) {
      Object v = ctx.get(uid.substring(PROP.length()));
      return v == OblevikContext.SKIP_PARENT ? null : v;
    }
    long start = System.currentTimeMillis();
    Object f = functionCache.get(uid);
    if (f == null) {
      Map<String, Object> r = loader.loadFunction(uid, null);
      int fid = ((Number) r.get("fid")).intValue();
      int iid = ((Number) r.get("iid")).intValue();
      String code = (String) r.get("code");
      String argNames = (String) r.get("args");
      String body = (String) r.get("body");
      switch (FunctionType.of((String) r.get("ftype"))) {
        case GROOVY:
          f = new GroovyFunction(fid, iid, code, argNames, body);
          break;
        case PYTHON:
          f = new PythonFunction(fid, iid, code, argNames, body);
          break;
        case RHINO:
          f = new RhinoFunction(fid, iid, code, argNames, body);
          break;
        default:
          throw new OblevikRuntimeException("Not a function: " + uid);
      }
      functionCache.put(uid, fid, f);
      EngineProfiler.FUNCTION.getLoadProfiler().addTime(uid, System.currentTimeMillis() - start);
    }
    Object[] full = new Object[args.length + 1];
    full[0] = ctx;
    System.arraycopy(args, 0, full, 1, args.length);
    ScriptFunction sf = (ScriptFunction) f;
    try {
      if (sf instanceof GroovyFunction) {
        return factory.getGroovyFunctionInvoker().invoke(sf, full);
      }
      if (sf instanceof PythonFunction) {
        PythonFunctionInvoker py = factory.getPythonFunctionInvoker().orElseThrow(() -> new OblevikRuntimeException("Python functions are not supported"));
        return py.invoke(sf, full);
      }
      return factory.getRhinoFunctionInvoker().invoke(sf, full);
    } finally {
      EngineProfiler.FUNCTION.getInvokeProfiler().addTime(uid, System.currentTimeMillis() - start);
    }
  }

  @Override
  public FlowResult flow(String uid, ParamContext ctx, Object... args) {
    Object f = functionCache.get("flow|" + uid);
    if (f == null) {
      Map<String, Object> r = loader.loadFunction(uid, FlowPrefix.withPrefix(new EngineLoader.Uid(uid).code));
      f = FlowDtoConverter.convertToDto((String) r.get("body"));
      functionCache.put("flow|" + uid, ((Number) r.get("fid")).intValue(), f);
    }
    FlowInvoker invoker = factory.getFlowInvoker();
    return invoker.invoke((FlowDto) f, ctx, args);
  }

  @Override
  public DomainObject getDomain(String profile, String path) {
    MpDomainCache cache = factory.getDomainCache();
    if (cache == null) {
      throw new OblevikRuntimeException("domain cache is not enabled");
    }
    return cache.getDomain(profile, path);
  }

  public ParamEngineRuntimeConfig runtimeConfiguration() {
    return new ParamEngineRuntimeConfig(functionCache, paramCache);
  }

  public void setEffectiveVersion(String region, String version) {
    versions.setVersion(null, region, version);
  }

  public void setEffectiveVersion(String profile, String region, String version) {
    versions.setVersion(profile, region, version);
  }

  public void setEffectiveDate(Date date) {
    versions.setEffectiveDate(date);
  }

  public void clearEffectiveVersion(String region) {
    versions.clearVersion(null, region);
  }

  public void clearEffectiveVersion(String profile, String region) {
    versions.clearVersion(profile, region);
  }

  public void clearEffectiveVersions() {
    versions.clearVersions();
  }

  public void clearEffectiveDate() {
    versions.clearEffectiveDate();
  }

  public void clearEffectiveSetup() {
    versions.clearVersions();
    versions.clearEffectiveDate();
  }

  public List<String> getProfiles() {
    return loader.query("select code from @domain_profile order by code").stream().map(r -> (String) r.get("code")).collect(Collectors.toList());
  }

  public Set<String> getExistingProfiles() {
    return new LinkedHashSet<>(getProfiles());
  }

  public String getDigest(io.oblevik.runtime.model.Type type, String code) {
    if (type == io.oblevik.runtime.model.Type.PARAMETER) {
      List<Map<String, Object>> r = loader.query("select digest from @parameter where $name = ? and worksessionid = 0 and $archive = 0", code);
      return r.isEmpty() ? null : (String) r.get(0).get("digest");
    }
    String name = type == io.oblevik.runtime.model.Type.FLOW ? FlowPrefix.withPrefix(code) : code;
    List<Map<String, Object>> r = loader.query("select impl.args, impl.$body as body from @hyp_function f inner join @functionimpl impl"
        + " on f.implementation_id = impl.id where f.$name = ? and f.worksessionid = 0 and f.$archive = 0", name);
    return r.isEmpty() ? null : HashUtils.hashText(DigestAlgorithm.MD5, r.get(0).get("args") + "\n" + r.get(0).get("body"));
  }
}
