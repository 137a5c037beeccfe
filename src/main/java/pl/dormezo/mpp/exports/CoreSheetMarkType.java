package pl.dormezo.mpp.exports;

/**
 * Typ znacznika wyeksportowanego arkusza.
 */
public enum CoreSheetMarkType {

  /**
   * Arkusz wyeksportowany z tabeli decyzyjnej.
   */
  DECISION_TABLE,

  /**
   * Arkusz wyeksportowany z funkcji.
   */
  FUNCTION
}
