package ru.jallezo.mdf.mof;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.IsOfType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.model.RefersTo;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.ModelElementComparator;

/**
 * Static utils for MOF object model.
 */
public final class MOF {
    /**
     * Utility convinient method.
     *
     * @param assoc an assocaiation to get ends
     *
     * @return two element array with association ends
     */
    public static AssociationEnd[] getAssociationEnds(Association assoc) {
        // The first two AssociationEnd elements in content order fill the array, so ret[0] and
        // ret[1] follow the order of assoc.getContents(); other content types are skipped.
        AssociationEnd[] ret = new AssociationEnd[2];
        for (Iterator it = ((List<MDFObject>) assoc.getContents()).iterator(); it.hasNext();) {
            MDFObject el = (MDFObject)it.next();
            if (el instanceof AssociationEnd) {
                if (ret[0] == null)
                    ret[0] = (AssociationEnd)el;
                else if (ret[1] == null) {
                    ret[1] = (AssociationEnd)el;
                    // Returns as soon as the second end is found, so any later ends are never
                    // examined.
                    return ret;
                }
            }
        }
        // Reached when the association holds fewer than two ends; a half-filled array is never
        // returned.
        throw new RuntimeException("Missed association end.");
    }

    /**
     *
     * @param end association end
     * @return another association end
     */
    public static AssociationEnd getOppositeEnd(AssociationEnd end) {
        Association assoc = (Association)end.getContainer();
        // go across to the other end of the association
        for (Iterator it = assoc.getContents().iterator(); it.hasNext();) {
            // Matching is by identity, so the first end in content order that is not this exact
            // object is returned.
            Object opposite = it.next();
            if (opposite instanceof AssociationEnd &&
                opposite != end)
                return (AssociationEnd)opposite;
        }
        // Thrown when no other end exists in the association.
        throw new RuntimeException("bad model, association only with one end.");
    }
    /**
     * Utility method.
     * return Reference for end from other Association. If the
     * end is not involved into other associations null is returned.
     */
    public static Reference getReferent(AssociationEnd end) {
        RefersTo refersTo =
            (RefersTo)((MDFObject)end).mdfGetOutermostPackage().getMetaObject_2(RefersTo.class);
        // Zero references means no Reference exposes this end, and the method returns null; more
        // than one cannot be handled and fails below.
        Collection references = refersTo.getReferent(end);
        if (references.size() > 1)
            throw new RuntimeException("Too many references." +
                " The program need redesign to handle this model. " + references);
        if (references.size() == 1)
            return (Reference)references.iterator().next();
        return null;
    }
    /**
     * Utility method.
     *
     * @param end association end
     *
     * @return true if this end is multiplicity and ordered
     */
    public static boolean isOrdered(AssociationEnd end) {
        return end.getMultiplicity().isOrdered();
    }
    /**
     * Utility method.
     *
     * @param end association end
     *
     * @return true if the owner of this part is container
     */
    public static boolean isComposite(AssociationEnd end) {
        // Only COMPOSITE counts; SHARED and NONE both give false.
        if (AggregationKindEnum.COMPOSITE == end.getAggregation())
            return true;
        return false;
    }
    /**
     * Utility method.
     *
     * @return attributes of the class
     */
    public static Collection<Attribute> getAttributes(Classifier clazz, boolean printVirtual) {
        // The TreeSet orders attributes by ModelElementComparator, so the result order does not
        // follow content order, and elements the comparator treats as equal are kept once.
        Set ret = new TreeSet(new ModelElementComparator());
        for (Iterator it = ((List<ModelElement>) clazz.getContents()).iterator(); it.hasNext();) {
            ModelElement el = (ModelElement)it.next();
            if (el instanceof Attribute) {
                Attribute attr = (Attribute)el;
                // Derived attributes are left out unless printVirtual is true.
                if (!printVirtual && attr.isDerived())
                    continue;
                ret.add((Attribute)el);
            }
        }
        return ret;
    }

    /**
     * Collects every association end typed by this class, sorted by ModelElementComparator; ends
     * of derived associations are left out unless printVirtual is true.
     */
    public static Collection<AssociationEnd> getAttachedEnds(MofClass clazz, boolean printVirtual) {
        Set ret = new TreeSet(new ModelElementComparator());
        // not only internal ends.
        IsOfType isOfType =
            (IsOfType)((MDFObject)clazz).mdfGetOutermostPackage().getMetaObject_2(IsOfType.class);
        // Queries the IsOfType link for all typed elements of the class, so ends declared in
        // associations anywhere in the outermost package are found, not only those contained in
        // the class.
        for (Iterator it = isOfType.getTypedElements(clazz).iterator(); it.hasNext();) {
            Object obj = it.next();
            if (obj instanceof AssociationEnd) {
                AssociationEnd end = (AssociationEnd)obj;
                Association assoc = (Association)end.getContainer();
                if (!printVirtual && assoc.isDerived())
                    continue;
                ret.add(end);
            }
        }
        return ret;
    }
}
