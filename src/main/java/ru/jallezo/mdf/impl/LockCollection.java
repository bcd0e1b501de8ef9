/*
 * Gathers xmiid strings of locked artifacts into four sets, split by scope (tree or single
 * artifact) and by mode (full or shared). Callers fill the sets through the add methods, read them
 * as unmodifiable views and prune them with a filter. Each set is a HashSet, so adding an xmiid
 * twice keeps one copy, and the same xmiid may sit in several sets at once.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import ru.jallezo.mdf.ext.MDFObject;

public class LockCollection implements Serializable {
  private static final long serialVersionUID = 2813032355594256187L;

  /**
   * The four sets are the only instance fields; the getters hand out read-only views over them, so
   * later adds and filters show through views taken earlier.
   */
  private Collection<String> _artifactsTreeLockFull = new HashSet<String>();
  private Collection<String> _artifactsTreeLockShared = new HashSet<String>();
  private Collection<String> _artifactsSingleLockFull = new HashSet<String>();
  private Collection<String> _artifactsSingleLockShared = new HashSet<String>();

  /**
   * Создает коллекцию lock для одного артефакта.
   *
   * @param artifactsXmiId - xmiid заблокированных артефактов.
   * @param isTree         - дерево или нет.
   * @param isShared       - shared или full.
   */
  public LockCollection(Collection<String> artifactsXmiId, boolean isTree, boolean isShared) {
    // Exactly one of the four sets receives artifactsXmiId; for example, isTree=true with
    // isShared=false goes to the tree full set.
    if (isTree) {
      if (isShared)
        addTreeLockShared(artifactsXmiId);
      else
        addTreeLockFull(artifactsXmiId);
    } else {
      if (isShared)
        addSingleLockShared(artifactsXmiId);
      else
        addSingleLockFull(artifactsXmiId);
    }
  }

  public LockCollection() {
  }

  /**
   * True only when all four sets are empty; a collection built by the no-argument constructor
   * starts this way.
   */
  public boolean isEmpty() {
    return _artifactsTreeLockFull.isEmpty() && _artifactsTreeLockShared.isEmpty()
           && _artifactsSingleLockFull.isEmpty() && _artifactsSingleLockShared.isEmpty();
  }

  public void addTreeLockFull(Collection<String> xmiids) {
    this._artifactsTreeLockFull.addAll(xmiids);
  }

  public void addTreeLockShared(Collection<String> xmiids) {
    this._artifactsTreeLockShared.addAll(xmiids);
  }

  public void addSingleLockFullMdfObject(Collection<MDFObject> objects) {
    // A null collection of objects is ignored, whereas the string-based add methods pass their
    // argument to HashSet.addAll, which throws NullPointerException on null.
    if (objects == null) {
      return;
    }
    addSingleLockFull(MDFObjectUtil.getXmiIdFromObjects(objects));
  }

  public void addSingleLockFull(Collection<String> xmiids) {
    this._artifactsSingleLockFull.addAll(xmiids);
  }

  public void addSingleLockShared(Collection<String> xmiids) {
    this._artifactsSingleLockShared.addAll(xmiids);
  }

  public Collection<String> getArtifactsTreeLockFull() {
    return Collections.unmodifiableCollection(_artifactsTreeLockFull);
  }

  public Collection<String> getArtifactsTreeLockShared() {
    return Collections.unmodifiableCollection(_artifactsTreeLockShared);
  }

  public Collection<String> getArtifactsSingleLockFull() {
    return Collections.unmodifiableCollection(_artifactsSingleLockFull);
  }

  public Collection<String> getArtifactsSingleLockShared() {
    return Collections.unmodifiableCollection(_artifactsSingleLockShared);
  }

  /**
   * Checks the four sets in turn and stops at the first one holding xmiid.
   */
  public boolean contains(String xmiid) {
    if (_artifactsTreeLockFull.contains(xmiid)) {
      return true;
    }
    if (_artifactsTreeLockShared.contains(xmiid)) {
      return true;
    }
    if (_artifactsSingleLockFull.contains(xmiid)) {
      return true;
    }
    if (_artifactsSingleLockShared.contains(xmiid)) {
      return true;
    }


    return false;
  }

  public boolean contains(Integer hashCode) {
    // The integer is matched by its decimal text, so 42 finds an xmiid stored as "42", and a null
    // argument becomes the string "null".
    String xmiid = String.valueOf(hashCode);

    if (_artifactsTreeLockFull.contains(xmiid)) {
      return true;
    }
    if (_artifactsTreeLockShared.contains(xmiid)) {
      return true;
    }
    if (_artifactsSingleLockFull.contains(xmiid)) {
      return true;
    }
    if (_artifactsSingleLockShared.contains(xmiid)) {
      return true;
    }


    return false;
  }

  /**
   * Removes from every set each xmiid the filter accepts; entries it rejects stay.
   */
  public void filter(ILockCollectionFilter iLockCollectionFilter) {
    filterCollection(_artifactsTreeLockFull, iLockCollectionFilter);
    filterCollection(_artifactsTreeLockShared, iLockCollectionFilter);
    filterCollection(_artifactsSingleLockFull, iLockCollectionFilter);
    filterCollection(_artifactsSingleLockShared, iLockCollectionFilter);
  }

  private void filterCollection(Collection<String> _artifactsTreeLockFull, ILockCollectionFilter iLockCollectionFilter) {
    Collection<String> itemsToRemove = new HashSet<String>();
    for (String item : _artifactsTreeLockFull) {
      if (iLockCollectionFilter.isShouldFilter(item)) {
        itemsToRemove.add(item);   // removed after the loop, not while iterating
      }
    }
    // A single removeAll after the loop avoids the ConcurrentModificationException that removing
    // from the HashSet during iteration would raise.
    _artifactsTreeLockFull.removeAll(itemsToRemove);
  }

  /**
   * Фильтр для для коллекции блокировок
   */
  public static interface ILockCollectionFilter {
    /**
     * Проверяет стоит ли фильтровать.
     *
     * @param source - lock потенциально для фильтрации.
     * @return true - фильтровать.
     */
    boolean isShouldFilter(String source);
  }
}
