// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.config;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandboxAttribute;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;
import io.oblevik.persistence.sandbox.GmoSandboxSuggestedValue;
import io.oblevik.persistence.sandbox.SandboxAttrGmoPersistence;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses the text form written by {@link DefinitionPrinter}; whitespace and line breaks are free. */
public class DefinitionParser {
  private static final Pattern TOKEN = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|\\[\\]|[{};:]|[^\\s{};:\"\\[\\]]+");
  private final List<String> tokens = new ArrayList<>();
  private int pos;

  public DefinitionParser(String text) {
    Matcher m = TOKEN.matcher(text);
    while (m.find()) {
      tokens.add(m.group());
    }
  }

  public BundleDef parse() {
    List<GmoSandboxEntity> entities = new ArrayList<>();
    while (pos < tokens.size()) {
      boolean root = accept("root");
      expect("type");
      String name = word();
      String table = accept("table") ? word() : null;
      GmoSandboxEntity entity = new GmoSandboxEntity(0, name, isString() ? string() : null, root, table);
      expect("{");
      while (!accept("}")) {
        entity.getAttributes().add(attribute());
      }
      entities.add(entity);
    }
    return new BundleDef(entities);
  }

  private GmoSandboxAttribute attribute() {
    String name = word();
    expect(":");
    String type = word();
    boolean collection = accept("[]");
    String column = null;
    String gmo = SandboxAttrGmoPersistence.NO.name();
    String desc = null;
    GmoSandboxSuggestedValue suggested = null;
    while (!accept(";")) {
      if (accept("column")) {
        column = word();
      } else if (accept("gmo")) {
        gmo = SandboxAttrGmoPersistence.valueOf(word()).name();
      } else if (accept("suggest")) {
        suggested = new GmoSandboxSuggestedValue(string(), isString() ? string() : null);
      } else {
        desc = string();
      }
    }
    GmoSandboxAttribute attr = new GmoSandboxAttribute(0, name, desc, type, collection, column, gmo);
    attr.setSuggestedValue(suggested);
    return attr;
  }

  private String next() {
    if (pos >= tokens.size()) {
      throw new OblevikPersistenceException("Unexpected end of definition");
    }
    return tokens.get(pos++);
  }

  private boolean accept(String token) {
    if (pos < tokens.size() && tokens.get(pos).equals(token)) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(String token) {
    if (!accept(token)) {
      throw new OblevikPersistenceException("Expected '" + token + "' at token " + pos + ", found: "
          + (pos < tokens.size() ? tokens.get(pos) : "end of definition"));
    }
  }

  private boolean isString() {
    return pos < tokens.size() && tokens.get(pos).startsWith("\"");
  }

  private String word() {
    String t = next();
    if (t.startsWith("\"") || t.length() == 1 && "{};:".contains(t) || t.equals("[]")) {
      throw new OblevikPersistenceException("Expected a name at token " + (pos - 1) + ", found: " + t);
    }
    return t;
  }

  private String string() {
    if (!isString()) {
      throw new OblevikPersistenceException("Expected a quoted text at token " + pos);
    }
    String t = next();
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i < t.length() - 1; i++) {
      char c = t.charAt(i);
      if (c == '\\') {
        c = t.charAt(++i);
        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
