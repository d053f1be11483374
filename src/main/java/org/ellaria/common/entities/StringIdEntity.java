package org.ellaria.common.entities;

import java.util.List;

/**
 * Holds a string id.
 */
public abstract class StringIdEntity extends AbstractEntity {

  protected String id;

  public StringIdEntity() {
  }

  public StringIdEntity(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  /**
   * Returns the first entry with an equal id. A null list gives null.
   */
  public static StringIdEntity findById(String id, List<? extends StringIdEntity> list) {
    if (list != null && id != null) {
      for (StringIdEntity entry : list) {
        // Exact, case-sensitive match. An entry with a null id never matches, because id is
        // non-null here.
        if (id.equals(entry.getId())) {
          return entry;
        }
      }
    }
    return null;
  }
}
