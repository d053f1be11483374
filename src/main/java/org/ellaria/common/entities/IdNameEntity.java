/*
 * Adds a name to a numeric-id entity and provides pretty-print, CSV and lookup helpers over lists
 * of such entities. CSV output writes id then name, matching the two columns of appendCsvHeader,
 * and appendEmptyFields fills the same two columns when no entity is present. The lookups are
 * layered: name matching runs first with optional case folding, and findByNameOrId falls back to
 * the inherited findById with the same text. Natural ordering and the shared comparator both sort
 * by name.
 */
package org.ellaria.common.entities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class IdNameEntity extends IdEntity implements Comparable<IdNameEntity> {

  protected String name;

  public IdNameEntity() {
  }

  public IdNameEntity(Long id, String name) {
    super(id);
    this.name = name;
  }

  public IdNameEntity(JSONObject json) {
    this(JsonUtils.getLong(json, "id"), JsonUtils.getString(json, "name"));
  }

  public static void appendCsvHeader(StringBuilder builder) {
    builder.append("\"Id\",\"Name\"");
  }

  /**
   * With prefix "Owner" the header becomes "Owner Id","Owner Name", so two entities can share one
   * CSV row under distinct column names.
   */
  public static void appendCsvHeader(StringBuilder builder, String prefix) {
    builder.append("\"" + prefix + " Id\",\"" + prefix + " Name\"");
  }

  public static void appendEmptyFields(StringBuilder builder) {
    CliUtils.appendEmptyFields(builder, 2);
  }

  @Override
  public void appendFormattedOutput(StringBuilder builder) {
    PrettyUtils.appendLine(builder, "Id", getIdString());
    PrettyUtils.appendLine(builder, "Name", getName());
  }

  /**
   * Unlike the one-argument overload, this passes the raw id from getId rather than getIdString
   * and labels both fields in lower case after the prefix.
   */
  public void appendFormattedOutput(StringBuilder builder, String prefix) {
    PrettyUtils.appendLine(builder, prefix + " id", getId());
    PrettyUtils.appendLine(builder, prefix + " name", getName());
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

  public static IdNameEntity findByName(String name,
      List<? extends IdNameEntity> list) {
    return findByName(name, list, false);
  }

  public static IdNameEntity findByNameIgnoreCase(String name,
      List<? extends IdNameEntity> list) {
    return findByName(name, list, true);
  }

  /**
   * Scans in list order and returns the first entry whose name matches; a null list or null name
   * returns null without scanning.
   */
  public static IdNameEntity findByName(String name,
      List<? extends IdNameEntity> list, boolean ignoreCase) {
    if (list != null && name != null) {
      for (IdNameEntity entry : list) {
        if ((!ignoreCase && name.equals(entry.getName()))
            || (ignoreCase && name.equalsIgnoreCase(entry.getName()))) {
          return entry;
        }
      }
    }
    return null;
  }

  public static IdNameEntity findByNameOrId(String name,
      List<? extends IdNameEntity> list) {
    return findByNameOrId(name, list, false);
  }

  public static IdNameEntity findByNameOrIdIgnoreCase(String name,
      List<? extends IdNameEntity> list) {
    return findByNameOrId(name, list, true);
  }

  /**
   * A name match always wins over an id match, so if one entity's name equals another entity's id
   * text, the named one is returned. The findById result is cast to IdNameEntity, which holds
   * because the list elements are of that type.
   */
  public static IdNameEntity findByNameOrId(String name,
      List<? extends IdNameEntity> list, boolean ignoreCase) {
    IdNameEntity entity = findByName(name, list, ignoreCase);
    if (entity == null) {
      entity = (IdNameEntity) findById(name, list);
    }
    return entity;
  }

  /**
   * The list must not be null; null names are copied into the result as they are, in list order.
   */
  public static List<String> getNameList(List<? extends IdNameEntity> list) {
    List<String> nameList = new ArrayList<String>();
    for (IdNameEntity entry : list) {
      nameList.add(entry.getName());
    }
    return nameList;
  }

  public static String getNameListAsString(List<? extends IdNameEntity> list) {
    return CliUtils.listToSeparatedString(getNameList(list), ",");
  }

  /**
   * Differs from getNameListAsString only in calling the one-argument CliUtils overload instead of
   * passing ",".
   */
  public static String getNameListAsStringWithCommaBlank(
      List<? extends IdNameEntity> list) {
    return CliUtils.listToSeparatedString(getNameList(list));
  }

  @Override
  public int compareTo(IdNameEntity object) {
    // Uses case-sensitive String ordering, so "B" sorts before "a"; a null name on either side
    // throws NullPointerException.
    return getName().compareTo(object.getName());
  }

  public static Comparator<? extends IdNameEntity> comparator = new Comparator<IdNameEntity>() {
    @Override
    public int compare(IdNameEntity o1, IdNameEntity o2) {
      return o1.compareTo(o2);
    }
  };
}
