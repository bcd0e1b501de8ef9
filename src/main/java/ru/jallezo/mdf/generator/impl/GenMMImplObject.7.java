package ru.jallezo.mdf.generator.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.MofClass;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.TypeMismatchException;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRestrictedFeatureListWrapper;

/**
 * Наследник класса GenMMInterfaceWriter, генерирует getter'ы и проверки
 * для реализации объектов метамодели.
 */
public class GenMMImplObject extends GenMMInterfaceWriter {

    /**
     * This must be set before any generate method runs. It supplies the shadow accessors and the
     * attribute loops.
     */
    public MofClass thisCls;
    
    protected GenImplListSetAssociation genListSet = null;

    public void generateGetter(AssociationEnd sEnd) throws GGenException {
        line("// colType getter changed by Ab 20030807");
        line("// generated in: GenMMImplObject#generateGetter(AssociationEnd)");

        line("public final void add" + NameUtil.uname(_jmi.genName(sEnd)) + "(" + Constants.ABSTRACT_MDFOBJECT_PROXY + " mdfObjectProxy)");
        sblock();
        {
            line(_jmi.getter(_jmi.genName(sEnd)) + ".add(mdfObjectProxy);");
        }
        eblock();
        line("public final " + colType(sEnd) + " " + _jmi.getter(_jmi.genName(sEnd)));
        sblock();
        {
            if (!isComposite(sEnd) ) {
                // Lazy ends return the value directly, with no wrapper and no existence check.
                if (_generator.isLazyFeature(sEnd)) {
                    line("return " + vnameValue(sEnd) + ";");
                } else {
                    sif(vname(sEnd) + "== null");
                    {

                        // The variable is declared before the accessor code, so
                        // checkExistOnArtifact has a value even when that code does not change it.
                        line(MDFObjectImpl.class.getCanonicalName() + " artifactForCheckExist = this;");
                        generateShadowArtifactListAccessor(thisCls, sEnd);
                        _jmi.genName(sEnd);
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);
                        boolean isTypeOf = isTypeOf(oEnd);
                        line("checkExistOnArtifact(artifactForCheckExist);");
                        // The constructor call is split across two emits. sline opens it, and both
                        // branches must close it with ");".
                        sline("return new " + MDFRestrictedFeatureListWrapper.class.getCanonicalName() + "( " + genGetReferenceObjectForTimeSlice("this") + ", " + isTypeOf + ", ");
                        // A navigable opposite end adds two arguments: its collection id, and its
                        // role constant qualified by the interface of sEnd's type.
                        if (oEnd.isNavigable()) {
                            _jmi.genName(oEnd);

                            String cID = _jmi.genCollectionId(oEnd);

                            // For example, package path "a.b" and interface "Foo" give "a.b.Foo",
                            // and the opposite role constant is appended to that.
                            String agl = _jmi.getPackagePath(sEnd.getType().getContainer()) + "." + _jmi.nameOfInterface(sEnd.getType());
                            println(_jmi.genCollectionId(sEnd)
                                    + ", " + NameUtil.getConstantName(_jmi.getName(sEnd))
                                    + ", " + cID
                                    + ", " + agl + "." + NameUtil.getConstantName(_jmi.getName(oEnd))
                                    + ", " + isUnique(sEnd)
                                    + ", " + isComposite(oEnd) + ");");
                        } else {
                            println(_jmi.genCollectionId(sEnd)
                                    + ", " + NameUtil.getConstantName(_jmi.getName(sEnd))
                                    + ", " + isUnique(sEnd)
                                    + ", " + isComposite(oEnd) + ");");
                        }
                    }
                    pelse();
                    {
                        // The wrapper is returned only while the field is null. A non-null field
                        // is returned as it is, after checkExistsShadowDelegate.
                        line("checkExistsShadowDelegate();");
                        line("return " + vname(sEnd) + ";");
                    }
                    eif();
                }
            }
        }
        eblock();
    }

    /**
     * Generates the field that holds the collection of the opposite end.
     *
     * @param sEnd
     */
    public void generateVariables(AssociationEnd sEnd, AssociationEnd oEnd) {
        // No field is emitted for composite or lazy ends.
        if (isComposite(oEnd)) {
            return;
        }

        if (_generator.isLazyFeature(oEnd)) {
            return;
        }

        String collID = _jmi.genCollectionId(oEnd);
        String pname = _jmi.genName(oEnd);
        line("// collID=" + collID + " name=" + pname);

        // тут нет инициализации
        line("protected " + colType(oEnd) + " " + vname(oEnd) + " = null; // will be generated in get" + _jmi.getter(_jmi.genName(oEnd)) + " (3)");
    }

    /**
     * The emitted getter nests up to two ifs. The outer one is isCurrentParentRole, for composite
     * ends only. The inner one checks the value for non-null and, for most ends, also checks
     * scope. Anything that fails falls through to the final "return null".
     */
    public void generateRefGetter(AssociationEnd sEnd) throws GGenException {
        line("// generated by: GenMMImplObject#generateRefGetter(AssociationEnd)");

        line("// scalarOrDualType getter");
        line("public final " + scalarOrDualType(sEnd) + " " + _jmi.getter(_jmi.genName(sEnd)));
        sblock();
        {
            generateShadowArtifactAccessor(sEnd, thisCls);
            line("checkExists();");
            // This stays null when the opposite end is not navigable, so the generated handleProxy
            // call receives the literal null.
            String generatedEqCollectionConstant = null;
            AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);
            {
                if (oEnd.isNavigable()) {
                    _jmi.genName(oEnd);

                    String agl = _jmi.getPackagePath(sEnd.getType().getContainer()) + "." + _jmi.nameOfInterface(sEnd.getType());

                    generatedEqCollectionConstant = agl + "." + NameUtil.getConstantName(_jmi.getName(oEnd));
                }
                String roleConstant = NameUtil.getConstantName(_jmi.getName(sEnd));
                if (isComposite(sEnd)) {
                    sif("isCurrentParentRole(" + roleConstant + ")");
                }
                // Composite and TYPE_OF ends skip the isInScopeOrBoundary check. Ends tagged
                // ALWAYS_OUT_OF_SCOPE_NAVIGABLE skip it too.
                if ( isComposite(sEnd) || _generator.hasTag(sEnd, MDFTag.TYPE_OF) ) {
                    sif(vnameValue(sEnd) + " != null");
                } else {
                    if ( _generator.hasTag(sEnd, MDFTag.ALWAYS_OUT_OF_SCOPE_NAVIGABLE ) ) {
                        line("//relation is tagged as always out of scope navigable - do not check scope");
                        sif(vnameValue(sEnd) + " != null");
                    } else {

                        sif(vnameValue(sEnd) + " != null && isInScopeOrBoundary(" + vnameValue(sEnd) + ")");
                    }

                }
                if (_jmi.isGenerateContainerSupport()) {
                    // vnameValue is read again after handleProxy. The generated code returns null
                    // if the value is now null or is still a proxy.
                    sif(vnameValue(sEnd) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                    // a non-navigable opposite end gives "null" as the constant
                    line("handleProxy(" + vnameValue(sEnd) + "," + roleConstant + "," + generatedEqCollectionConstant + ");");
                    sif(vnameValue(sEnd) + " == null || " + vnameValue(sEnd) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                    line("return null;");
                    eif();
                    eif();
                }
                if (_jmi.isAuthorityCheck()) {
                    // Read access is required both on this feature and on the referenced object.
                    // If either is denied, control falls through to "return null".
                    sif("hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(sEnd)) + ") && (("+scalarOrDualType(sEnd) + ") "+ vnameValue(sEnd) + ").hasReadAccess()");
                    line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                    eif();
                } else {
                    line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                }
                // This closes the non-null if opened at 143, 147 or 150. The composite if must be
                // closed after it, at 173.
                eif();
            }
            if (isComposite(sEnd)) {
                eif();
            }
            line("return null;");
            generateRelaseTimeSliceLock();
        }
        eblock();
    }

    /**
     * Unlike generateRefGetter, a proxy value is returned unchanged, and the return type is
     * Object.
     */
    public void generateRefGetterWithProxys(AssociationEnd sEnd) throws GGenException {
        line("// generated by: GenMMImplObject#generateRefGetterWithProxys(AssociationEnd)");

        line("// scalarOrDualType getter");
        line("public final Object " + _jmi.getterInternal(_jmi.genName(sEnd)));
        sblock();
        {
            generateShadowArtifactAccessor(sEnd, _jmi.getterInternal(_jmi.genName(sEnd)), thisCls );
            line("checkExists();");

            if (isComposite(sEnd)) {
                sif("isCurrentParentRole(" + NameUtil.getConstantName(_jmi.getName(sEnd)) + ")");
            }
            if (_jmi.isGenerateContainerSupport()) {
                sif(vnameValue(sEnd) + " instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
                line("return " + vnameValue(sEnd) + ";");
                eif();
            }


            if (_jmi.isAuthorityCheck()) {
                sif( vnameValue(sEnd) + " != null && hasReadAccess(" + NameUtil.getConstantName(_jmi.getName(sEnd)) + ") && (("+scalarOrDualType(sEnd) + ") "+ vnameValue(sEnd) + ").hasReadAccess()");
                line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                eif();
                // The parent-role if opened at 192 is closed only after the authority if, which
                // keeps the nesting balanced.
                if (isComposite(sEnd)) {
                    eif();
                }
                line("return null;");
            } else {
                line("return (" + scalarOrDualType(sEnd) + ")" + vnameValue(sEnd) + ";");
                // Without the authority check, the cast return is unconditional for non-composite
                // ends, so no trailing "return null" is emitted for them.
                if (isComposite(sEnd)) {
                    eif();
                    line("return null;");
                }
            }
            generateRelaseTimeSliceLock();
        }
        eblock();
    }

    /**
     * outermostPackageFromNewElement is declared before the switch because several cases assign
     * it. Collection ids with no case go to super.
     */
    private void generateCanBeElementAddedMethod() {
        line("//generated by GenMMImplObject#canBeElementAdded()");
        line("public void canBeElementAdded( "
                + "" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, Object newElement, int index, boolean checkUpperBound )");
        sblock();
        {
            line( ""+MDFOutermostPackage.class.getCanonicalName()+" outermostPackageFromNewElement;" );
            line("switch( collectionId )");
            sblock();

            Set<MofClass> notImplThis = notImpl();
            for (MofClass cls : notImplThis) {
                for (TypedElement feature: (Collection<TypedElement>)_jmi.elementsByType(cls) )
                {
                    if (feature instanceof AssociationEnd)
                    {
                        AssociationEnd sEnd = (AssociationEnd)feature;
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);
                        // Ends of derived associations never get a case.
                        if (!((Association)sEnd.getContainer()).isDerived()) {
                            if ( isListSetAssociation( sEnd, oEnd ) ) {
                                // genListSet starts null and must be assigned before this runs.
                                genListSet.canBeElementAddedCase( sEnd, oEnd );
                            } else if (_jmi.isMultiple(oEnd)) {
                                // Only ends whose opposite end is multiple get a case here. The
                                // others reach the default branch.
                                canBeElementAddedCase( sEnd, oEnd );
                            }
                        }
                       
                    }
                }
                

                // Multi-valued attributes of thisCls are added inside the per-class loop.
                for (Iterator i = thisCls.getContents().iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof Attribute) {
                        if (_jmi.isMultiple((Attribute)o)) {
                            generateAttributeElementAddedCase((Attribute)o);
                        }
                    }
                }
            }
            line("default: super.canBeElementAdded( list, collectionId, newElement, index, checkUpperBound );");
            eblock();
        }
        eblock();
    }

    private void generateCanBeElementRemovedMethod() {
        line("public void canBeElementRemoved("
                + "" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, Object newElement, int index)");
        sblock();
        {
            line("switch( collectionId )");
            sblock();
            Set<MofClass> notImplThis = notImpl();
            for (MofClass cls : notImplThis) {
                for (TypedElement feature: (Collection<TypedElement>)_jmi.elementsByType( cls ) )
                {
                    if (feature instanceof AssociationEnd)
                    {
                        AssociationEnd sEnd = (AssociationEnd)feature;
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);

                        if (!((Association) sEnd.getContainer()).isDerived()
                                && (isListSetAssociation(sEnd, oEnd) || _jmi.isMultiple(oEnd))) {

                            line("case " + _jmi.genCollectionId(oEnd) + ":");
                            checkIncomingObjectList(sEnd, oEnd,false);
                            line("break;");
                        }
                    }
                }
            }
            line("default: super.canBeElementRemoved(list, collectionId, newElement, index);");
            eblock();
        }
        eblock();
    }

    /**
     * The first argument of checkNearestCommonParentForCheckout is the parent side. If sEnd is
     * composite, this object is the parent. If oEnd is composite, newElement is the parent.
     * Otherwise the flag is false. Elements that are not MDFObjectImpl, such as proxies, pass with
     * no check.
     */
    public void checkIncomingObjectList(
            AssociationEnd sEnd,
            AssociationEnd oEnd,boolean checkIfDifferentIfSameReturn) {

        line("// generated in GenMMImplObject#checkIncomingObjectList(AssociationEnd, AssociationEnd)");
        sif("newElement instanceof " + MDFObjectImpl.class.getCanonicalName());
        {
            if (_jmi.isGenerateContainerSupport()) {
                // The reuse check is emitted only when checkIfDifferentIfSameReturn is true and
                // sEnd is composite. canBeElementAddedCase passes true and canBeElementRemoved
                // passes false.
                if ( checkIfDifferentIfSameReturn && isComposite(sEnd) ) {
                    line( "checkForReuseInHierarchy(("+MDFObject.class.getCanonicalName()+")newElement);" );
                }
                generateSpecialChecksForTaggedAssociations(sEnd,oEnd,checkIfDifferentIfSameReturn);
                if ( isComposite( sEnd ) ) {
                    line( "checkNearestCommonParentForCheckout(this,(("+MDFObject.class.getCanonicalName()+")newElement),true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
                }
                else if ( isComposite( oEnd ) ) {
                    line( "checkNearestCommonParentForCheckout(((" + MDFObject.class.getCanonicalName() + ")newElement),this,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
                } else {
                    line( "checkNearestCommonParentForCheckout(this,(("+MDFObject.class.getCanonicalName()+")newElement),false,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
                }
            }
        }
        eif();
    }

    /**
     * __arg is the value being set. When oEnd is not composite from sEnd's side, the current value
     * held in vnameValue(oEnd) is checked first, but only if it is an MDF object. The new value is
     * checked afterwards.
     */
    public void checkIncomingObjectSetter(
            AssociationEnd sEnd,
            AssociationEnd oEnd, 
            String _uName, boolean checkIfDifferentIfSameReturn) throws GGenException
    {
      if (_jmi.isGenerateContainerSupport()) {

        if ( isComposite( sEnd ) ) {
          line( "checkNearestCommonParentForCheckout(this,__arg,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
        }
        else if ( isComposite( oEnd ) ) {
          sif(vnameValue(oEnd)+" instanceof " + MDF_OBJECT);
          line( "checkNearestCommonParentForCheckout((" + MDF_OBJECT + ") "+vnameValue( oEnd )+",this,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
          eif();
          line( "checkNearestCommonParentForCheckout(__arg,this,true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
        } else {
          sif(vnameValue(oEnd)+" instanceof " + MDF_OBJECT);
          line( "checkNearestCommonParentForCheckout(this,("+MDF_OBJECT+") "+vnameValue( oEnd )+",true,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
          eif();
          line( "checkNearestCommonParentForCheckout(this,__arg,false,"+_generator.hasTag(oEnd, MDFTag.TYPE_OF)+");" );
        }
        if ( isComposite(sEnd) ) {
            line( "checkForReuseInHierarchy(("+MDFObject.class.getCanonicalName()+")__arg);" );
        }
       
        generateSpecialChecksForTaggedAssociations(sEnd, oEnd, checkIfDifferentIfSameReturn);
      }
    }

    /**
     * Only attributes whose type is a class, or set-valued attributes, get a case. Class-typed
     * attributes get the outermost package check, and set-valued ones reject duplicates.
     */
    private void generateAttributeElementAddedCase( Attribute attr ) {
        if ((attr.getType() instanceof MofClass) || (_jmi.isSet(attr))) {
            line();
            _jmi.genName(attr);
            String cID = _jmi.genCollectionId(attr);
            line( "case "+cID+":" );
            line("// GenMMImplObject.elementAddedCase (2)");
            if (attr.getType() instanceof MofClass) {
                line("outermostPackageFromNewElement = (("+MDFBaseObjectImpl.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
                line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
            }

            if (_jmi.isSet(attr)) {
                sif( "list.contains( newElement )" );
                {
                    line( "throw new javax.jmi.reflect.DuplicateException( newElement, this);" );
                }
                eif();
            }

            line( "break;" );
        }
    }
    /**
     * The checks are emitted in this order: null check, then an early break for proxies, then
     * upper bound, hierarchy checks, outermost package, duplicates and type. A proxy element
     * therefore skips every check after the null check.
     */
    private void canBeElementAddedCase( AssociationEnd sEnd, AssociationEnd oEnd ) {
        _jmi.implType(oEnd.getType());
        line();
        _jmi.genName(oEnd);
        String cID = _jmi.genCollectionId(oEnd);
        line( "case "+cID+":" );
        nullPointerExceptionControl("newElement");
        
        sif( "newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY );
        {
            line( "break;" );
        }
        eif();
        upperBoundsControl( oEnd, "list", "(" + MDFObject.class.getCanonicalName() + ") newElement" );
        checkIncomingObjectList(sEnd,oEnd,true);

        // The cast to MDFBaseObjectImpl is emitted only when the end's type is not a DataType.
        if (!(oEnd.getType() instanceof DataType)) {
            line("outermostPackageFromNewElement = (("+MDFBaseObjectImpl.class.getCanonicalName()+")newElement).mdfGetOutermostPackage();");
            line("outermostPackageEquals(outermostPackageFromNewElement, newElement);");
        }

        sif( "list.contains( newElement )" );
        {
            line( "throw new javax.jmi.reflect.DuplicateException( newElement, this);" );
        }
        eif();
        // This type check runs after the duplicate check, so an element that is both a duplicate
        // and of the wrong type raises DuplicateException.
        sif("! (newElement instanceof "+_jmi.type(oEnd.getType())+") ");
        {
            line("throw new "+TypeMismatchException.class.getCanonicalName()+"(newElement, "+_jmi.type(oEnd.getType())+".class, this);");
        }
        eif();
 
        line("break;");
    }


    /**
     * A single verifyMap, keyed by collection id, makes each case label appear at most once in the
     * emitted switch. The same opposite end can be reached from several classes in notImpl(), and
     * a Java switch does not compile with duplicate labels. A later hit emits only an "ignore"
     * comment line.
     */
    private void generateElementAddedMethod() {
        line("//generated by GenMMImplObject#elementAdded()");
        line("public void elementAdded( "
                + "" + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object newElement )");
        sblock();
        {
            line("switch( collectionId )");
            sblock();

            // one case per collection id
            Map verifyMap = new HashMap();
            Set notImplThis = notImpl();
            for (Iterator it=notImplThis.iterator(); it.hasNext(); ) {
                MofClass cls = (MofClass)it.next();
                for (TypedElement feature: (Collection<TypedElement>)_jmi.elementsByType( cls ) )
                {

                    if (feature instanceof AssociationEnd)
                    {
                        AssociationEnd sEnd = (AssociationEnd)feature;
                        AssociationEnd oEnd = _jmi.oppositeEnd(sEnd);

                        if (!((Association) sEnd.getContainer()).isDerived()) {
                            String collID = _jmi.genCollectionId(oEnd);

                            if (isListSetAssociation(sEnd, oEnd)) {
                                if (verifyMap.get(collID) == null) {
                                    verifyMap.put(collID, oEnd);
                                    genListSet.elementAddedCase(sEnd,oEnd);
                                } else {
                                    line("// ignore elementAddedCase20 for " + collID);
                                }
                            }
                            else if (_jmi.isMultiple(oEnd)) {
                                if (verifyMap.get(collID) == null) {
                                    verifyMap.put(collID, oEnd);
                                    elementAddedCase(sEnd,oEnd);
                                } else {
                                    line("// ignore elementAddedCase21 for " + collID);
                                }
                            }
                        }
                    }
                }

                for (Iterator i = thisCls.getContents().iterator(); i.hasNext();) {
                    Object o = i.next();
                    if (o instanceof Attribute) {
                        Attribute attr = (Attribute)o;
                        if (_jmi.isMultiple(attr)) {
                            String collID = _jmi.genCollectionId(o);
                            // Attributes share verifyMap with association ends, so an attribute
                            // whose collection id was already used by an end gets no second case.
                            if (verifyMap.get(collID) == null) {
                                verifyMap.put(collID, o);
                                attributeAddedCase(attr);
                            } else {
                                line("// ignore elementAddedCase22 for " + collID);
                            }
                        }
                    }
                }
            }

            line("default: super.elementAdded( list, collectionId, position, newElement );");
            eblock();
        }
        eblock();
    }

}
