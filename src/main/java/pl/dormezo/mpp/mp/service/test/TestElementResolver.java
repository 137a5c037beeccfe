/*
 * Resolves a column header to a TestElementUid. Text containing "@" is decoded as type@name, and
 * decoded parameters and functions must exist in the user's perspective. Text without "@" is tried
 * first as a function and then as a parameter. Results are cached per text.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.engine.util.EngineUtil;
import io.oblevik.runtime.exception.OblevikRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;
import pl.dormezo.mpp.mp.test.TestElementType;
import pl.dormezo.mpp.mp.test.TestElementUid;

public class TestElementResolver {
  private static final Logger log = LoggerFactory.getLogger(TestElementResolver.class);
  private final PerspectiveProvider perspectiveProvider;
  /**
   * The cache is keyed by text alone, so the profileCode of the first lookup decides later results
   * for that text. A null result is not stored by computeIfAbsent, so failed texts are retried on
   * each call.
   */
  private final Map<String, TestElementUid> cache;

  TestElementResolver(PerspectiveProvider perspectiveProvider) {
    this.perspectiveProvider = perspectiveProvider;
    this.cache = new HashMap<>();
  }

  TestElementUid resolveType(String text) {
    // Passes a null profile code to the perspective lookups.
    return resolveType(text, null);
  }

  TestElementUid resolveType(String text, String profileCode) {
    return cache.computeIfAbsent(text, (txt) -> resolve(txt, profileCode));
  }

  public static TestElementUid decode(String text) {
    // Expects "type@name". Text that does not split into exactly two parts throws
    // OblevikRuntimeException.
    String[] typeName = EngineUtil.split(text, '@');
    if (typeName.length == 2) return createTestElementUid(typeName);
    else throw new OblevikRuntimeException("Inavalid test element pattern: " + text);
  }

  private static TestElementUid createTestElementUid(String[] typeName) {
    TestElementType type = TestElementType.get(typeName[0]);
    String name = typeName[1];
    return new TestElementUid(type, name);
  }

  private TestElementUid resolve(String text, String profileCode) {
    TestElementType type = null;
    String name = text;
    if (text.contains("@")) {
      TestElementUid decoded = decode(text);
      type = decoded.type();
      name = decoded.code();
    }

    // Decoded types other than PARAMETER and FUNCTION skip the perspective checks and are returned
    // as decoded. If TestElementType.get yields null, the name goes through the same detection as
    // text without "@".
    if (type == TestElementType.PARAMETER && !foundParameter(name, profileCode)) {
      log.warn("parameter not found in user's perspective: {}", name);
      return null;
    }

    if (type == TestElementType.FUNCTION && !foundFunction(name, profileCode)) {
      log.warn("function not found in user's perspective: {}", name);
      return null;
    }

    if (type == null) {
      // A name that exists as both a function and a parameter resolves to FUNCTION.
      if (foundFunction(name, profileCode)) {
        log.trace("recognized {} as function", name);
        type = TestElementType.FUNCTION;
      } else if (foundParameter(name, profileCode)) {
        log.trace("recognized {} as parameter", name);
        type = TestElementType.PARAMETER;
      } else {
        log.warn("element type not recognized: {}", text);
        return null;
      }
    }

    return new TestElementUid(type, name);
  }

  private boolean foundParameter(String code, String profileCode) {
    return perspectiveProvider.getParameter(code, profileCode) != null;
  }

  private boolean foundFunction(String code, String profileCode) {
    return perspectiveProvider.getFunction(code, profileCode) != null;
  }

}
