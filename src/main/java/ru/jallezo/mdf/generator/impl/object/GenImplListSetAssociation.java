/*
 * Emits Java source for the parts of a generated model-class implementation that handle
 * association ends whose class side holds many elements, as a list or a set. Each public method
 * writes one piece: switch cases that vet, add and remove elements by collection id, an
 * opposite-collection lookup method, the lazily filled field with its getter, ref/unref methods,
 * and container-update and morph hooks. Emitted case bodies use variables of the enclosing
 * generated method, such as list, newElement, removedObject and position, so they must be placed
 * where those are in scope. Ordered ends record changes by position; unordered ends branch further
 * on set versus list.
 */
package ru.jallezo.mdf.generator.impl.object;

import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Generates implementation class for model class
 *
 */
public class GenImplListSetAssociation extends GenImplAsc
{
	/**
	 * Hands state and the model class to the base generator and stores the caller's list of reuse
	 * association ends by reference.
	 */
	public GenImplListSetAssociation(
		CommonState state,
		MofClass thisCls,
		List<AssociationEnd> thisReuseAsssociationEnds )
			throws IOException
	{
		super( state, thisCls );
		_thisReuseAsssociationEnds = thisReuseAsssociationEnds;
	}

    /**
     * Writes one switch case that validates a candidate element for the class end's collection
     * before it is added, throwing from the generated code instead of returning a flag.
     */
    public void canBeElementAddedCase(
            AssociationEnd thisEnd,
            AssociationEnd classEnd)
    {
        _jmi.implType(classEnd.getType());
        _jmi.genName(classEnd);
        line("case " + _jmi.genCollectionId(classEnd) + ":");
        // The upper-bound check is emitted first, so a full collection is rejected before any
        // duplicate or type test runs.
        upperBoundsControl(classEnd, "list", "("+ MDFObject.class.getCanonicalName() + ") newElement");
        mdfInstance("newElement", "");

        checkIncomingObjectList(thisEnd, classEnd, true);

        // The outermost package of the new element is read and compared against this object's,
        // tying both ends to the same package tree.
        line( "outermostPackageFromNewElement = ((" + MDFBaseObjectImpl.class.getCanonicalName() + ")newElement).mdfGetOutermostPackage();" ) ;
        line( "outermostPackageEquals(outermostPackageFromNewElement, newElement);" ) ;

        // A unique end rejects an element already in list; only a non-unique ordered end instead
        // rejects when the new element's opposite collection already holds this object, so the two
        // duplicate checks never both appear.
        if (isUnique(classEnd))
        {
            sif("list.contains( newElement )");
            line("throw new javax.jmi.reflect.DuplicateException( newElement, " + genGetReferenceObjectForTimeSlice("this") + ");");
            eif();
        }
        else if (_jmi.isOrdered(classEnd))
        {
            String elementPrefix = _jmi.implType(classEnd.getType());
            String oppositeGetter = _jmi.getter(_jmi.genName(thisEnd));
            sif("((" + elementPrefix+ ")newElement)."+ oppositeGetter+".contains( "+genGetReferenceObjectForTimeSlice("this")+" )");
            line("throw new javax.jmi.reflect.DuplicateException( newElement,"+genGetReferenceObjectForTimeSlice("this")+");");
            eif();
        }
        // The type check is emitted after the duplicate checks, and the TypeMismatchException
        // names the end's interface type as the expected class.
        sif( " ! (newElement instanceof " +  _jmi.type(classEnd.getType()) + ") " );
        line( "throw new " + TypeMismatchException.class.getCanonicalName() +"(newElement, " + _jmi.type(classEnd.getType()) + ".class, " + genGetReferenceObjectForTimeSlice("this") + ");" );
        eif();


        line("break;");
    }

    /**
     * Writes internalGetOppositeCollection, which maps a collection id to the opposite side's
     * collection on object o.
     */
    public void generateInternalGetOppositeCollection()
    {
        line("public java.util.List internalGetOppositeCollection( int collectionId, Object o )");
        sblock();
        line("switch( collectionId )");
        sblock();
        // Only association ends among the class's typed elements produce cases, and only when the
        // class end is ordered.
        for (TypedElement element : (Collection<TypedElement>) _jmi.elementsByType(thisCls))
        {
            if (element instanceof AssociationEnd)
            {
                AssociationEnd classEnd = (AssociationEnd) element;
                AssociationEnd thisEnd = _jmi.oppositeEnd(classEnd);
                if (_jmi.isOrdered(classEnd))
                {
                    _jmi.genName(thisEnd);
                    // The case label uses the opposite end's collection id, while the returned
                    // value is o's getter for the class end, so the lookup crosses from the
                    // opposite side back to this side.
                    sline( "case " + _jmi.genCollectionId( thisEnd ) + " : ");
                    print( "return ((" + _jmi.implType(thisEnd.getType())+")o)." );
                    println( _jmi.getter(_jmi.genName(classEnd)) + ";" );
                }
            }
        }
        eblock();
        // Ids with no case here, including every unordered end, fall through to the superclass
        // implementation.
        line( "return super.internalGetOppositeCollection( collectionId, o );");
        eblock();
    }

    /**
     * Writes the switch case run after an element leaves the class end's collection, unlinking
     * this object from the removed element and recording undo, sync, change-log and event entries.
     */
    public void elementRemovedCase(
			AssociationEnd thisEnd,
			AssociationEnd classEnd)
	{
		_jmi.genName(classEnd);
		line("case " + _jmi.genCollectionId( classEnd ) + " : ");
		sblock();
        String constantName = NameUtil.getConstantName( _jmi.getName( classEnd ) );

        // A removed proxy only gets a change-log entry and a scope-flag update, then breaks out,
        // skipping unlinking, undo and events for it.
        sif("removedObject instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY );
        if( _jmi.isOrdered(classEnd) )
        {
            sif("mdfNeedChangeLog()");
            line( "mdfChangeLogRelationRemoveAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);" );
            eif();
        }
        else
        {
            sif("mdfNeedChangeLog()");
            line( "mdfChangeLogRelationRemove("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(removedObject), false);" );
            eif();
        }

        // The two TYPE_OF tags, together with the composite flags of both ends, are baked into the
        // emitted scope-flag call as literal booleans.
        boolean thisEndIsTypeOf = _generator.hasTag(thisEnd, MDFTag.TYPE_OF);
        boolean classEndIsTypeOf = _generator.hasTag(classEnd, MDFTag.TYPE_OF);

        line("mdfInternalUpdateScopeFlagRemovedCase(removedObject,"+isComposite(classEnd)+","+isComposite(thisEnd)+","+classEndIsTypeOf+","+thisEndIsTypeOf+");");
        line("break;");
        eif();

        String thisElementGetter = _jmi.genName( thisEnd );
        String classEndImplType = _jmi.implType(classEnd.getType());
        line( "// GenImplListSetAssociation.elementRemovedCase" );
		// Ordered ends unlink first, then log undo with the removed object's position in this
		// list, so undo re-inserts it at that same place.
		if( _jmi.isOrdered( classEnd ) )
        {
            this.genUnrefThis( thisElementGetter, "((" + classEndImplType + ")removedObject)", isComposite(thisEnd), constantName );

            generateSetMarkerAttributes(classEnd);

            sif( " needUndo() ");
            line( "logItemRemoveAt((" + MDFListImpl.class.getCanonicalName()+")"+_jmi.getter(_jmi.genName( classEnd )) + ",_removeAtMethod, " +
                    "_addAtMethod, removedObject, " +
                    "position);" );
            eif();

            // Container sync is emitted only when the generator is configured for container
            // support, and at run time only when needContainerSync accepts the removed object.
            if( _jmi.isGenerateContainerSupport() )
            {
                sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) " );
                line( "syncRelationRemoveAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", ("+MDFObject.class.getCanonicalName()+") removedObject, position);" );
                eif();
            }

            sif("mdfNeedChangeLog()");
            line( "mdfChangeLogRelationRemoveAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);" );
            eif();

            // Modification documentation is emitted after the change log and before the event,
            // matching the order used in the added cases.
            generateModificationDocumentation(thisCls);

            sif("needEvent()");
            line( "fireItemRemoveAt("+constantName+", removedObject, position);");
            eif();
        }
		else
		{
            // For unordered ends the index is taken from the removed element's opposite list
            // before the unlink code below runs, so it reflects this object's position there prior
            // to removal.
            line(MDFListImpl.class.getCanonicalName() + " oppositeList = ("+MDFListImpl.class.getCanonicalName() + ")((" + classEndImplType + ")removedObject)." + _jmi.getter(_jmi.genName( thisEnd )) +";" );
            line("int index = oppositeList.indexOfUnmanagedList("+genGetReferenceObjectForTimeSlice("this")+");");

            this.genUnrefThis( thisElementGetter, "((" + classEndImplType + ")removedObject)", isComposite(thisEnd), constantName );
			
			generateSetMarkerAttributes( classEnd );

			sif( " needUndo() " );

            // Undo logging and container sync are written against the opposite list at that index,
            // and both are skipped when this object was not found there, where the index is -1.
            sif("index != -1");
            line( "logItemRemoveAt(oppositeList,_removeAtMethod, " +
                    "_addAtMethod, "+genGetReferenceObjectForTimeSlice("this")+", " +
                    "index"+");" );
            eif();

            eif();

            if( _jmi.isGenerateContainerSupport() )
            {
                sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") removedObject) " );
                sif("index != -1");
                line( "syncRelationRemoveAt((" + MDFObject.class.getCanonicalName() + ") removedObject, "+constantName+", \""+
                        getRefName(thisEnd)+"\", "+genGetReferenceObjectForTimeSlice("this")+", index);" );
                eif();

                eif();
            }

            sif("mdfNeedChangeLog()");
            if( isOrdered( thisEnd ) )
            {
                line( "mdfChangeLogRelationRemove("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", \""+ getRefName( classEnd )+"\", getMDFObjectOrCreateProxyMDFObject(removedObject), false);" );
            }
            else
            {
                line( "mdfChangeLogRelationRemoveAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", \""+ getRefName( classEnd )+"\", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);" );
            }
            eif();

            generateModificationDocumentation(thisCls);

            sif("needEvent()");
            // The event names the class end by role-name string rather than by its constant, as
            // the trailing generated comment notes.
            line( "fireItemRemove( \"" + getName( classEnd ) + "\", removedObject ); //fired rolename changed to other side");
            eif();
			
		}

        // Structured sync registration and the second scope-flag update run for every non-proxy
        // removal, ordered or not, before the case block closes.
        genStructuredSyncCheckRegistration(thisEnd, classEnd, "removedObject");

        boolean thisEndIsTypeOf2 = _generator.hasTag(thisEnd, MDFTag.TYPE_OF);
        boolean classEndIsTypeOf2 = _generator.hasTag(classEnd, MDFTag.TYPE_OF);
        line("mdfInternalUpdateScopeFlagRemovedCase(removedObject,"+isComposite(classEnd)+","+isComposite(thisEnd)+","+classEndIsTypeOf2+","+thisEndIsTypeOf2+");");

		eblock();
		line("break;");
	}

	/**
	 * Writes the switch case run after an element joins the class end's collection, linking this
	 * object into the new element and recording undo, sync, change-log and event entries.
	 */
	public void elementAddedCase(
			AssociationEnd thisEnd,
			AssociationEnd classEnd)
	{
		// The ordered and unordered branches each open their own case block; the shared tail below
		// closes it.
		if( _jmi.isOrdered( classEnd ) )
		{
			_jmi.genName(classEnd);
			line("case " + _jmi.genCollectionId( classEnd ) + " : ");
			sblock();
            String constantName = NameUtil.getConstantName( _jmi.getName( classEnd ) );

            // A new proxy is only change-logged by position, given its scope-flag update, and the
            // case breaks, so no linking or event happens for it.
            sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY );
                sif("mdfNeedChangeLog()");
                line( "mdfChangeLogRelationInsertAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
                eif();

            boolean thisEndIsTypeOf = _generator.hasTag(thisEnd, MDFTag.TYPE_OF);
            boolean classEndIsTypeOf = _generator.hasTag(classEnd, MDFTag.TYPE_OF);
            line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(classEnd)+","+isComposite(thisEnd)+","+classEndIsTypeOf+","+thisEndIsTypeOf+");");

            line("break;");
            eif();

            String thisEndName = _jmi.genName(thisEnd);
            String implClassEndPrefix = _jmi.implType(classEnd.getType());

            // The ordered branch links with composite fixed to false and passes the relation info
            // built from the class end first, the reverse of the unordered branch below.
            genRefThis(thisEndName, "(("+implClassEndPrefix+")newElement)", false, constantName, _jmi.getRelationInfoFullyQualified(classEnd, thisEnd), classEnd, thisEnd, "newElement" );

            generateSetMarkerAttributes(classEnd);

            // Undo for ordered ends records the add with its position, pairing _addAtMethod with
            // _removeAtMethod so the step can be reversed.
            sif( "needUndo()" );
			line( "logItemAddAt((" + MDFListImpl.class.getCanonicalName()+")"+_jmi.getter(_jmi.genName(classEnd)) + ",_addAtMethod, " +
					"_removeAtMethod, newElement, " +
					"position);" );
            eif();

            if( _jmi.isGenerateContainerSupport() )
            {
                sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) " );
                line( "syncRelationInsertAt("+genGetReferenceObjectForTimeSlice("this")+", \""+
                        getRefName( thisEnd )+"\", "+constantName+", " +
                        "("+MDFObject.class.getCanonicalName()+") newElement, position);" );
                eif();
            }

            sif("mdfNeedChangeLog()");
            line( "mdfChangeLogRelationInsertAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
            eif();

            generateModificationDocumentation(thisCls);

            sif(" needEvent() ");
			line( "fireItemAddAt("+constantName+", newElement, position);" );
            eif();
		}
		else
		{
			_jmi.genName(classEnd);
			line("case " + _jmi.genCollectionId( classEnd ) + " : ");
			sblock();
            String constantName = NameUtil.getConstantName( _jmi.getName( classEnd ) );

            // For unordered ends a proxy is change-logged, then the case breaks without a
            // scope-flag update, unlike the ordered branch.
            sif("newElement instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY );
                sif("mdfNeedChangeLog()");
                line( "mdfChangeLogRelationInsertAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
                eif();
                line("break;");
            eif();

            String thisEndName = _jmi.genName(thisEnd);
            String implClassEndPrefix = _jmi.implType(classEnd.getType());

            // Linking here passes whether the opposite end is composite, with relation info built
            // from this end first.
            genRefThis(thisEndName, "(("+implClassEndPrefix+")newElement)", isComposite(thisEnd), constantName, _jmi.getRelationInfoFullyQualified(thisEnd, classEnd), thisEnd, classEnd, "newElement");

            generateSetMarkerAttributes(classEnd);

            // A set end records and syncs the add without a position, using _addMethod and
            // _removeMethod, since sets have no index.
            if (_jmi.isSet(classEnd))
            {
                sif( "needUndo()" );
                line( "logItemAdd((" + MDFListImpl.class.getCanonicalName()+")"+_jmi.getter(_jmi.genName(classEnd)) + ",_addMethod, _removeMethod, newElement);" );
                eif();

                if( _jmi.isGenerateContainerSupport() )
                {
                    sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) " );
                    line( "syncRelationAdd("+genGetReferenceObjectForTimeSlice("this")+", \""+
                            getRefName( thisEnd )+"\", "+constantName+", " +
                            "("+MDFObject.class.getCanonicalName()+") newElement);" );
                    eif();
                }

                sif("mdfNeedChangeLog()");
                line( "mdfChangeLogRelationAdd("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(newElement), false);" );
                eif();

                generateModificationDocumentation(thisCls);

                sif(" needEvent() ");
                line( "fireItemAdd("+constantName+", newElement);" );
                eif();
			}
            else if (_jmi.isList(classEnd))
            {
                sif( "needUndo()" );
                line( "logItemAddAt((" + MDFListImpl.class.getCanonicalName()+")"+_jmi.getter(_jmi.genName(classEnd)) + ",_addAtMethod, " +
					    "_removeAtMethod, newElement, " +
					    "position);" );
                eif();

                if( _jmi.isGenerateContainerSupport() )
                {
                    sif(" needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) " );
                    line( "syncRelationInsertAt("+genGetReferenceObjectForTimeSlice("this")+", \""+
                            getRefName( thisEnd )+"\", "+constantName+", " +
                            "("+MDFObject.class.getCanonicalName()+") newElement, position);" );
                    eif();
                }

                sif("mdfNeedChangeLog()");
                line( "mdfChangeLogRelationInsertAt("+genGetReferenceObjectForTimeSlice("this")+", \""+ getRefName( thisEnd )+"\", "+constantName+", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
                eif();

                generateModificationDocumentation(thisCls);

                sif(" needEvent() ");
                line( "fireItemAddAt("+constantName+", newElement, position);" );
                eif();
            }
        }

        // This scope-flag update covers the non-proxy path of both branches; proxy paths already
        // did their own before breaking.
        boolean thisEndIsTypeOf = _generator.hasTag(thisEnd, MDFTag.TYPE_OF);
        boolean classEndIsTypeOf = _generator.hasTag(classEnd, MDFTag.TYPE_OF);
        line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(classEnd)+","+isComposite(thisEnd)+","+classEndIsTypeOf+","+thisEndIsTypeOf+");");

        eblock();

        // Structured sync registration is emitted after the case block closes but before the
        // break, so it still runs for non-proxy additions.
        genStructuredSyncCheckRegistration( thisEnd, classEnd, "newElement" );

        line("break;");
    }

    /**
     * Emits the storage, getter, container update and ref/unref methods for one end pair, doing
     * nothing unless the pair is a list/set association.
     */
    public void generateAssociationEnd( AssociationEnd thisEnd, AssociationEnd classEnd ) throws GGenException
	{
		if( isListSetAssociation( thisEnd, classEnd ) )
		{
            // Lazy features get no field here, but their getter and ref/unref methods are still
            // emitted.
            if( !_generator.isLazyFeature( classEnd ) )
            {
                _jmi.genCollectionId( classEnd );
                _jmi.genName( classEnd );

                line( "// generated in " + this.getClass().getSimpleName() + "#generateAssociationEnd" );
                // Ordered ends get a field of the end's collection type; unordered ends get a
                // plain java.util.Collection, and both start null to be filled by the getter.
                if( _jmi.isOrdered( classEnd ) )
                {
                    sline( "protected " + colType( classEnd ) +  " " +
                            vname( classEnd ) + " = null; " +
                            "// will be generated in get" + _jmi.getter( _jmi.genName( classEnd ) ) + " (1)" );
                }
                else
                {
                    sline( "protected java.util.Collection " +  vname( classEnd ) + " = null; // will be generated in get" + _jmi.getter( _jmi.genName( classEnd ) ) + " (2)" );
                }
            }

            generateGetter( classEnd );

            this.genUpdateMDFContainerForAssociationEnd(thisEnd, classEnd, false);

            line( "// gen ref-unref structure" );
			generateRefUnrefMethods(thisEnd, classEnd);

        }
	}

	/**
	 * Emits a matched pair of public final ref and unref methods that change this side's list
	 * directly with internal add and remove, without the case-based vetting above.
	 */
	private void generateRefUnrefMethods(AssociationEnd thisEnd, AssociationEnd classEnd)
	{
        // The association is read from this end's container and used only for the optional
        // link-support code.
        Association association = (Association) thisEnd.getContainer();
        
		String endname = _jmi.genName(classEnd);
		String endtype = _jmi.type(classEnd.getType());
        line("public final void " + _jmi.ref(endname, endtype + " __arg"));
		sblock();

        // TYPE_OF ends first evaluate the type change, with the argument as the new value on ref
        // and as the old value on unref.
        if (_generator.hasTag(classEnd, MDFTag.TYPE_OF))
        {
            line("evaluateChangeOfType(__arg,null);");
        }

		line("// internal add (GenImplListSetAssociation)");
		line(MDFListImpl.class.getCanonicalName() + " list = ( " + MDFListImpl.class.getCanonicalName()+")"+_jmi.getter(_jmi.genName(classEnd)) + ";");
		// Only ref checks the upper bound; unref removes without a bound check.
		upperBoundsControl(classEnd, "list", "__arg");
		line("list.internalAdd( __arg );");
		generateSetMarkerAttributes(classEnd);

        // Link bookkeeping is emitted only when association meta access is switched on.
        if( _jmi.isAssociationMetaAccess() )
        {
            generateAddLinkSupport(association);
        }

		eblock();

		line( "public final void " + _jmi.unref(endname, endtype + " __arg" ) );
		sblock();

        if (_generator.hasTag(classEnd, MDFTag.TYPE_OF))
        {
            line("evaluateChangeOfType(null,__arg);");
        }

		line("// internal remove (GenImplListSetAssociation)");
		line("(( " + MDFListImpl.class.getCanonicalName()+")"+_jmi.getter(_jmi.genName(classEnd)) + ").internalRemove( __arg );");
		generateSetMarkerAttributes(classEnd);

        if( _jmi.isAssociationMetaAccess() )
        {
            generateRemoveLinkSupport(association);
        }

		eblock();
	}

    /**
     * Emits code that updates the containers of objects related over this end pair, only with
     * container support and a list/set pair.
     */
    @Override
    public void generateUpdateMDFContainerOfRelatedObjects(AssociationEnd thisEnd, AssociationEnd classEnd, Pair<List<MofContainer>, MofClass> objects)
    {
        if( _jmi.isGenerateContainerSupport() && isListSetAssociation(thisEnd, classEnd) )
        {
        line( "// generated by " + this.getClass().getSimpleName() + "#generateUpdateMDFContainerOfRelatedObjects: " + thisEnd.getType().getName() + " over " + thisEnd.getName() + " - " + classEnd.getName() + " to " + classEnd.getType().getName());

        // Only multi-valued class ends are handled; a single-valued end stops generation with a
        // RuntimeException carrying the end's upper bound, for example cannot process: 1.
        if (_jmi.isMultiple( classEnd ) )
        {
            generateListUpdateMDFContainerOfRelatedObjects(thisEnd, classEnd, objects);
        }
        else
        {
            throw new RuntimeException("cannot process: " + upper(classEnd));
        }

        }
    }

    /**
     * Emits the per-case container update for this end pair, under the same container-support and
     * list/set conditions, failing generation for a single-valued class end.
     */
    public void generateCaseUpdateMDFContainerFor( AssociationEnd thisEnd, AssociationEnd classEnd, Pair<List<MofContainer>, MofClass> related)
    {
        if (_jmi.isGenerateContainerSupport() && isListSetAssociation(thisEnd, classEnd))
        {
            line( "// generated by " + this.getClass().getSimpleName() + "#generateCaseUpdateMDFContainerFor: " + thisEnd.getType().getName() + " over " + thisEnd.getName() + " - " + classEnd.getName() + " to " + classEnd.getType().getName());

            if (_jmi.isMultiple( classEnd ) )
            {
                generateCollectionCaseUpdateMDFContainerFor(thisEnd, classEnd, related);
            }
            else
            {
                throw new RuntimeException("cannot process: " + upper(classEnd));
            }
        }
    }

    /**
     * Emits the morph handling for related objects over this end pair, delegating to the list
     * variant for multi-valued class ends and failing generation for any other.
     */
    public void generateMorphRelated( AssociationEnd thisEnd, AssociationEnd classEnd)
    {
        if( _jmi.isGenerateContainerSupport() && isListSetAssociation(thisEnd, classEnd) )
        {
            line( "// generated by " + this.getClass().getSimpleName() + "#generateMorphRelated");

            if( _jmi.isMultiple( classEnd ) )
            {
                generateMorphRelatedList(thisEnd, classEnd);
            }
            else
            {
                throw new RuntimeException("cannot process: " + upper(classEnd));
            }
        }
    }

}
