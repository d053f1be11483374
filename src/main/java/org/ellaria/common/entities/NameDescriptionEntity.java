/*
 * Pairs a name, passed up to the name-only parent constructor, with a description, and writes both
 * in name-then-description order for CSV and pretty output.
 */
package org.ellaria.common.entities;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class NameDescriptionEntity extends NameEntity {

  protected String name;
  protected String description;

  public NameDescriptionEntity(String name, String description) {
    super(name);
    this.description = description;
  }

  /**
   * Reads the "name" and "description" keys as strings and passes them to the two-argument
   * constructor.
   */
  public NameDescriptionEntity(JSONObject json) {
    this(JsonUtils.getString(json, "name"),
        JsonUtils.getString(json, "description"));

  }

  public static void appendCsvHeader(StringBuilder builder) {
    builder.append("\"Name\",\"Description\"");
  }

  /**
   * Two quoted columns matching appendCsvHeader; only the first carries a trailing comma.
   */
  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
    CliUtils.appendDoubleQuoteString(builder, getDescription());
  }

  @Override
  public void appendFormattedOutput(StringBuilder builder) {
    PrettyUtils.appendLine(builder, "Name", getName());
    PrettyUtils.appendLine(builder, "Description", getDescription());
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
