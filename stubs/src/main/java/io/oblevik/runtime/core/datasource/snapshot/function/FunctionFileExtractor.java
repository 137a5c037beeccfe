// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.runtime.core.datasource.snapshot.function;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.moandjiezana.toml.Toml;

import pl.dormezo.mpp.snapshot.model.FunctionAttributesModel;

/**
 * Splits a function file into its attribute header and body. The header is a block comment (slash-star ... star-slash) or,
 * for languages with hash comments, a block from "##" to a "##" line; it starts with the "#Full code:" line and holds TOML,
 * with '/' and '\' escaped as '\/' and '\' (and each line prefixed by "# " in the hash form).
 */
public class FunctionFileExtractor {
  private static final Pattern BLOCK = Pattern.compile("\\A/\\*\\R(#Full code:[^\\n]*)\\R(.*?)\\*/\\R?\\R?(.*)\\z", Pattern.DOTALL);
  private static final Pattern HASH = Pattern.compile("\\A##(#Full code:[^\\n]*)\\R(.*?)^##\\R?\\R?(.*)\\z",
      Pattern.DOTALL | Pattern.MULTILINE);
  private static final Pattern ESCAPED = Pattern.compile("\\\\([\\\\/])");

  public FunctionResult readAttributesFromMatcher(Path file) throws IOException {
    String text = Files.readString(file, StandardCharsets.UTF_8);
    boolean hashed = text.startsWith("##");
    Matcher m = (hashed ? HASH : BLOCK).matcher(text);
    if (!m.matches()) {
      if (text.startsWith("/*") || hashed) {
        throw new IllegalStateException("Malformed attribute header in " + file);
      }
      throw new MissingFunctionAttributeException("No attribute header in " + file);
    }
    StringBuilder toml = new StringBuilder();
    boolean inHeader = true;
    for (String line : m.group(2).split("\\R")) {
      if (inHeader) {
        inHeader = !line.startsWith("# IMPORTANT:");
        continue;
      }
      toml.append(hashed && line.startsWith("#") ? line.substring(Math.min(2, line.length())) : line).append('\n');
    }
    String unescaped = ESCAPED.matcher(toml).replaceAll(r -> Matcher.quoteReplacement(r.group(1)));
    FunctionAttributesModel attributes = new Toml().read(unescaped).to(FunctionAttributesModel.class);
    return new FunctionResult(attributes, m.group(3));
  }
}
