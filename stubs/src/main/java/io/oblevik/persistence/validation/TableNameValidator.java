// Stand-in for the rules-engine runtime library (not served by any registry).
package io.oblevik.persistence.validation;

import io.oblevik.persistence.exception.OblevikPersistenceException;

import java.util.regex.Pattern;

/** GMO table names must be plain SQL identifiers. */
public final class TableNameValidator {
  private static final Pattern NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,49}");

  private TableNameValidator() {
  }

  public static void validateTableName(String tableName) {
    if (tableName == null || !NAME.matcher(tableName).matches()) {
      throw new OblevikPersistenceException("Invalid table name: " + tableName);
    }
  }
}
