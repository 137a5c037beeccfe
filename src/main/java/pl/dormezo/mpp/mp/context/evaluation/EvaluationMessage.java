/*
 * A typed text entry produced during an evaluation, with a millisecond timestamp that format()
 * prints as a date before the text.
 */
package pl.dormezo.mpp.mp.context.evaluation;

import io.oblevik.runtime.utils.DateFormatUtils;

import java.util.Date;

public class EvaluationMessage {
  private final EvaluationMessageType type;
  private final String message;
  /**
   * This is not final and the two-argument constructor leaves it at 0, so format() then prints the
   * epoch start.
   */
  private long timestamp;

  public String format() {
    return String.format("[%s]%s", DateFormatUtils.formatDateTimeWithMillis(new Date(timestamp)), message);
  }

  public EvaluationMessage(EvaluationMessageType type, String message, long timestamp) {
    this.type = type;
    this.message = message;
    this.timestamp = timestamp;
  }

  public EvaluationMessage(EvaluationMessageType type, String message) {
    this.type = type;
    this.message = message;
  }

  public EvaluationMessageType getType() {
    return this.type;
  }

  public String getMessage() {
    return this.message;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public String toString() {
    return "EvaluationMessage(type=" + this.getType() + ", message=" + this.getMessage() + ")";
  }
}
