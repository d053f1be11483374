package org.ellaria.common.entities;

/**
 * Root of the entities: each one can write itself as formatted text lines and as a CSV row.
 */
public abstract class AbstractEntity {

  public abstract void appendFormattedOutput(StringBuilder builder);

  public abstract void appendCsv(StringBuilder builder);

  /**
   * Uses a new builder on each call, so no text from earlier calls is carried over.
   */
  public String getFormattedOutput() {
    StringBuilder builder = new StringBuilder();
    appendFormattedOutput(builder);
    return builder.toString();
  }
}
