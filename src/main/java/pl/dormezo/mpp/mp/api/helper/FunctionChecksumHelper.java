/*
 * Reduces a function to semicolon-separated text and takes an MD5 hash of that text as its
 * fingerprint. The text holds the code, type, region id, region version, category names, argument
 * specs and trimmed body. serialize drives the private write and writeArgumentSpec helpers, which
 * append into one shared StringBuilder. isTheSameContent compares these texts directly, so
 * functions that differ only in fields left out of the text, such as argument descriptions or
 * default values, count as equal.
 */
package pl.dormezo.mpp.mp.api.helper;

import io.oblevik.runtime.utils.hash.DigestAlgorithm;
import io.oblevik.runtime.utils.hash.HashUtils;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.domain.mp.functions.FunctionArgumentDataType;
import pl.dormezo.mpp.mp.api.dto.category.TagDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionImplDto;

/**
 * Generates a fingerprint for a function
 */
public class FunctionChecksumHelper {

  private FunctionChecksumHelper() {
    throw new UnsupportedOperationException("Utility class, should not be instantiated");
  }

  private static final String SEP = ";";

  public static String checksum(FunctionDto f) {
    return HashUtils.hashText(DigestAlgorithm.MD5, serialize(f));
  }

  public static String serialize(FunctionDto f) {
    StringBuilder buf = new StringBuilder();
    //function
    write(buf, "code", f.getCode(), "type", f.getType(), "region", regionId(f), "version",
        f.getRegionVersionNumber());
    // A TreeSet sorts and de-duplicates the names, so the text ignores the order and repetition of
    // categories.
    Set<String> catCodes = new TreeSet<>();
    for (TagDto cat : f.getCategories()) {
      catCodes.add(cat.getName());
    }
    //categories
    for (String catName : catCodes) {
      write(buf, "cat", catName);
    }
    //arguments
    for (FunctionFormalArgumentDto arg : f.getImpl().getArguments()) {
      writeArgumentSpec(buf, arg);
    }
    String body = getFunctionBody(f.getImpl());
    write(buf, "body", body);
    return buf.toString();
  }

  private static String getFunctionBody(FunctionImplDto impl) {
    // A null or whitespace-only body becomes empty and outer whitespace is dropped, so bodies
    // differing only there match.
    return StringUtils.isNotBlank(impl.getBody()) ? impl.getBody().trim() : "";
  }

  private static void writeArgumentSpec(StringBuilder buf, FunctionFormalArgumentDto argument) {
    //#name: name (data type + specifiedClassCanonicalName if present)
    write(buf, "arg");
    FunctionArgumentDataType dataType = argument.getDataType();
    write(buf, argument.getName());
    write(buf, dataType);
    // Only these two data types add a class name; for the others it is left out even if set.
    if (dataType == FunctionArgumentDataType.SPECIFIED_CLASS
            || dataType == FunctionArgumentDataType.EXTERNAL_CLASS) {
      write(buf, argument.getSpecifiedClassCanonicalName());
    }
    //#description (skipped)
    //defaultValue (skipped)
  }

  public static boolean isTheSameContent(FunctionDto f1, FunctionDto f2) {
    return serialize(f1).equals(serialize(f2));
  }

  /**
   * Each element is followed by ';' and a null adds nothing before it, so write(buf, "cat", "A")
   * adds "cat;A;" and a null region id gives "region;;", the same text as an empty value.
   */
  private static void write(StringBuilder buf, Object... elements) {
    for (Object e : elements) {
      if (e != null) {
        buf.append(e);
      }
      buf.append(SEP);
    }
  }

  private static Integer regionId(FunctionDto f) {
    return f.getRegion() != null ? f.getRegion().getId() : null;
  }
}
