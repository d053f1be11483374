/*
 * Adds a description to the string-id-and-name entity and writes id, name and description in that
 * order for pretty output and CSV, matching the three columns of appendCsvHeader.
 */
package org.ellaria.common.entities;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class StringIdNameDescriptionEntity extends StringIdNameEntity {

  protected String description;

  public StringIdNameDescriptionEntity() {
  }

  public StringIdNameDescriptionEntity(String id, String name, String description) {
    super(id, name);
    this.description = description;
  }

  /**
   * Reads the id with getString, unlike the numeric-id entity, which reads it with getLong.
   */
  public StringIdNameDescriptionEntity(JSONObject json) {
    this(JsonUtils.getString(json, "id"),
        JsonUtils.getString(json, "name"),
        JsonUtils.getString(json, "description"));
  }

  public static void appendCsvHeader(StringBuilder builder) {
    builder.append("\"Id\",\"Name\",\"Description\"");
  }

  @Override
  public void appendFormattedOutput(StringBuilder builder) {
    PrettyUtils.appendLine(builder, "Id", getId());
    PrettyUtils.appendLine(builder, "Name", getName());
    PrettyUtils.appendLine(builder, "Description", getDescription());
  }

  /**
   * The first two columns carry trailing commas and the description closes the row, giving three
   * quoted fields.
   */
  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
    CliUtils.appendDoubleQuoteString(builder, getDescription());
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
