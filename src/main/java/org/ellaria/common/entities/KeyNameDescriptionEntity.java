/*
 * Adds a description to the key-and-name entity by calling the parent's output methods first and
 * then appending the description, so each format lists key, name, description in that order.
 */
package org.ellaria.common.entities;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class KeyNameDescriptionEntity extends KeyNameEntity {

  protected String description;

  public KeyNameDescriptionEntity() {
  }

  public KeyNameDescriptionEntity(String key, String name, String description) {
    super(key, name);
    this.description = description;
  }

  /**
   * Reads the "key", "name" and "description" keys, the key as a string.
   */
  public KeyNameDescriptionEntity(JSONObject json) {
    this(JsonUtils.getString(json, "key"),
        JsonUtils.getString(json, "name"),
        JsonUtils.getString(json, "description"));
  }

  @Override
  public void appendFormattedOutput(StringBuilder builder) {
    super.appendFormattedOutput(builder);
    PrettyUtils.appendLine(builder, "Description", getDescription());

  }

  /**
   * Passes the same level to the parent so all three lines share one indentation.
   */
  @Override
  public void appendFormattedOutput(StringBuilder builder, int level) {
    super.appendFormattedOutput(builder, level);
    PrettyUtils.appendLine(builder, "Description", getDescription(), level);

  }

  /**
   * Built from the parent's two columns plus a third, which keeps it in step with appendCsv.
   */
  public static void appendCsvHeader(StringBuilder builder) {
    KeyNameEntity.appendCsvHeader(builder);
    builder.append(",\"Description\"");
  }

  @Override
  public void appendCsv(StringBuilder builder) {
    super.appendCsv(builder);
    // The parent writes name with no trailing comma, so this comma separates the name column from
    // the description.
    builder.append(',');
    CliUtils.appendDoubleQuoteString(builder, getDescription());
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
