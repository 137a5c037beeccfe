// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.config;

import io.oblevik.persistence.model.def.BundleDef;
import io.oblevik.persistence.sandbox.GmoSandboxAttribute;
import io.oblevik.persistence.sandbox.GmoSandboxEntity;

/**
 * Prints a definition in the text form read by {@link DefinitionParser}:
 * <pre>
 * root type Policy table GMO_POLICY "description" {
 *   holder : Person column HOLDER gmo DB_COLUMN "description" suggest "provider" "settings";
 *   risks : Risk[];
 * }
 * </pre>
 * The standard printer puts each type on one line, the pretty printer each attribute on its own line.
 */
public class DefinitionPrinter {
  private final BundleDef def;
  private final boolean pretty;

  private DefinitionPrinter(BundleDef def, boolean pretty) {
    this.def = def;
    this.pretty = pretty;
  }

  public static DefinitionPrinter standardPrinter(BundleDef def) {
    return new DefinitionPrinter(def, false);
  }

  public static DefinitionPrinter prettyPrinter(BundleDef def) {
    return new DefinitionPrinter(def, true);
  }

  public String print() {
    StringBuilder sb = new StringBuilder();
    for (GmoSandboxEntity e : def.getEntities()) {
      if (sb.length() > 0) {
        sb.append(pretty ? "\n\n" : "\n");
      }
      sb.append(e.isRoot() ? "root type " : "type ").append(e.getName());
      e.getTableName().ifPresent(t -> sb.append(" table ").append(t));
      quoted(sb, e.getDesc()).append(" {");
      for (GmoSandboxAttribute a : e.getAttributes()) {
        sb.append(pretty ? "\n  " : " ").append(a.getName()).append(" : ").append(a.getType()).append(a.isCollection() ? "[]" : "");
        if (a.getColumnName() != null) {
          sb.append(" column ").append(a.getColumnName());
        }
        if (a.getGmoBinding() != null) {
          sb.append(" gmo ").append(a.getGmoBinding());
        }
        quoted(sb, a.getDescription());
        if (a.getSuggestedValue() != null) {
          quoted(sb.append(" suggest"), a.getSuggestedValue().getValueProviderName());
          quoted(sb, a.getSuggestedValue().getValueProviderSettings());
        }
        sb.append(';');
      }
      sb.append(pretty && !e.getAttributes().isEmpty() ? "\n}" : " }");
    }
    return sb.toString();
  }

  private static StringBuilder quoted(StringBuilder sb, String text) {
    if (text != null) {
      sb.append(" \"").append(text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r"))
          .append('"');
    }
    return sb;
  }
}
