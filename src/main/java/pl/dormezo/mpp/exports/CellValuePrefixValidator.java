/*
 * Blocks export cell text that starts with a character spreadsheet programs may read as a formula
 * or control input, such as "=A1"; null, empty and any text NUMBER_TYPE can decode pass. A failure
 * throws ForbiddenExportValuePrefixException with the offending value in its message.
 */
package pl.dormezo.mpp.exports;

import com.google.common.collect.Sets;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.engine.types.number.NumberType;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellValuePrefixValidator {

  private static final Logger log = LoggerFactory.getLogger(CellValuePrefixValidator.class);

  public static final Set<Character> FORBIDDEN_PREFIXES = Sets.newHashSet('=', '+', '-', '@', '\t', '\r');

  private static final NumberType NUMBER_TYPE = new NumberType();

  public static void validate(String value) {
    if (StringUtils.isEmpty(value)){
      return;
    }
    if (isNumber(value)){
      return;
    }
    if (FORBIDDEN_PREFIXES.contains(value.charAt(0))){
      throw new ForbiddenExportValuePrefixException(Messages.message("export.cell-value.invalid-prefix", value));
    }
  }

  private static boolean isNumber(String value) {
    try {
      NUMBER_TYPE.decode(value);
      return true;
    } catch (Exception e){
      log.trace("Cell value {} is not a number.", value);
      return false;
    }
  }


}
