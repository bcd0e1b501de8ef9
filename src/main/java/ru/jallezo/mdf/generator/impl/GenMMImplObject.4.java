package ru.jallezo.mdf.generator.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.ScopeKindEnum;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.mof.MOF;
import ru.jallezo.mdf.mof.impl.model.MOFAttributeImpl;

/**
 * Generates implementation-class members for the class in thisCls. It emits Java source text
 * through line/sblock/eblock and the related helpers.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {
  public MofClass thisCls;

  /**
   * Both sets are ordered by ModelElementComparator, so the generated members come out in a stable
   * order. Elements the comparator treats as equal are kept only once.
   */
  protected Set<AssociationEnd> instanceOtherEnds = new TreeSet<AssociationEnd>(new ModelElementComparator());
  protected Set<Attribute> instanceAttributes = new TreeSet<Attribute>(new ModelElementComparator());

  protected void generateIsPossibleContainerRoot(MofClass mc) {
    if (_jmi.isGenerateContainerSupport()) {
      line("public boolean mdfIsPossibleMDFContainerRoot()");
      sblock();
      // mc must have an entry in the root-to-containers map; an empty collection makes the emitted
      // method return false.
      Collection<MofContainer> possibleContainers = (Collection<MofContainer>) _generator.getRootClassesToContainers().get(mc);
      if (possibleContainers.size() == 0)
        line("return false;");
      else {
        // Being a possible root of several containers is reported as a generator error, but the
        // emitted method still returns true.
        if (possibleContainers.size() > 1) {
          List<String> possibleContainerNames = new ArrayList<String>(possibleContainers.size());
          for (MofContainer c : possibleContainers) {
            possibleContainerNames.add(c.getName());
          }
          _generator.addError("Ambiguity of container for root in MOFClass {0}. This class may be root of the following container: {1}", mc.getName(), possibleContainerNames);
        }
        line("return true;");
      }
      eblock();
    }
  }

  /**
   * Emits mdfReplaceData, which moves this object's feature values from srcarg to this. Each class
   * in set gets its own block, entered only when srcarg is of that type and the type is assignable
   * to base.
   */
  private void generateMdfReplaceData(final Set set) {
    line("public void mdfReplaceData( " + MDFObject.class.getCanonicalName() + " srcarg, Class base)");
    sblock();
    line("super.mdfReplaceData(srcarg, base);");
    for (Iterator i = set.iterator(); i.hasNext();) {
      MofClass cls = (MofClass)i.next();
      sif("srcarg instanceof " + _jmi.type(cls) + " && " + _jmi.type(cls) + ".class.isAssignableFrom(base)");
      line(_jmi.implType(cls) + " src = (" + _jmi.implType(cls) + ")srcarg;");
      for (Iterator j = MOF.getAttributes(cls, false).iterator(); j.hasNext();) {
        Attribute attr = (Attribute)j.next();
        // Internal, classifier-level and volatile attributes are not moved.
        if (_generator.hasTag(attr, MDFTag.INTERNAL)) continue;
        if (ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope()) continue;
        if (((MOFAttributeImpl) attr).isVolatile()) continue;

        if (attr.getType() instanceof DataType) {
          if (_jmi.isMultiple(attr)) {
            sblock();
            if (_jmi.isList(attr)) {
              // The values are copied before the source collection is cleared; clearing first
              // would empty the collection being handed over.
              line("List c = new ArrayList( src." + _jmi.accessor(attr) + " );");
            } else {
              line("Set c = new HashSet( src." + _jmi.accessor(attr) + " );");
            }
            line("src." + _jmi.accessor(attr) + ".clear();");
            line("collectionSetting(" + _jmi.getter(_jmi.genName(attr)) + ", c);");
            eblock();
          } else {
            String ad = "src." + _jmi.accessor(attr);
            line(_jmi.mutator(attr, ad) + ";");
          }
        }
        if (attr.getType() instanceof MofClass) {
          if (_jmi.isMultiple(attr)) {
            sblock();
            if (_jmi.isList(attr)) {
              line("List c = new ArrayList( src." + _jmi.accessor(attr) + " );");
            } else {
              line("Set c = new HashSet( src." + _jmi.accessor(attr) + " );");
            }
            line("src." + _jmi.accessor(attr) + ".clear();");
            line("collectionSetting(" + _jmi.getter(_jmi.genName(attr)) + ", c); // check if OK");
            eblock();
          } else {
            String tp = _jmi.type(attr.getType());
            sblock();
            line(tp + " c = src." + _jmi.accessor(attr) + ";");
            sif("c != null");
            // The value is detached from src before being set on this, so it is never held by both
            // at once. The cast gives null a static type for the generated mutator call.
            line("src." + _jmi.mutator(attr, "(" + tp + ")null") + ";");
            line("this." + _jmi.mutator(attr, "c") + ";");
            eif();
            eblock();
          }
        }
      } // iteration over attributes
      Collection<AssociationEnd> ends = MOF.getAttachedEnds(cls, false);
      for (Iterator<AssociationEnd> it = ends.iterator(); it.hasNext();) {
        AssociationEnd end= it.next();
        AssociationEnd otherEnd = _jmi.oppositeEnd(end);
        _jmi.implType(end.getType());
        String tpOtherEnd = _jmi.implType(otherEnd.getType());
        if (_jmi.isOrdered(end)) {
          if (_jmi.isMultiple(otherEnd)) {
            // The loop runs over an array snapshot, so changes made inside the loop body do not
            // disturb the iteration.
            sforeach("src." + _jmi.getter(_jmi.genName(otherEnd)) + ".toArray()", tpOtherEnd, "c");
            // The partner keeps its ordering: this takes the index that src held in the partner's
            // list.
            line("int pos = c." + _jmi.getter(_jmi.genName(end)) + ".indexOf(src);");
            line("c." + _jmi.getter(_jmi.genName(end)) + ".remove(pos);");
            line("c." + _jmi.getter(_jmi.genName(end)) + ".add( pos, this );");
            eforeach();
          } else {
            sblock();
            line(_jmi.type(otherEnd.getType()) + " c = src." + _jmi.getter(_jmi.genName(otherEnd)) + ";");
            sif("c != null");
            line("src." + _jmi.setter(_jmi.genName(otherEnd), "(" + _jmi.type(otherEnd.getType()) + ")null") + ";");
            line("this." + _jmi.setter(_jmi.genName(otherEnd), "c") + ";");
            eif();
            eblock();
          }
        } else { // is not ordered
          if (_jmi.isMultiple(otherEnd)) {
            sblock();
            if (_jmi.isOrdered(otherEnd)) {
              line("List c = new ArrayList( src." + _jmi.getter(_jmi.genName(otherEnd)) + " );");
            } else {
              line("Set c = new HashSet( src." + _jmi.getter(_jmi.genName(otherEnd)) + " );");
            }
            line("src." + _jmi.getter(_jmi.genName(otherEnd)) + ".clear();");
            line("collectionSetting(" + _jmi.getter(_jmi.genName(otherEnd)) + ", c);");
            eblock();
          } else {
            sblock();
            line(_jmi.type(otherEnd.getType()) + " c = src." + _jmi.getter(_jmi.genName(otherEnd)) + ";");
            sif("c != null");
            line("src." + _jmi.setter(_jmi.genName(otherEnd), "(" + _jmi.type(otherEnd.getType()) + ")null") + ";");
            line("this." + _jmi.setter(_jmi.genName(otherEnd), "c") + ";");
            eif();
            eblock();
          }
        } // if(ordered)
      } //for iterating over ends
      eif();
    }
    eblock();
  }

  /**
   * Emits the internalElementAdded and internalElementRemoved handlers.
   */
  private void generateInternalElementHandlers() {
    Collection elements = _jmi.elementsByType(thisCls);
    for (Iterator it = elements.iterator(); it.hasNext();) {
      Object element = it.next();
      if (!(element instanceof AssociationEnd)) continue;
      AssociationEnd end = (AssociationEnd)element;
      AssociationEnd otherEnd = _jmi.oppositeEnd(end);
      if (!_jmi.isOrdered(otherEnd)) break;
    }

    generateInternalElementAdded();
    generateInternalElementRemoved();
  }
    /**
     * Emits a switch with one case per collection id of an opposite association end from
     * notImpl(). Unknown ids go to the superclass. The whole switch is guarded by needEvent ||
     * needChangeLog, so when neither is needed nothing runs, not even the superclass call.
     */
    protected void generateInternalElementAdded() {
        sline( "public void internalElementAdded( " + MDFListImpl.class.getCanonicalName() + " list, " );
        println( "int collectionId, Object addedElement )" );
        sblock();
        line("boolean needEvent = needEvent();");
        line("boolean needChangeLog = mdfNeedChangeLog();");
        sif("needEvent || needChangeLog");

        line( "switch(collectionId) " );
        sblock();
        for (Iterator iterator = notImpl().iterator(); iterator.hasNext();) {
            MofClass notImplCls = (MofClass) iterator.next();
            Collection collection = _jmi.elementsByType(notImplCls);
            for (Iterator iterator1 = collection.iterator(); iterator1.hasNext();) {
                Object element = iterator1.next();
                if (element instanceof AssociationEnd) {
                    AssociationEnd end = (AssociationEnd) element;
                    AssociationEnd otherEnd = _jmi.oppositeEnd(end);
                    _jmi.genName(otherEnd);
                    line("case " + _jmi.genCollectionId(otherEnd) + " :");
                    sif("needChangeLog");

                    line("mdfChangeLogRelationAdd(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd)
                            + "\", getMDFObjectOrCreateProxyMDFObject(addedElement), true);");
                    eif();
                    generateModificationDocumentation(thisCls);

                    sif("needEvent");
                    // The event uses the other end's name, because the collection held here is
                    // that end's role.
                    line("fireItemAdd( \"" + getName(otherEnd) + "\", addedElement ); //fired rolename changed to other side");
                    eif();

                    line("break;");
                }
            }
        }
        line("default: super.internalElementAdded(list, collectionId, addedElement);");
        eblock();
        eif();
        eblock();
    }

  /**
   * Checks whether both ends are sets, considering that order is irrelevant.
   */
  public boolean isSetSetAssociation(AssociationEnd end, AssociationEnd otherEnd) {
    if (_jmi.isSet(end) && _jmi.isSet(otherEnd)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Mirrors generateInternalElementAdded. The generated method also receives the removed element's
   * position, which is passed to the change log for one kind of end.
   */
  protected void generateInternalElementRemoved() {
    sline( "public void internalElementRemoved(" + MDFListImpl.class.getCanonicalName() + " list, " );
    println( "int collectionId, Object removedElement, int position)" );
    sblock();
    line("boolean needEvent = needEvent();");
    line("boolean needChangeLog = mdfNeedChangeLog();");
    sif("needEvent || needChangeLog");

    line( "switch(collectionId) " );
    sblock();
    for (Iterator it = notImpl().iterator(); it.hasNext();) {
      MofClass notImplCls = (MofClass) it.next();
      Collection collection = _jmi.elementsByType(notImplCls);
      for (Iterator iterator1 = collection.iterator(); iterator1.hasNext();) {
        Object element = iterator1.next();
        if (element instanceof AssociationEnd) {
          AssociationEnd end = (AssociationEnd)element;

          AssociationEnd otherEnd = _jmi.oppositeEnd(end);
          _jmi.genName(otherEnd);
          line("case " + _jmi.genCollectionId(otherEnd) + " :");
          sif("needChangeLog");

          if (isOrdered(end)) {
            line("mdfChangeLogRelationRemove(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd)
              + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), true);");
          } else {
            line("mdfChangeLogRelationRemoveAt(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd)
              + "\", getMDFObjectOrCreateProxyMDFObject(removedElement), position, true);");
          }
          eif();
          generateModificationDocumentation(thisCls);

          sif("needEvent");
          line("fireItemRemove( \"" + getName(otherEnd) + "\", removedElement ); //fired rolename changed to other side");
          eif();

          line("break;");
        }
      }
    }
    line("default: super.internalElementRemoved(list, collectionId, removedElement,position);");
    eblock();
    eif();
    eblock();
  }

  /**
   * Checks whether both ends of the association have an upper multiplicity of 1.
   * @return <CODE>true</CODE> if association is reference-reference.
   */
  public boolean isRefRefAssociation(AssociationEnd end, AssociationEnd otherEnd) {
    // Upper multiplicity 1 on both ends means each side holds at most one partner.
    if (upper(end) == 1 && upper(otherEnd) == 1) {
      return true;
    }
    return false;
  }

  /**
   * Only non-derived attributes at instance scope count. Any other object yields false.
   */
  public boolean isInstanceLevelAttribute(Object e) {
    if (!(e instanceof Attribute)) {
      return false;
    } else {
      Attribute a = (Attribute)e;
      if (ScopeKindEnum.INSTANCE_LEVEL == a.getScope() && !a.isDerived()) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Emits cleanup(), which resets this object's instance features to empty values and then calls
   * super.cleanup(). The superclass cleanup runs after this class's own fields are cleared.
   */
  private void generateCleanup() throws GGenException {
    line( "public void cleanup()" );
    sblock();
    generateShadowArtifactDelegator(_jmi.implType(thisCls, "", false, false), "cleanup()");
    for (Iterator i = instanceAttributes.iterator(); i.hasNext();) {
      Attribute a = (Attribute)i.next();
      getName(a);
      // Class-typed attributes become null when single-valued and a fresh empty collection
      // otherwise.
      if (a.getType() instanceof MofClass) {
        if (upper(a) == 1) {
          line(_jmi.setter(getName(a), null) + ";");
        } else {
          String javaCollType = _jmi.javaCollectionClass(a.getMultiplicity());
          line(_jmi.setter(getName(a), "new " + javaCollType + "()") + ";");
        }
      } else if (a.isVolatile()) {
        line("// Attribute (volatile) won't be cleaned up: " + a.getName());
      } else
        if (upper(a) == 1) {
          writeAttributeDefault(a);
        } else {
          line("// Attribute (array) won't be cleaned up: " + a.getName());
        }
    } // for (Iterator i = instanceAttributes.iterator(); i.hasNext();)
    for (Iterator i = instanceOtherEnds.iterator(); i.hasNext();) {
      AssociationEnd end = (AssociationEnd)i.next();
      String ename = _jmi.genName(end);
      getRefName(end);
      AssociationEnd otherEnd = _jmi.oppositeEnd(end);
      // The end counts as containment when the opposite end carries any of these three tags.
      boolean containAssoc = _generator.hasTag(otherEnd, MDFTag.TYPE_OF)
          || _generator.hasTag(otherEnd, MDFTag.RU_BOUNDARY_AGGREGATION)
          || _generator.hasTag(otherEnd, MDFTag.RU_CORE_AGGREGATION);
      if (upper(end) == 1) {
        if (containAssoc) {
          // For a containment end, a current partner that is not checked out is reported before
          // the reference is dropped.
          line(_jmi.type(end.getType()) + " current = " + _jmi.getter(ename) + ";");
          sif("current != null && !current.mdfIsCheckedOut()");
          line("mdfReportMissingCheckOut(current);");
          eif();
        }
        line(_jmi.setter(ename, new StringBuffer().append("(").append(_jmi.type(end.getType())).append(")null").toString()) + ";");
      } else {
        // Multi-valued ends are cleared through MDFListImpl.internalClear, which is told whether
        // the association is a containment.
        line("((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(end)) + ").internalClear(" + Boolean.toString(containAssoc) + ");");
      }
    }
    line("super.cleanup();");
    eblock();
  }

 } // GenMMImplObject
