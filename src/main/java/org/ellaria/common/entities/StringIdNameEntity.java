/*
 * Gives a string-id entity a name and supplies CSV, pretty-print and list lookup helpers. find
 * matches by name in list order with optional case folding, and findByNameOrId retries the same
 * text against the inherited findById when no name matches. Name lists can be joined with a comma
 * or with any given separator. Natural order and the static comparator both compare names.
 */
package org.ellaria.common.entities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class StringIdNameEntity extends StringIdEntity implements Comparable<StringIdNameEntity> {

  protected String name;

  public StringIdNameEntity() {
  }

  public StringIdNameEntity(String id, String name) {
    super(id);
    this.name = name;
  }

  public StringIdNameEntity(JSONObject json) {
    this(JsonUtils.getString(json, "id"), JsonUtils.getString(json, "name"));
  }

  public static void appendCsvHeader(StringBuilder builder) {
    builder.append("\"Id\",\"Name\"");
  }

  @Override
  public void appendFormattedOutput(StringBuilder builder) {
    PrettyUtils.appendLine(builder, "Id", getId());
    PrettyUtils.appendLine(builder, "Name", getName());
  }

  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
    CliUtils.appendDoubleQuoteString(builder, getName());
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public static StringIdNameEntity find(String name, List<? extends StringIdNameEntity> list) {
    return find(name, list, false);
  }

  /**
   * Returns the first entry whose name equals the text, or null if the list or text is null or
   * nothing matches.
   */
  public static StringIdNameEntity find(String name, List<? extends StringIdNameEntity> list, boolean ignoreCase) {
    if (list != null && name != null) {
      for (StringIdNameEntity entry : list) {
        if ((!ignoreCase && name.equals(entry.getName())) || (ignoreCase && name.equalsIgnoreCase(entry.getName()))) {
          return entry;
        }
      }
    }
    return null;
  }

  public static StringIdNameEntity findByNameOrId(String name, List<? extends StringIdNameEntity> list) {
    return findByNameOrId(name, list, false);
  }

  /**
   * Name matches take priority over id matches; the cast of the findById result relies on the list
   * holding StringIdNameEntity elements.
   */
  public static StringIdNameEntity findByNameOrId(String name, List<? extends StringIdNameEntity> list,
      boolean ignoreCase) {
    StringIdNameEntity entity = find(name, list, ignoreCase);
    if (entity == null) {
      entity = (StringIdNameEntity) findById(name, list);
    }
    return entity;
  }

  /**
   * Keeps list order and copies null names as they are; a null list is not checked.
   */
  public static List<String> getNameList(List<? extends StringIdNameEntity> list) {
    List<String> nameList = new ArrayList<String>();
    for (StringIdNameEntity entry : list) {
      nameList.add(entry.getName());
    }
    return nameList;
  }

  public static String getNameListAsString(List<? extends StringIdNameEntity> list) {
    // Defaults the separator to a bare comma with no following space.
    return getNameListAsString(list, ",");
  }

  public static String getNameListAsString(List<? extends StringIdNameEntity> list, String separator) {
    return CliUtils.listToSeparatedString(getNameList(list), separator);
  }

  @Override
  public int compareTo(StringIdNameEntity object) {
    // Case-sensitive String ordering by name; a null name on either side throws
    // NullPointerException.
    return getName().compareTo(object.getName());
  }

  public static Comparator<? extends StringIdNameEntity> comparator = new Comparator<StringIdNameEntity>() {
    @Override
    public int compare(StringIdNameEntity o1, StringIdNameEntity o2) {
      return o1.compareTo(o2);
    }
  };
}
