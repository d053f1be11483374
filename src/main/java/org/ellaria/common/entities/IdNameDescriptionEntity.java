/*
 * Extends the id-and-name entity with a free-text description and writes all three fields in the
 * same order for pretty output, CSV rows and a JSON object. Static helpers write a matching
 * three-column CSV header or three blank fields, so a caller writes the header once and then one
 * appendCsv call per entity. Lookup by description scans a list in order and returns the first
 * match.
 */
package org.ellaria.common.entities;

import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class IdNameDescriptionEntity extends IdNameEntity {

  protected String description;

  public IdNameDescriptionEntity() {
  }

  public IdNameDescriptionEntity(Long id, String name, String description) {
    super(id, name);
    this.description = description;
  }

  /**
   * Reads the "id", "name" and "description" keys and hands them to the three-argument
   * constructor, so these key names must match the ones getJson writes.
   */
  public IdNameDescriptionEntity(JSONObject json) {
    this(JsonUtils.getLong(json, "id"),
        JsonUtils.getString(json, "name"),
        JsonUtils.getString(json, "description"));
  }

  public static void appendCsvHeader(StringBuilder builder) {
    builder.append("\"Id\",\"Name\",\"Description\"");
  }

  public static void appendEmptyFields(StringBuilder builder) {
    CliUtils.appendEmptyFields(builder, 3);
  }

  /**
   * Delegates with level 0, the outermost indentation passed on to PrettyUtils.
   */
  @Override
  public void appendFormattedOutput(StringBuilder builder) {
    appendFormattedOutput(builder, 0);
  }

  public void appendFormattedOutput(StringBuilder builder, int level) {
    PrettyUtils.appendLine(builder, "Id", getIdString(), level);
    PrettyUtils.appendLine(builder, "Name", getName(), level);
    PrettyUtils.appendLine(builder, "Description", getDescription(), level);
  }

  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
    CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
    // The last column has no trailing comma, so the row ends after three quoted values.
    CliUtils.appendDoubleQuoteString(builder, getDescription());
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public JSONObject getJson() {
    JSONObject json = new JSONObject();

    // The id goes into the JSON as the string from getIdString, not as the Long itself.
    json.put("id", getIdString());
    json.put("name", getName());
    json.put("description", getDescription());

    return json;
  }

  /**
   * Returns null when the list or the search text is null, or when nothing matches; with duplicate
   * descriptions the earliest entry in list order wins. The ignoreCase flag chooses between equals
   * and equalsIgnoreCase.
   */
  public static IdNameDescriptionEntity findByDescription(String name,
      List<? extends IdNameDescriptionEntity> list, boolean ignoreCase) {
    if (list != null && name != null) {
      for (IdNameDescriptionEntity entry : list) {
        if ((!ignoreCase && name.equals(entry.getDescription()))
            || (ignoreCase && name.equalsIgnoreCase(entry.getDescription()))) {
          return entry;
        }
      }
    }
    return null;
  }

  /**
   * Orders entities through the inherited compareTo, which compares names.
   */
  public static Comparator<? extends IdNameDescriptionEntity> comparator = new Comparator<IdNameDescriptionEntity>() {
    @Override
    public int compare(IdNameDescriptionEntity o1, IdNameDescriptionEntity o2) {
      return o1.compareTo(o2);
    }
  };
}
