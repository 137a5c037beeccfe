/*
 * Describes the outcome of importing one tag. It combines the status and message held by
 * ImportResult with the action taken and the tag's name. The constructor is package-private, so
 * code outside this package creates instances only through builder().
 */
package pl.dormezo.mpp.imports.category;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import pl.dormezo.mpp.imports.GeneralImportStatus;
import pl.dormezo.mpp.imports.ImportResult;

/**
 * DTO wyniku importu tagów
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class TagImportResult extends ImportResult {

  /**
   * The facade sets this only for OK results. For SKIP and ERROR results, action stays null.
   */
  public enum Action {
    CREATED, UPDATED
  }

  private final Action action;

  /**
   * Holds the tag's name as given in the import.
   */
  private final String categoryCode;

  TagImportResult(GeneralImportStatus importStatus, String message, Action action, String categoryCode) {
    super(importStatus);
    this.action = action;
    this.categoryCode = categoryCode;
    // The message is applied through the inherited setter after the superclass is constructed, and
    // it may be null.
    setMessage(message);
  }

  public static TagImportResultBuilder builder() {
    return new TagImportResultBuilder();
  }

  @ToString
  public static class TagImportResultBuilder {

    private GeneralImportStatus importStatus;
    private String message;
    private Action action;
    private String categoryCode;

    TagImportResultBuilder() {
    }

    public TagImportResultBuilder importStatus(final GeneralImportStatus importStatus) {
      this.importStatus = importStatus;
      return this;
    }

    public TagImportResultBuilder message(final String message) {
      this.message = message;
      return this;
    }

    public TagImportResultBuilder action(final Action action) {
      this.action = action;
      return this;
    }

    public TagImportResultBuilder categoryCode(final String categoryCode) {
      this.categoryCode = categoryCode;
      return this;
    }

    /**
     * Build object
     * @return object
     */
    public TagImportResult build() {
      // Fields that were never set are passed as null, and no combination of values is checked.
      return new TagImportResult(importStatus, message, action, categoryCode);
    }
  }
}
