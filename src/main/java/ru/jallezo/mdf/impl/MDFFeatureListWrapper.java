/*
 * A concrete feature list that can start detached from its owner and attaches itself on its first
 * addition. Every add path calls attachList first, which stores this list on the owner under its
 * collection id through mdfSetValueByID and marks it attached, so an empty detached list is not
 * the owner's value until something is added. toString joins what iterator() yields with commas,
 * so it shows the shadow list under an active time slice.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;
import java.util.Iterator;

public class MDFFeatureListWrapper extends MDFFeatureListImpl {

  public MDFFeatureListWrapper(
                               MDFObjectImpl _owner,
                               boolean _isDetached,
                               int _collectionId,
                               String _roleName,
                               int _oppositeCollectionId,
                               String _oppositeRoleName,
                               boolean _isOrdered) {
    super(_owner, _isDetached, _collectionId,
          _roleName, _oppositeCollectionId,
          _oppositeRoleName, _isOrdered);
  }

  public MDFFeatureListWrapper(
                               MDFObjectImpl _owner,
                               int _collectionId,
                               String _roleName,
                               int _oppositeCollectionId,
                               String _oppositeRoleName,
                               boolean _isOrdered,
                               boolean _allowDups) {
    // The list created this way is attached from the start.
    this(_owner, false, _collectionId, _roleName,
         _oppositeCollectionId, _oppositeRoleName, _isOrdered, _allowDups);
  }


  public MDFFeatureListWrapper(
                               MDFObjectImpl _owner,
                               boolean _isDetached,
                               int _collectionId,
                               String _roleName,
                               int _oppositeCollectionId,
                               String _oppositeRoleName,
                               boolean _isOrdered,
                               boolean _allowDups) {
    super(_owner, _isDetached, _collectionId,
          _roleName, _oppositeCollectionId, _oppositeRoleName, _isOrdered, _allowDups);
  }

  /**
   * Even the internal add path attaches the list before storing the value.
   */
  public void internalAdd(Object newValue) {
    attachList();
    super.internalAdd(newValue);
  }

  public boolean add(Object element) {
    attachList();
    return super.add(element);
  }

  public boolean addAll(Collection c) {
    attachList();
    return super.addAll(c);
  }

  public boolean addAll(int index, Collection c) {
    attachList();
    return super.addAll(index, c);
  }

  public void add(int index, Object element) {
    attachList();
    super.add(index, element);
  }

  /**
   * Runs its body only once; after setDetached(false) later calls do nothing.
   */
  @Override
  protected void attachList() {
    if (this.isDetached() == true) {
      _owner.mdfSetValueByID(_collectionId, this);
      this.setDetached(false);
    }
  }



    /**
     * Passes -1 as the opposite collection id.
     */
    public MDFFeatureListWrapper(
                                 MDFObjectImpl _owner,
                                 int _collectionId,
                                 boolean _isDetached) {
        super(_owner, _collectionId,
              -1, _isDetached);

    }

    public MDFFeatureListWrapper(
                                 MDFObjectImpl _owner,
                                 int _collectionId,
                                 String _roleName,
                                 boolean _isDetached) {
        super(_owner, false, _collectionId, _roleName,
              -1, null, _isDetached);
    }

  /**
   * For elements a, b and c the result is "a,b,c"; an empty list gives an empty string, and null
   * elements appear as "null" through String.valueOf.
   */
  public String toString() {
      StringBuffer sb = new StringBuffer();
      Iterator it = this.iterator();
      while(it.hasNext()){
        sb.append(String.valueOf(it.next()));
        if (it.hasNext()) {
          sb.append(",");
        }
      }
      return sb.toString();
  }

}
