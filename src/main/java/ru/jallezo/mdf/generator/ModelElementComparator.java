package ru.jallezo.mdf.generator;

import java.util.Comparator;

import javax.jmi.model.ModelElement;

/**
 * Orders model elements by UUID when both have one, places elements with a UUID
 * before those without, and otherwise orders by XMI id.
 */
public class ModelElementComparator implements Comparator<ModelElement> {

  
  /**
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  @Override
  public int compare(ModelElement o1, ModelElement o2) {
    if (o1.getUUID() != null && o2.getUUID() != null) {
      return o1.getUUID().compareTo(o2.getUUID());
    } else if (o1.getUUID() != null || o2.getUUID() != null) {
      return o1.getUUID() != null ? -1 : 1;
    } else {
      // Throws a NullPointerException if o1 has no XMI id.
      return o1.getXMIID().compareTo(o2.getXMIID());
    }

  }

}
