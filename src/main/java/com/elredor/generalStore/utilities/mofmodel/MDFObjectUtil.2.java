package com.elredor.generalStore.utilities.mofmodel;

import vellavex.log.Log;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.utilities.Pair;
import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IModelBridge;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofFile;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import almeRel.NameProviderLookup;

import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.LastParentInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Static helpers over the JMI/MOF metamodel of model objects; unchecked and raw casts are
 * suppressed because the reflective JMI collections are untyped.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class MDFObjectUtil {

    /**
     * Returns a list of names of the <code>AssociationEnd</code>s
     * that are
     * available to connect the given <code>MDFObject</code> with its children.
     *
     * 'Available' means that the <code>MDFObject</code> plays the role
     * of the aggregating <code>MDFObject</code>.
     *
     * @param object
     *            the <code>MDFObject</code> playing the role of the aggregating
     *            <code>MDFObject</code> of the <code>AssociationEnd</code>s.
     * @return the <code>List<String></code> with the names of the available
     *         <code>AssociationEnd</code>s.
     */
    public static List<String> getAvailableChildrenRoleNames(final MDFObject object) {
        // The result keeps every matching role name in order of the type hierarchy, so a name seen
        // in two types appears twice.
        final List<String> roleNames = new LinkedList<String>();
        // Walking all types makes references inherited from supertypes count as well as those
        // declared on the object's own class.
        final Collection<MofClass> mofObjectTypes = getAllTypes(object);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    // A reference names a child role when the opposite end, the one held by this
                    // object, is composite; the referenced end itself is the child side.
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        final String roleName = ae.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    /**
     * Returns all potential children interfaces of given object.
     * 
     * @param object
     *            part of composite
     * @return All children types.
     */
    public static List<Class<? extends RefObject>> getAllChildrenInterfaces(final MDFObject object) {
        final List<Class<? extends RefObject>> children = new ArrayList<Class<? extends RefObject>>();
        // Role names whose feature type cannot be resolved throw IllegalArgumentException and are
        // skipped, so the list holds only resolvable roles.
        for (final String role : getAvailableChildrenRoleNames(object)) {
            try {
                final Class<?> actualTypes = object.mdfGetFeatureType(role);
                // Multi-valued roles report a collection type, so the element type is read
                // instead; a collection of non-RefObject elements is dropped.
                if (Collection.class.isAssignableFrom(actualTypes)) {
                    final Class<?> elementType = object.mdfGetFeatureElementType(role);
                    if (RefObject.class.isAssignableFrom(elementType)) {
                        children.add(elementType.asSubclass(RefObject.class));
                    }
                } else if (RefObject.class.isAssignableFrom(actualTypes)) {
                    children.add(actualTypes.asSubclass(RefObject.class));
                }
            } catch (final IllegalArgumentException ignore) {
            }
        }
        // Callers get a read-only view and cannot add to the list.
        return Collections.unmodifiableList(children);
    }

    /**
     * Tests if the <code>MDFObject potentialChild</code> can be a child of the
     * <code>MDFObject potentialFather</code>.
     *
     * @param potentialFather
     *            the <code>MDFObject</code> to test for being a potential
     *            father.
     * @param potentialChild
     *            the <code>MDFObject</code> to test for being a potential
     *            child.
     * @return <code>true</code> if the <code>MDFObject potentialChild</code> can
     *         be a child of the <code>MDFObject potentialFather</code>.
     *         <code>false</code> otherwise.
     */
    public static boolean canBeParent(final MDFObject potentialFather, final MDFObject potentialChild) {
        // The second value of each pair is read as the end opposite the father; only composite
        // ends there make the father the owner.
        final Collection<Pair<AssociationEnd, AssociationEnd>> associationEnds = getAssociationEnds(potentialFather);
        for (final Pair<AssociationEnd, AssociationEnd> pair : associationEnds) {
            final AssociationEnd ae = pair.getValue2();
            if (AggregationKindEnum.COMPOSITE.equals(ae.getAggregation())) {
                // The check is by runtime interface of the declared feature type, so a subtype
                // instance of the child role's type is also accepted.
                if (potentialFather.mdfGetFeatureType(ae.getName()).isInstance(potentialChild)) {
                    return true;
                }
            }
        }
        // False also when the father has no associations at all.
        return false;
    }

    // Unlike the children variant, this tests the referenced end itself for composite, meaning the
    // far side owns mofObject, and then keeps only ends whose type name is one of parent's
    // supertype names.
    public static List<String> getAvailableParentRoleNames(final MDFObject mofObject, final MDFObject parent) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofObject);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (ae.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        // Matching is by simple type name, so two metaclasses with the same name
                        // in different packages are not told apart.
                        if (isSubtypeOf(parent, ae.getType().getName())) {
                            final String roleName = ae.getName();
                            roleNames.add(roleName);
                        }
                    }
                }
            }
        }
        return roleNames;
    }

    // Same rule as the MDFObject overload, applied to a metaclass without an instance.
    public static List<String> getAvailableChildrenRoleNames(final MofClass mofClass) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        final String roleName = ae.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    public static List<Reference> getAvailableChildrenReferences(MDFObject mofObject) {
        // Assumes the meta object of every MDFObject is a MofClass; anything else fails with
        // ClassCastException.
        return getAvailableChildrenReferences((MofClass) mofObject.refMetaObject());
    }

    // Keeps references whose referenced end is composite, that is, references pointing from this
    // class to its owner.
    public static List<Reference> getAvailableParentReferences(MofClass mofClass) {
        List<Reference> references = new ArrayList<Reference>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (ae.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        references.add((Reference) e);
                    }
                }
            }
        }
        return references;
    }

    public static List<Reference> getAvailableChildrenReferences(final MofClass mofClass) {
        final List<Reference> references = new LinkedList<Reference>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    // Kept when this class's own end is composite, so the reference leads to a
                    // child.
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        references.add(ref);
                    }
                }
            }
        }
        return references;
    }

    // Returns the declared child types, one entry per child reference, so duplicates are possible.
    public static List<Classifier> getAvailableChildrens(final MofClass mofClass) {
        final List<Classifier> roleNames = new ArrayList<Classifier>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        final Classifier c = ae.getType();
                        roleNames.add(c);
                    }
                }
            }
        }
        return roleNames;
    }

    // An upper bound of -1 stands for an unbounded multiplicity; for example upper 1 gives false,
    // upper 5 or -1 gives true.
    public static boolean isMultiple(MultiplicityType multiplicity) {
        if (multiplicity.getUpper() > 1 || multiplicity.getUpper() == -1) {
            return true;
        }
        return false;
    }

    // Keys are reference names; a later type in the hierarchy with the same reference name
    // overwrites the earlier entry.
    public static Map<String, Pair<Class<?>, Set<Attribute>>> getAvailableChildrensAttribute(
            MDFOutermostPackage outerMostPackage, MofClass mofClass, boolean multipleOnly,
            Class<? extends RefObject> objectFilter) {
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        Map<String, Pair<Class<?>, Set<Attribute>>> map = new HashMap<String, Pair<Class<?>, Set<Attribute>>>();
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    String label = ((Reference) e).getName();
                    // A fresh set is made per reference so map values never share one attribute
                    // set.
                    Set<Attribute> attributes = new HashSet<Attribute>();
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        // Stays null when the multiplicity filter rejects the end, and the
                        // instanceof test below then skips it.
                        Classifier c = null;
                        // keep only ends whose multiplicity matches multipleOnly
                        if ((multipleOnly && isMultiple(ae.getMultiplicity())) //
                                || (!multipleOnly && !isMultiple(ae.getMultiplicity()))) {
                            c = ae.getType();
                        }
                        if (c instanceof MofClass) {
                            // The outermost package must be the MDFOutermostPackageImpl
                            // implementation; other implementations cause a ClassCastException.
                            RefClass o = (RefClass) ((MDFOutermostPackageImpl) outerMostPackage).getMetaObject(c);
                            if (o instanceof MDFClass) {
                                Class<?> clazz = ((MDFClass) o).mdfGetInstanceInterfaceClass();
                                // A null filter accepts every child interface; otherwise only
                                // subtypes of the filter are kept.
                                if ((objectFilter == null) || objectFilter.isAssignableFrom(clazz)) {
                                    Set<Attribute> attribs = getAllAttributes((MofClass) c);
                                    attributes.addAll(attribs);
                                    map.put(label, new Pair<Class<?>, Set<Attribute>>(clazz, attributes));
                                }
                            }
                        }
                    }
                }
            }

        }
        return map;
    }

    public static List<AssociationEnd> getAvailableChildrensAssociationEnd(final MofClass mofClass) {
        final List<AssociationEnd> associationEnd = new LinkedList<AssociationEnd>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofClass);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    if (getOppositeAssociationEnd(ae).getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        associationEnd.add(ae);
                    }
                }
            }
        }
        return associationEnd;
    }

    // Returns null both when the attribute is unknown and when its value is null; callers cannot
    // tell the two apart.
    public static Object getAttributeValueFromMDFObject(MDFObject mofObject, String attributeName) {
        Object value = null;
        try {
            value = mofObject.mdfGetValue(attributeName);
        } catch (IllegalArgumentException ignore) {
        }
        return value;
    }

    public static List<String> getAvailableAttributeNames(final MDFObject mofObject) {
        final Collection<Attribute> col = getAllAttributes(mofObject);
        final List<String> attrNames = new LinkedList<String>();
        for (final Attribute a : col) {
            attrNames.add(a.getName());
        }
        return attrNames;
    }

    public static List<String> getAvailableAttributeNames(final MofClass mofClass) {
        final Collection<Attribute> col = getAllAttributes(mofClass);
        final List<String> attrNames = new LinkedList<String>();
        for (final Attribute a : col) {
            attrNames.add(a.getName());
        }
        return attrNames;
    }

    // Attribute names are map keys, so a name repeated in the hierarchy keeps the type of the last
    // one seen.
    public static HashMap<String, String> getAvailableAttributeTypes(final MDFObject mofObject) {
        final Collection<Attribute> col = getAllAttributes(mofObject);
        final HashMap<String, String> attrTypes = new HashMap<String, String>();
        for (final Attribute a : col) {
            String aName = a.getType().getName();
            attrTypes.put(a.getName(), aName);
        }
        return attrTypes;
    }

    // The argument must be an Attribute; anything else throws ClassCastException.
    public static String getAttributeType(Object o) {
        return ((Attribute) o).getType().getName();
    }

    // All references are listed here, whatever their aggregation, including parent and child
    // roles.
    public static List<String> getAllReferenceRoleNames(final MDFObject mofObject) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> mofObjectTypes = getAllTypes(mofObject);
        for (final MofClass type : mofObjectTypes) {
            final Collection<ModelElement> mc = type.getContents();
            for (final ModelElement e : mc) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd ae = ref.getReferencedEnd();
                    {
                        final String roleName = ae.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    public static List<String> getAvailableReferenceRoleNames(final MDFObject mofObject) {
        final List<String> roleNames = new LinkedList<String>();
        final Collection<MofClass> myTypes = getAllTypes(mofObject);
        for (final MofClass type : myTypes) {
            final Collection<ModelElement> contents = type.getContents();
            for (final ModelElement e : contents) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd refEnd = ref.getReferencedEnd();
                    final AssociationEnd opAe = getOppositeAssociationEnd(refEnd);
                    // Plain references only: this end is not composite and the opposite end has no
                    // aggregation, which excludes both parent and child links.
                    if (!refEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)
                            && opAe.getAggregation().equals(AggregationKindEnum.NONE)) {
                        final String roleName = refEnd.getName();
                        roleNames.add(roleName);
                    }
                }
            }
        }
        return roleNames;
    }

    public static List<AssociationEnd> getAvailableReferenceRoles(final MofClass mofClass) {
        final List<AssociationEnd> roles = new LinkedList<AssociationEnd>();
        final Collection<MofClass> myTypes = getAllTypes(mofClass);
        for (final MofClass type : myTypes) {
            final Collection<ModelElement> contents = type.getContents();
            for (final ModelElement e : contents) {
                if (e instanceof Reference) {
                    final Reference ref = (Reference) e;
                    final AssociationEnd refEnd = ref.getReferencedEnd();
                    final AssociationEnd opAe = getOppositeAssociationEnd(refEnd);
                    if (!refEnd.getAggregation().equals(AggregationKindEnum.COMPOSITE)
                            && opAe.getAggregation().equals(AggregationKindEnum.NONE)) {
                        roles.add(refEnd);
                    }
                }
            }
        }
        return roles;
    }

    // Abstract metaclasses are left out by default.
    public static List getAllPossibleTypesInModel(MDFObject mdfObject) {
        return getAllPossibleTypesInModel(mdfObject, false);
    }

    public static List<MofClass> getAllPossibleTypesInModel(MDFObject mdfObject, boolean includeAbstract) {
        MDFOutermostPackage outermostPackage = mdfObject.mdfGetOutermostPackage();
        return getAllPossibleTypesInModel(outermostPackage, includeAbstract);
    }

    // Breadth-first walk over nested packages; a class reachable through several packages is added
    // once per package that reports it.
    public static List<MofClass> getAllPossibleTypesInModel(MDFOutermostPackage outermostPackage, boolean includeAbstract) {

        List<MofClass> ret = new LinkedList<MofClass>();
        List<RefPackage> packages = new LinkedList<RefPackage>(outermostPackage.refGetAllPackages());
        while (!packages.isEmpty()) {
            RefPackage curPackage = packages.remove(0);
            Collection<RefClass> refClasses = curPackage.refGetAllClasses();
            for (RefClass curClass : refClasses) {
                MofClass curMOFClass = (MofClass) curClass.refMetaObject();
                // Abstract classes are skipped unless includeAbstract is set.
                if (curMOFClass.isAbstract() && !includeAbstract) {
                    continue;
                } else {
                    ret.add(curMOFClass);
                }

            }
            // Sub-packages are queued after the current package's classes, so outer package
            // classes come first in the result.
            packages.addAll(curPackage.refGetAllPackages());
        }
        return ret;
    }

    /**
     * Returns the <code>AssociationEnd</code> that has that rolename as the
     * attribute of this <code>MDFObject</code> that is equal to the given name.
     *
     * @param roleName
     *            the name of the <code>AssociationEnd</code>.
     * @return the <code>AssociationEnd</code> or <code>null</code> if the
     *         <code>AssociationEnds</code> could not be found.
     * @throws IllegalStateException
     *             if the rolename has been found more than once.
     */
    public static AssociationEnd getAssociationEnd(MDFObject obj, String roleName) {
        // A null lookup result means no matching reference information, reported as null rather
        // than an exception.
        Collection metaClassInformation = getMetaClassInformation(obj, Reference.class, roleName);
        if (metaClassInformation == null)
            return null;
        // More than one reference with the role name is treated as an inconsistent metamodel.
        if (metaClassInformation.size() > 1)
            throw new IllegalStateException("Multiple associationends found for rolename ('" + roleName
                    + "') at getAssociationEnd(...) in ModelElement.java.");
        // A new iterator is made each time; the collection holds at most one element here.
        if (metaClassInformation.iterator().hasNext()) {
            final Reference ref = (Reference) metaClassInformation.iterator().next();
            return ref.getReferencedEnd();
        } else {
            return null;
        }
    }

    // Delegates to a.equals(b); a null a throws NullPointerException.
    public static boolean equals(MDFObject a, MDFObject b) {
        return a.equals(b);
    }

    public static boolean isSubtypeOf(MDFObject thisMdf, MDFObject thatMdf) {
        // True when thatMdf's metaclass is among thisMdf's own type and supertypes, so an object
        // is a subtype of its own type.
        if (getAllTypes(thisMdf).contains((MofClass) thatMdf.refMetaObject())) {
            return true;
        }
        return false;
    }

    public static boolean isSubtypeOf(MofClass thisMofClass, MofClass thatMofClass) {
        return getAllTypes(thisMofClass).contains(thatMofClass);
    }

    public static boolean isFile(MofClass mc) {
        // The checked set stops the recursion from visiting a supertype twice when the hierarchy
        // is a diamond.
        return isFile(mc, new vellavex.utilities.collections.HashSet());
    }

    private static boolean isFile(MofClass mc, Set<MofClass> checked) {
        if (mc instanceof MofFile) {
            return true;
        }
        for (Object supertype : mc.getSupertypes()) {
            MofClass member = (MofClass) supertype;
            // add returns false for an already visited supertype, so it is not walked again.
            if (checked.add(member) && isFile(member, checked)) {
                return true;
            }
        }
        return false;
    }

    // Both parts lose their package qualifier; for example a.b.Shop with role x.items gives
    // "Shop.items".
    public static String getFullyQualifiedRolename(ICheckoutable checkoutable, String roleName) {
        String typeName = checkoutable.getObjectClass();

        // strip the package qualifier from the object class name
        int lastDotIndex = typeName.lastIndexOf('.');
        if (lastDotIndex > -1) {
            return typeName.substring(lastDotIndex + 1) + "." + shortenName(roleName);
        } else {
            return typeName + "." + shortenName(roleName);
        }

    }

    /**
     * Tests if the <code>MDFObject</code> (or an instance of a
     * <code>MDFObject</code> subtype) inherits from the <code>MofClass</code>
     * with name <code>typeName</code>.
     *
     * @param typeName
     *            the name of the type
     * @return <code>true</code> if the <code>MDFObject</code> inherits from the
     *         <code>MofClass</code> with name <code>typeName</code>,
     *         <code>false</code> otherwise.
     */
    public static boolean isSubtypeOf(MDFObject mdfobj, String typeName) {
        // Compares simple names only, so any supertype with that name matches.
        final Collection types = getAllTypes(mdfobj);
        for (final Iterator it = types.iterator(); it.hasNext(); ) {
            final MofClass aMofClass = (MofClass) it.next();
            if (aMofClass.getName().equals(typeName))
                return true;
        }
        return false;
    }

    /**
     * Tests if the MofClass or one of its supertypes has the name typeName
     *
     * @param typeName the name of the type
     * @return <code>true</code> if the <code>MofClass</code> inherits from the
     * <code>MofClass</code> with name <code>typeName</code>,
     * <code>false</code> otherwise.
     */
    public static boolean isSubtypeOf(MofClass mofClass, String typeName) {
        final Collection types = getAllTypes(mofClass);
        for (final Iterator it = types.iterator(); it.hasNext(); ) {
            final MofClass aMofClass = (MofClass) it.next();
            if (aMofClass.getName().equals(typeName))
                return true;
        }
        return false;
    }

    /**
     * Tests whether the <code>MDFObject</code> contains an
     * <code>AssociationEnd</code> between it and the children (where this
     * <code>MDFObject</code> plays the role of the aggregating
     * <code>MDFObject</code>) with the specified <code>rolename</code>.
     *
     * @param rolename
     *            the <code>String</code> representing the name of the
     *            <code>AssociationEnd</code>.
     * @return <code>true</code> if this <code>MDFObject</code> is connected to
     *         a child <code>MDFObject</code> with the specified
     *         <code>rolename</code>, <code>false</code> otherwise.
     */
    public static boolean isChildRole(MDFObject mdfObject, String rolename) {
        final List<String> o = getAvailableChildrenRoleNames(mdfObject);
        return o.contains(rolename);
    }

    /**
     * Tests if the passed rolename exists as a non-composite reference from
     * this class whose opposite end has no aggregation.
     *
     * @param rolename
     *            the rolename to search for
     * @return true, if such a reference with the given rolename exists,
     *         otherwise false
     */
    public static boolean isReferenceRole(MDFObject mofObject, final String rolename) {
        final List<String> o = getAvailableReferenceRoleNames(mofObject);
        return o.contains(rolename);
    }

    public static String getElementName(IM2MModelElement obj) {
        // A registered name provider takes precedence over the model bridge.
        final IMDFNameProvider prov = NameProviderLookup.findNameProvider(obj);
        if (prov != null) {
            return prov.getName(obj);
        } else {
            if (obj instanceof MDFObject) {
                IModelBridge bridge = (IModelBridge) ((MDFObject) obj).mdfGetOutermostPackage().getBridge();
                return (bridge).getNameOfElement(obj);
            } else {
                // Elements that are not MDFObjects and have no provider all get the same fixed
                // name.
                return "eObject";
            }

        }
    }

    public static void setElementName(MDFObject obj, String newName) {
        final IMDFNameProvider prov = NameProviderLookup.findNameProvider(obj);
        // The bridge is used when there is no provider or when the provider's setName returns
        // null.
        if (prov == null || prov.setName(obj, newName) == null) {
            IModelBridge bridge = (IModelBridge) obj.mdfGetOutermostPackage().getBridge();
            bridge.setNameOfElement(obj, newName);

        }
    }

    /**
     * Removes all &quot;namespace-qualifier&quot;s from the given name. This
     * means the following transformation: <code>my.package.Junk</code> will be
     * <code>Junk</code> after calling <code>shortenName(...)</code>.
     *
     * @param name
     *            the name to shorten
     * @return the supplied name with all &quot;qualifier&quot;s removed
     */
    public static final String shortenName(final String name) {
        // Only the part after the last dot is kept; a name ending in a dot becomes empty.
        final int lastDotIndex = name.lastIndexOf('.');
        if (lastDotIndex > -1) {
            return name.substring(lastDotIndex + 1);
        } else {
            return name;
        }
    }

    /**
     * Attempts to retrieve the <code>MofClass</code> under which a class with
     * name <code>className</code> is stored in the meta model of the given
     * bridge.
     * <p>
     * <code>null</code> will be returned when the meta class cannot be found.
     *
     * @param className
     *            the name of the <code>MofClass</code> to retrieve
     * @param bridge
     *            the <code>IMDFModelBridge</code> to use
     * @return the <code>MofClass</code> if the class exists in the given
     *         model, otherwise <code>null</code>
     */
    @SuppressWarnings("deprecation")
    public static MofClass getMetaObject(String className, IMDFModelBridge<?, ?, ?> bridge) {
        // The class name is normalised first so local name lookup in the bridge matches.
        className = getCorrectClassTypeName(bridge.getGenericExtend(), className, null);
        Class<?> clazz = bridge.getClassFromLocalName(className);
        Class metaClazz;
        try {
            metaClazz = bridge.getClassClassFromInterface(clazz);
            MofClass mofClass = (MofClass) bridge.getGenericExtend().getMetaObject_2(metaClazz).refMetaObject();
            return mofClass;
        } catch (ClassNotFoundException e) {
            // A missing class is logged and reported as null rather than thrown.
            Log.logException("", e);
        }
        return null;
    }

    /**
     * Retrieves the <code>MofClass</code> of the given interface class in the
     * meta model represented by the <code>Outermostpackage</code>
     * <code>outerMostPackage</code>.
     *
     * @param clazz
     *            the interface class whose <code>MofClass</code> to retrieve
     * @param outerMostPackage
     *            the <code>Outermostpackage</code> to use
     * @return the <code>MofClass</code> of the given class
     */
    public static MofClass getMetaObject(Class<? extends MDFObject> clazz, MDFOutermostPackage outerMostPackage) {
        // getMDFClass must return a non-null class; otherwise this throws NullPointerException.
        return (MofClass) getMDFClass(outerMostPackage, clazz).refMetaObject();
    }

    /**
     * Tries to get the nearest common parent of <code>a</code> and
     * <code>b</code>.
     *
     * @param a
     *            the first <code>MDFObject</code> to check.
     * @param b
     *            the second <code>MDFObject</code> to check.
     * @return the nearest common parent of the two <code>MDFObject</code>s or
     *         <code>null</code> if none could be found.
     */
    public static final MDFObject findNearestCommonParent(final MDFObject a, final MDFObject b) {
        // Collects a and all its composite ancestors, then walks up from b; the first shared
        // ancestor is the nearest. If a is an ancestor of b, a is returned.
        MDFObject commonParent = null;
        final Set<MDFObject> elements = new HashSet<MDFObject>();
        MDFObject elt = a;
        while (elt != null) {
            elements.add(elt);
            elt = (MDFObject) elt.refImmediateComposite();
        }
        elt = b;
        while (elt != null) {
            if (elements.contains(elt)) {
                commonParent = elt;
                break;
            }
            elt = (MDFObject) elt.refImmediateComposite();
        }
        return commonParent;
    }

    /**
     * Tries to get the nearest common parent of <code>a</code> and
     * <code>b</code>, but this implementation of the method also considers
     * parts of the model tree that are detached and handles them as if they
     * belonged to the tree.
     *
     * @param a
     *            the first <code>MDFObject</code> to check.
     * @param b
     *            the second <code>MDFObject</code> to check.
     * @return the nearest common parent of the two <code>MDFObject</code>s or
     *         <code>null</code> if none could be found.
     */
    public static final MDFObject findNearestCommonParentForDetechedArtifacts(final MDFObject a, final MDFObject b) {
        MDFObject commonParent = null;
        final Set<MDFObject> elements = new HashSet<MDFObject>();
        MDFObject elt = a;
        // The outermost package of a is used for both chains, so b must belong to the same package
        // for its detached parents to be found.
        final MDFOutermostPackageImpl o = (MDFOutermostPackageImpl) a.mdfGetOutermostPackage();
        while (elt != null) {

            elements.add(elt);
            // Where an element has no composite, the last known parent recorded by the package
            // continues the chain across the detached part.
            if (elt.refImmediateComposite() != null) {
                elt = (MDFObject) elt.refImmediateComposite();
            } else {
                LastParentInfo lpi = o.getLastParentObject(elt);
                // No recorded last parent ends the chain.
                if (lpi == null) {
                    break;
                } else {
                    elt = (MDFObject) lpi.getLatParent();
                }
            }
        }
        elt = b;
        while (elt != null) {
            if (elements.contains(elt)) {
                commonParent = elt;
                break;
            }
            if (elt.refImmediateComposite() != null) {
                elt = (MDFObject) elt.refImmediateComposite();
            } else {
                LastParentInfo lpi = o.getLastParentObject(elt);
                if (lpi == null) {
                    break;
                } else {
                    elt = (MDFObject) lpi.getLatParent();
                }
            }

        }
        return commonParent;
    }

    // Only the first tag whose id matches decides the result; later tags with the same id are
    // never checked.
    public static boolean hasTag(final List<?> tags, final MDFTag mdfTag, final Object... values) {
        for (final Object tagObject : tags) {
            final Tag tag = (Tag) tagObject;
            if (mdfTag.getTagName().equals(tag.getTagId())) {
                // Without values, a matching tag id alone is enough.
                if (values.length > 0) {
                    final List tagValues = tag.getValues();
                    if (tagValues.isEmpty()) {
                        return false;
                    }
                    // Values must match in count and order; an empty tag never matches when values
                    // are given.
                    if (tagValues.size() != values.length) {
                        return false;
                    }
                    int index = 0;
                    boolean allSame = true;
                    for (final Object o : tagValues) {
                        // Each expected value is compared through its toString() against the
                        // stored tag value.
                        if (!o.equals(values[index++].toString())) {
                            allSame = false;
                            break;
                        }
                    }
                    return allSame;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns all MDFTags which are available in the given {@link ModelElement}
     * .
     *
     * @param modelElement
     *            the model element whose MDFtags are to be retrieved
     * @return the set of MDFTags available in the {@link ModelElement}
     */
    public static Set<MDFTag> getMDFTags(final ModelElement modelElement) {
        final Set<MDFTag> tags = new HashSet<MDFTag>();
        final Iterator<Tag> iterator = modelElement.getTag().iterator();
        while (iterator.hasNext()) {
            final Tag tag = iterator.next();
            final String tagId = tag.getTagId();
            // Only tags whose id is a known MDFTag name are returned; other tags are ignored.
            for (final MDFTag mdfTag : MDFTag.values()) {
                if (mdfTag.getTagName().equals(tagId)) {
                    tags.add(mdfTag);
                }
            }
        }
        return tags;
    }

    /**
     * Stores a reference of all containing children recursively inside the
     * given <code>Collection&lt;T_ElementType&gt;</code> <code>destination</code>.
     * <p>
     * The type <code>T_ElementType</code> of the <code>Collection</code> should
     * fit that of the destination <code>RefObject</code>.
     * <p>
     * Note that this will store the references for ALL children (and children
     * of children) of a <code>RefObject</code>. Use of this method is
     * discouraged. Instead, one should add a method in the model to return only
     * the type of children needed.
     *
     * @param refObject
     *            the <code>RefObject</code> whose children to handle
     * @param destination
     *            the <code>Collection&lt;T_ElementType&gt;</code> to store in
     */
    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObject,
            final Collection<T_ElementType> destination, boolean hintDBtoLoadSubTree) {
        // A null destination makes the call a no-op, so no database hint is sent.
        if (destination == null) {
            return;
        }
        if (refObject instanceof MDFObject && hintDBtoLoadSubTree) {
            MDFOutermostPackage mdfop = ((MDFObject) refObject).mdfGetOutermostPackage();
            // Hints the database to load the whole subtree before traversal so children are not
            // fetched one at a time.
            mdfop.getDB().hintSubtreeTraverse((MDFObject) refObject);
        }
        internalGetAllChildrenRecursive(refObject, destination);

    }

    public static <T_ElementType extends RefObject> Collection<T_ElementType> getAllChildrenRecursive(
            final RefObject refObject) {
        // A set gives the result without duplicates.
        Set<T_ElementType> s = new HashSet<T_ElementType>();
        getAllChildrenRecursive(refObject, s);
        return s;
    }

    public static <T_ElementType extends RefObject> void getAllChildrenRecursive(final RefObject refObject,
            final Collection<T_ElementType> destination) {
        // This overload always sends the database subtree hint.
        getAllChildrenRecursive(refObject, destination, true);
    }

    private static <T_ElementType extends RefObject> void internalGetAllChildrenRecursive(final RefObject refObject,
            final Collection<T_ElementType> destination) {
        final Set<?> contents = refObject.refGetElementContents();
        if (contents.size() > 0) {
            // Direct children are added before descending, so parents precede their descendants in
            // ordered destinations.
            destination.addAll((Collection<? extends T_ElementType>) contents);
            final Iterator<?> iterator = contents.iterator();
            while (iterator.hasNext()) {
                final T_ElementType curNode = (T_ElementType) iterator.next();
                internalGetAllChildrenRecursive(curNode, destination);
            }
        }
    }

    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject object,
            final Collection<T_ElementType> destination, final Class<T_ElementType> filterType) {
        getAllChildrenRecursive(object, destination, filterType, true);
    }

    public static <T_ElementType extends MDFObject> void getAllChildrenRecursive(final MDFObject object,
            final Collection<T_ElementType> destination, final Class<T_ElementType> filterType,
            boolean hintDbManager) {
        // A null destination or filter skips both the hint and the traversal.
        if (destination == null || filterType == null) {
            return;
        }
        if (hintDbManager) {
            // Unlike the RefObject overload, the object is not checked for null before calling
            // into it.
            MDFOutermostPackage mdfop = object.mdfGetOutermostPackage();
            mdfop.getDB().hintSubtreeTraverse(object);
        }
        internalGetAllChildrenRecursive(object, destination, filterType);
    }

    private static <T_ElementType extends MDFObject> void internalGetAllChildrenRecursive(final MDFObject object,
            final Collection<T_ElementType> destination, final Class<T_ElementType> filterType) {
        final Set<?> contents = object.refGetElementContents();
        if (contents.size() > 0) {
            final Iterator<?> iterator = contents.iterator();
            while (iterator.hasNext()) {
                final T_ElementType curNode = (T_ElementType) iterator.next();
                // Children that fail the filter are still descended into, so matching
                // grandchildren are found beneath non-matching parents.
                if (filterType.isAssignableFrom(curNode.getClass())) {
                    destination.add(curNode);
                }
                internalGetAllChildrenRecursive(curNode, destination, filterType);
            }
        }
    }

}
