/*
 * Holds a string key and a name, printed in that order in pretty output and CSV. Static lookups
 * scan a list in order and return the first hit: by name with optional case folding, by exact key,
 * or by name first and key second. Name-list helpers turn any collection of these entities into a
 * list of names or a joined string. Entities sort by name.
 */
package org.ellaria.common.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;

public class KeyNameEntity extends AbstractEntity implements
    Comparable<KeyNameEntity> {

  protected String key;
  protected String name;

  public KeyNameEntity() {
  }

  public KeyNameEntity(String key, String name) {
    this.key = key;
    this.name = name;
  }

  /**
   * Both values are read as strings from the "key" and "name" entries.
   */
  public KeyNameEntity(JSONObject json) {
    this(JsonUtils.getString(json, "key"),
        JsonUtils.getString(json, "name"));
  }

  @Override
  public void appendFormattedOutput(StringBuilder builder) {
    PrettyUtils.appendLine(builder, "Key", getKey());
    PrettyUtils.appendLine(builder, "Name", getName());
  }

  /**
   * Writes the same two lines as the one-argument overload, passing the level on for indentation;
   * subclasses override it to add fields after these.
   */
  public void appendFormattedOutput(StringBuilder builder, int level) {
    PrettyUtils.appendLine(builder, "Key", getKey(), level);
    PrettyUtils.appendLine(builder, "Name", getName(), level);
  }

  public static void appendCsvHeader(StringBuilder builder) {
    builder.append("\"Key\",\"Name\"");
  }

  @Override
  public void appendCsv(StringBuilder builder) {
    CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
    CliUtils.appendDoubleQuoteString(builder, getName());
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public static KeyNameEntity findByName(String name,
      List<? extends KeyNameEntity> list) {
    return findByName(name, list, false);
  }

  /**
   * Returns null for a null list, a null name or no match; with duplicate names the first in list
   * order is returned.
   */
  public static KeyNameEntity findByName(String name,
      List<? extends KeyNameEntity> list, boolean ignoreCase) {
    if (list != null && name != null) {
      for (KeyNameEntity entry : list) {
        if ((!ignoreCase && name.equals(entry.getName()))
            || (ignoreCase && name.equalsIgnoreCase(entry.getName()))) {
          return entry;
        }
      }
    }
    return null;
  }

  public static KeyNameEntity findByNameOrKey(String name,
      List<? extends KeyNameEntity> list) {
    return findByNameOrKey(name, list, false);
  }

  /**
   * The same text is tried first as a name, honouring ignoreCase, and then as a key; for example
   * "abc" returns an entity named "abc" ahead of one keyed "abc".
   */
  public static KeyNameEntity findByNameOrKey(String name,
      List<? extends KeyNameEntity> list, boolean ignoreCase) {
    KeyNameEntity entity = findByName(name, list, ignoreCase);
    if (entity == null) {
      entity = findByKey(name, list);
    }
    return entity;
  }

  /**
   * Key matching is always case-sensitive, whatever ignoreCase was given to findByNameOrKey; the
   * parameter called name holds the key to look for.
   */
  public static KeyNameEntity findByKey(String name,
      List<? extends KeyNameEntity> list) {
    if (list != null && name != null) {
      for (KeyNameEntity entry : list) {
        if (name.equals(entry.getKey())) {
          return entry;
        }
      }
    }
    return null;
  }

  /**
   * Accepts any Collection and keeps its iteration order; a null collection is not checked.
   */
  public static List<String> getNameList(Collection<? extends KeyNameEntity> list) {
    List<String> nameList = new ArrayList<String>();
    for (KeyNameEntity entry : list) {
      nameList.add(entry.getName());
    }
    return nameList;
  }

  public static String getNameListAsString(
      Collection<? extends KeyNameEntity> list) {
    // Joins with a bare comma, while getNameListAsStringWithCommaBlank uses the one-argument
    // CliUtils overload.
    return CliUtils.listToSeparatedString(getNameList(list), ",");
  }

  public static String getNameListAsStringWithCommaBlank(
      Collection<? extends KeyNameEntity> list) {
    return CliUtils.listToSeparatedString(getNameList(list));
  }

  /**
   * Case-sensitive String ordering by name; a null name on either side throws
   * NullPointerException.
   */
  @Override
  public int compareTo(KeyNameEntity object) {
    return getName().compareTo(object.getName());
  }

  /**
   * Declared for KeyNameDescriptionEntity elements and delegates to the name-based compareTo.
   */
  public static Comparator<? extends KeyNameDescriptionEntity> comparator = new Comparator<KeyNameDescriptionEntity>() {
    @Override
    public int compare(KeyNameDescriptionEntity o1, KeyNameDescriptionEntity o2) {
      return o1.compareTo(o2);
    }
  };
}
