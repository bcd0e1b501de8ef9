package ru.jallezo.mdf.generator.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.PrimitiveType;
import javax.jmi.model.TypedElement;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.object.GenImplListSetAssociation;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Emits the Java source of a model class implementation. The methods here write switch cases that
 * route list changes, by collection id, to undo, container sync, change-log and event calls.
 */
public class GenMMImplObject extends GenMMInterfaceWriter
{
	/**
	 * This is the class being generated. Its contents supply the attribute cases, and it is passed
	 * to the modification documentation.
	 */
	public MofClass thisCls;

	protected GenImplListSetAssociation genListSet = null;


	class RootClassTypesFilter implements ITypesFilter
	{
		@Override
		public boolean shouldAddType(MofClass cl)
		{
			// A class is accepted only when its collection of root containers is empty. The map
			// must hold a collection for every class passed in.
			Collection roots = (Collection) _generator.getRootClassesToContainers().get(cl);
			if(roots.size() > 0) return false;
			return true;
		}
	}

	private void elementAddedCase(AssociationEnd end, AssociationEnd otherEnd)
	{
		// An ordered end gets no case here at all, not even a break.
		if (_jmi.isList(end))
		{
			return;
		}
        _jmi.genName(otherEnd);
		line("case "+_jmi.genCollectionId(otherEnd)+" : ");
		sblock();
        String refName = getRefName(otherEnd);
        // proxies only get a change-log entry and a scope update
        sif("newElement instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY);
            if (_jmi.isSet(otherEnd)) {
                sif("mdfNeedChangeLog()");
                line("mdfChangeLogRelationAdd(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), false);");
                eif();
            } else {
                sif("mdfNeedChangeLog()");
                line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);");
                eif();
            }
            // The tag and composite flags are resolved at generation time and written into the
            // generated call as boolean literals, with the other end's values first.
            boolean isType_ForEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
            boolean isType_ForOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(otherEnd) + "," + isComposite(end) + "," + isType_ForOtherEnd + "," + isType_ForEnd + ");");
            // This break ends the generated case for proxy elements, so they skip the
            // back-reference, undo, container sync and event code below.
            line("break;");
        eif();

		String endName = _jmi.genName(end);
        String endImpl = _jmi.implType(otherEnd.getType());

        line("// GenMMImplObject.elementAddedCase (1)");
        if (otherEnd.getType() instanceof PrimitiveType)
		{
            line("// ignore ref if end is a primitive: " + otherEnd.getType().getName());
		}
		else if (otherEnd.getType() instanceof EnumerationType) {
            line("// ignore ref if end is a enum: " + otherEnd.getType().getName());
        }
        else
		{
            genRefThis(endName, "((" + endImpl + ")newElement)", isComposite(end), refName, _jmi.getRelationInfoFullyQualified(otherEnd, end), otherEnd, end, "newElement");
		}
        generateSetMarkerAttributes(otherEnd);
        // When otherEnd is neither a set nor a list, only the back-reference and the marker
        // attributes are emitted, with no undo, change-log or event code.
        if (_jmi.isSet(otherEnd)) {
            sif("needUndo()");
            line("logItemAdd((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_addMethod, _removeMethod, newElement);");
            eif();
            if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
                line("syncRelationAdd(this, \"" + getRefName(end) + "\", \"" + refName + "\", (" + MDFObject.class.getCanonicalName() + ") newElement" + ");");
                eif();
            }
            sif("mdfNeedChangeLog()");
            line("mdfChangeLogRelationAdd(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), false);");
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemAdd(\"" + refName + "\", newElement);");
            eif();
            isType_ForEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
            isType_ForOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(otherEnd) + "," + isComposite(end) + "," + isType_ForOtherEnd + "," + isType_ForEnd + ");");
        } else if (_jmi.isList(otherEnd)) {
            sif("needUndo()");
            line("logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_addAtMethod, _removeAtMethod, (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
            eif();
            if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") newElement) ");
                line("syncRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
                eif();
                if (isComposite(end))
                    line("((" + endImpl + ")newElement).updateMDFContainerFor" + NameUtil.uname(_jmi.genName(end)) + "(this, ((" + MDFObject.class.getCanonicalName() + ") newElement).mdfGetMDFContainer());");
            }
            sif("mdfNeedChangeLog()");
            // The last change-log flag is true only when both ends are multi-valued.
            if (_jmi.isMulti(otherEnd) && _jmi.isMulti(end)) {
                line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, true);");
            } else {
                line("mdfChangeLogRelationInsertAt(this, \"" + getRefName(end) + "\", \"" + refName + "\", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);");
            }
            eif();
            generateModificationDocumentation(thisCls);
            sif("needEvent() ");
            line("fireItemAddAt(\"" + refName + "\", newElement, position);");
            eif();
            isType_ForEnd = _generator.hasTag(end, MDFTag.TYPE_OF);
            isType_ForOtherEnd = _generator.hasTag(otherEnd, MDFTag.TYPE_OF);
            line("mdfInternalUpdateScopeFlagAddedCase(newElement," + isComposite(otherEnd) + "," + isComposite(end) + "," + isType_ForOtherEnd + "," + isType_ForEnd + ");");
        }

		// This is emitted for every non-proxy added element, whatever the collection kind.
		genStructuredSyncCheckRegistration(end, otherEnd, "newElement");
		eblock();
		line("break;");
	}

	private void setAtCase(AssociationEnd end, AssociationEnd otherEnd)
	{
		// Both checks run while generating, not in the generated code. The end must not be a list,
		// and the opposite end must be one.
		assertGen("associaton end may not be a list: '" + end.getName() + "' - other end: '" + otherEnd.getName() + "'", !_jmi.isList(end));
		assertGen("associaton end should be a list: '" + otherEnd.getName() + "' - other end: '" + end.getName() + "'", _jmi.isList(otherEnd));

        _jmi.genName(otherEnd);
		line("case "+_jmi.genCollectionId(otherEnd)+": ");
		sblock();
        String endName = _jmi.genName(end);
        String endImpl = _jmi.implType(otherEnd.getType());

		// Here any DataType skips ref and unref, which also covers primitive and enumeration
		// types. elementAddedCase tests only those two kinds.
		if (otherEnd.getType() instanceof DataType)
		{
			line("// is primitive: no generation of ref and unref ");
		}
		else
		{
            // The generated code references the added element before it unreferences the removed
            // one.
            genRefThis(endName, "((" + endImpl + ")added)", isComposite(end), getRefName(otherEnd), _jmi.getRelationInfoFullyQualified(otherEnd, end), otherEnd, end, "added");
            genUnrefThis(endName, "((" + endImpl + ")removed)", isComposite(end), getRefName(otherEnd));
		}
		sif("needUndo()");
		line("logItemSetAt((" + MDFListImpl.class.getCanonicalName() + ")" + _jmi.getter(_jmi.genName(otherEnd)) + ",_setAtMethod, removed, added, position);");
        // This test is nested inside the needUndo() test, so a replaced proxy is logged only when
        // undo is being recorded.
        sif("removed instanceof " + Constants.ABSTRACT_MDFOBJECT_PROXY);
            line("logProxyReplaced(\"" + getRefName(otherEnd) +"\",(" +  ABSTRACT_MDFOBJECT_PROXY + ")removed" + ",position" + ");");
        eif();
        eif();
        if (_jmi.isGenerateContainerSupport()) {
            sif("needContainerSync((" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added) ");
            line("syncRelationSetAt(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd) + "\", (" + MDFObject.class.getCanonicalName() + ") removed, (" + MDFObject.class.getCanonicalName() + ") added, position" + ");");
            eif();
        }
        sif("mdfNeedChangeLog()");
        line("mdfChangeLogRelationSetAt(this, \"" + getRefName(end) + "\", \"" + getRefName(otherEnd) + "\", getMDFObjectOrCreateProxyMDFObject(removed), getMDFObjectOrCreateProxyMDFObject(added), position, false);");
        eif();
        generateModificationDocumentation(thisCls);
		sif("needEvent() ");
		line("fireItemSetAt(\"" + getRefName(otherEnd) + "\", removed, added, position);");
		eif();
		eblock();
		line("break;");
	}

	private void attributeAddedCase(Attribute attr)
	{
        _jmi.genName(attr);
		line("case "+_jmi.genCollectionId(attr)+" : ");
		sblock();
		line("// GenMMImplObject.elementAddedCase (3)");
		// An attribute that is neither a set nor a list yields a case that holds only the marker
		// comment and the break.
		if (_jmi.isSet(attr))
		{
			sif("needUndo()");
			line("logItemAdd(_addMethod, _removeMethod, newElement" + ");");
			eif();
			Enum aKind = getAttributeKind(attr);
			if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync() ");
                // The kind is written as a fully qualified enum constant. For example, a constant
                // VALUE of enum a.b.Kind becomes a.b.Kind.VALUE.
                line("syncAttributeAdd(this, \"" + getName(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement);");
                eif();
            }
			sif("mdfNeedChangeLog()");
			line("mdfChangeLogAttributeAdd(this, \"" + name(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement);");
			eif();
			generateModificationDocumentation(thisCls);
			sif("needEvent() ");
			line("fireItemAdd(\"" + getName(attr) + "\", newElement);");
			eif();
		}
		else if (_jmi.isList(attr))
		{
			sif("needUndo()");
			line("logItemAddAt(_addAtMethod, _removeAtMethod, newElement, position" + ");");
			eif();
			Enum aKind = getAttributeKind(attr);
            if (_jmi.isGenerateContainerSupport()) {
                sif("needContainerSync() ");
                line("syncAttributeInsertAt(this, \"" + getName(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement, position);");
                eif();
            }
            sif("mdfNeedChangeLog()");
			line("mdfChangeLogAttributeInsertAt(this, \"" + name(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", newElement, position);");
			eif();
			generateModificationDocumentation(thisCls);
			sif("needEvent() ");
			line("fireItemAddAt(\"" + getName(attr) + "\", newElement, position);");
			eif();
		}
		eblock();
		line("break;");
	}

    private void attributeSetAtCase(Attribute attr)
    {
        // Only ordered attributes get a set-at case.
        assertGen(_jmi.isList(attr));
        _jmi.genName(attr);
        line("case "+_jmi.genCollectionId(attr)+": ");
        sblock();
        sif("needUndo()");
        line("logItemSetAt(_setAtMethod, removed, added, position);");
        eif();
        Enum aKind = getAttributeKind(attr);
        if (_jmi.isGenerateContainerSupport()) {
            sif("needContainerSync() ");
            line("syncAttributeSetAt(this, \"" + getName(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", removed, added, position);");
            eif();
        }
        sif("mdfNeedChangeLog()");
        line("mdfChangeLogAttributeSetAt(this, \"" + name(attr) + "\", " + aKind.getClass().getCanonicalName() + "." + aKind.name() + ", removed, added, position);");
        eif();

        generateModificationDocumentation(thisCls);
        sif("needEvent()");
        line("fireItemSetAt(\"" + getName(attr) + "\", removed, added, position);");
        eif();
        eblock();
        line("break;");
    }


	private void generateElementRemovedSwitch()
	{
		line("public void elementRemoved( " + MDFListImpl.class.getCanonicalName() + " list, int collectionId, int position, Object removedObject )" );
		sblock();
		line("switch( collectionId )");
		sblock();
        // collection ids already generated, so each case is emitted once
        Map<String,Object> implementedIds = new HashMap<>();
		for (MofClass cls : notImpl()){
			for (Iterator itElements = _jmi.elementsByType(cls).iterator(); itElements.hasNext();){
				TypedElement te = (TypedElement) itElements.next();
				if (te instanceof AssociationEnd){
					AssociationEnd end = (AssociationEnd) te;
					AssociationEnd otherEnd = _jmi.oppositeEnd(end);
                    // Derived associations get no removal case.
                    if (((Association) end.getContainer()).isDerived()) {
                        continue;
                    }
					String endId = _jmi.genCollectionId(otherEnd);
					// genListSet starts out null and must be assigned before any list/set pair
					// reaches this point.
					if (isListSetAssociation(end, otherEnd)){
                        // The first end pair that produces an id owns the case. Later pairs with
                        // the same id leave only a comment, because Java rejects duplicate case
                        // labels in one switch.
                        if (implementedIds.get(endId) == null) {
                            implementedIds.put(endId, otherEnd);
                            genListSet.elementRemovedCase(end, otherEnd);
                        } else {
                            line("// ignore elementRemovedCase10 for "+ endId);
                        }
					}else if (_jmi.isMultiple(otherEnd)){
                        if (implementedIds.get(endId) == null) {
                            implementedIds.put(endId, otherEnd);
                            elementRemovedCase(end, otherEnd);
                        } else {
                            line("// ignore elementRemovedCase11 for "+ endId);
                        }
					}
				}
			}
			// Attributes are read from thisCls, not cls, on every pass of the outer loop. After
			// the first pass each attribute id is already recorded, so later passes emit only an
			// ignore comment. When notImpl() yields no classes, no attribute case is emitted at
			// all.
			Collection attributes = thisCls.getContents();
			for (Iterator itAttrs = attributes.iterator(); itAttrs.hasNext();){
				Object obj = itAttrs.next();
				if (obj instanceof Attribute && _jmi.isMultiple((Attribute) obj)){
					String attrId = _jmi.genCollectionId(obj);
					if (implementedIds.get(attrId) == null) {
                        implementedIds.put(attrId, obj);
                        elementRemovedAttributeCase((Attribute) obj);
                    } else {
                        line("// ignore elementRemovedCase12 for "+ attrId);
                    }
				}
			}
		}
		// Ids not claimed by a case above are passed on to the superclass implementation.
		line("default: super.elementRemoved( list, collectionId, position, removedObject );" );
		eblock();
		eblock();
	}


}
