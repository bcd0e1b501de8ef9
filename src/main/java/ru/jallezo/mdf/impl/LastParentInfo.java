/*
 * Immutable pair of a parent featured object and a role name, both fixed at construction and
 * returned unchanged by the getters.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Хранит последнего родителя и имя роли.
 */
public class LastParentInfo {
  private final MDFFeatured parent;
  private final String _roleName;

  public LastParentInfo(MDFFeatured parent, String roleName) {
    this.parent = parent;
    _roleName = roleName;
  }

  public MDFFeatured getLatParent() {
    return parent;
  }

  public String getRoleName() {
    return _roleName;
  }


}
