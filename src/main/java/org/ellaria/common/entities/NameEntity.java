/*
 * Base entity whose name is fixed at construction and has no setter.
 */
package org.ellaria.common.entities;

/**
 * Holds a name.
 */
public abstract class NameEntity extends AbstractEntity {

  private final String name;

  public NameEntity(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
