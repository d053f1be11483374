package org.ellaria.common.entities;

import java.util.List;

/**
 * Holds a Long id.
 */
public abstract class IdEntity extends AbstractEntity {

  protected Long id;

  public IdEntity() {
  }

  public IdEntity(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  /**
   * The id as text, "" when there is none.
   */
  public String getIdString() {
    return id == null ? "" : id.toString();
  }

  /**
   * Returns the first entry whose id, as text, equals the given text. A null list gives null.
   */
  public static IdEntity findById(String id, List<? extends IdEntity> list) {
    if (list != null && id != null) {
      for (IdEntity entry : list) {
        // Compares the id as text. For example "7" matches id 7 but "07" does not. An empty string
        // matches the first entry that has no id.
        if (id.equals(entry.getIdString())) {
          return entry;
        }
      }
    }
    return null;
  }
}
