/*
 * Implements the typed-element part of the model: one classifier reference kept in step with that
 * classifier's list of typed elements and with the IsOfType association. The public setter and the
 * generic mdf and ref accessors for "type" all go through setType107. It unlinks the old
 * classifier and links the new one. It then assigns the field, logs undo and fires a "type" event
 * when those are enabled. The internalRefByType107 and internalUnrefByType107 pair is the reverse
 * path, changing the field and the association link without calling the classifier's
 * internalRef/internalUnref methods. Names and IDs not handled here fall through to the
 * superclass.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Classifier;
import javax.jmi.model.TypedElement;
import javax.jmi.model.TypedElementClass;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public abstract class MOFTypedElementImpl
	extends MOFModelElementImpl
	implements TypedElement, MOFTypedElementImplHelper {

	public MOFTypedElementImpl(MDFOutermostPackageImpl ocpi) {
		super(ocpi);
	}

    /**
     * After the base replacement, moves the type from the replaced object onto this one. The other
     * object's type is cleared first so its classifier drops it, then this element is linked to
     * the same classifier. This happens only when the bound class is a TypedElement and the other
     * object has a non-null type.
     */
    public void mdfReplaceData(MDFObject mdfobject, Class boundClass) {
		super.mdfReplaceData(mdfobject, boundClass);
		if (mdfobject instanceof TypedElement) {
			if (TypedElement.class.isAssignableFrom(boundClass)) {
				MOFTypedElementImplHelper mdftedef = (MOFTypedElementImplHelper) mdfobject;
				Classifier type107 = mdftedef.getType107();
				if (type107 != null) {
					mdftedef.setType107(null);
					this.setType107(type107);
				}
			}
		}
	}

	/**
	 * Single-valued type reference, null when untyped; change it through setType107 so the
	 * classifier's reverse list stays consistent.
	 */
	private Classifier type;

	public Classifier getType() {
		return getType107();
	}

	public void setType(Classifier type) {
		// This bracket nests around the one setType107 opens itself; the finally keeps the pair
		// balanced if the setter throws.
		operationStarted();
		try {
			setType107(type);
		} finally {
			operationFinished();
		}
	}

	public Classifier getType107() {
		// The existence check runs before the field is read, so every getter path is subject to
		// it.
		checkExists();
		return type;
	}
	/**
	 * Reflective handle to setType107, resolved once per class and passed to logPropertySet along
	 * with the old and new values.
	 */
	private static final Method typeSetter = mdfGetMethod1(MOFTypedElementImplHelper.class, "setType107", Classifier.class);
	public final void setType107(Classifier v) {
		operationStarted();
		try {
			// Identity comparison: setting the same classifier again does nothing, with no unlink,
			// no undo entry and no event.
			if (type != v) {
				Classifier oldValue = type;
				// Both casts require the classifiers to be MOFClassifierImpl instances; any other
				// kind throws here before the field changes.
				MOFClassifierImpl oldObject = (MOFClassifierImpl) oldValue;
				if (oldObject != null)
					oldObject.internalUnrefByTypedElements108(this);
				MOFClassifierImpl newObject = (MOFClassifierImpl) v;
				if (newObject != null)
					newObject.internalRefByTypedElements108(this);
				type = v;
				// The undo entry and the event are each recorded only when enabled, and only after
				// the field already holds the new value.
				if (needUndo()) {
					logPropertySet(typeSetter, oldValue, v);
				}
				if (needEvent()) {
					firePropertySet("type", oldValue, v);
				}
			}
		} finally {
			operationFinished();
		}
	}

	/**
	 * Reverse path: removes this element from the old classifier's list directly, assigns the
	 * field and fires the event without checking needEvent. The association link to v is added
	 * even when the type was already v.
	 */
	public final void internalRefByType107( Classifier v) {
		if (type != v) {
			if (type != null)
				((MOFClassifierImpl) type).getTypedElements108().remove(this);
			Classifier oldValue = type;
			type = v;
			firePropertySet("type", oldValue, v);
		}
		((MDFAssociationImpl) repository.getMetaObject(javax.jmi.model.IsOfType.class)).internalAddLink(this, v);
	}
	/**
	 * Clears the type whatever v is and fires the event even if it was already null; v only names
	 * the association link to remove.
	 */
	public final void internalUnrefByType107( Classifier v) {
		Classifier oldValue = type;
		type = null;
		firePropertySet("type", oldValue, null);
		((MDFAssociationImpl) repository.getMetaObject(javax.jmi.model.IsOfType.class)).internalRemoveLink(this, v);
	}




	/** 
	 *  get all contents references for propagation. 
	 */
	public Set mdfGetElementContents() {
		// Removes any null entry from the superclass set before returning it.
		Set set = super.mdfGetElementContents();
		set.remove(null);
		return set;
	}


	public Class mdfGetInterfaceClass() {
		return TypedElement.class;
	}

	/**
	 * Unlinks the classifier first so it no longer lists this element, then runs the base cleanup.
	 */
	public void cleanup() {
		setType107(null);
		super.cleanup();
	}
	/**
	 * Feature ID 107 raises a "typedElements" item-add event. When events are off, nothing runs at
	 * all, not even the superclass handler.
	 */
	public void internalElementAdded(MDFListImpl lst, int type, Object value) {
		if (needEvent()) {
			switch (type) {
			case 107 :
				fireItemAdd("typedElements", value);
				break;
			default :
				super.internalElementAdded(lst, type, value);
				break;
			}
		}
	}

	public void internalElementRemoved(MDFListImpl lst, int type, Object value) {
		if (needEvent()) {
			switch (type) {
			case 107 :
				fireItemRemove("typedElements", value);
				break;
			default :
				super.internalElementRemoved(lst, type, value);
				break;
			}
		}
	}

	public void canBeElementAdded(MDFListImpl lst, int type, Object value) {
		super.canBeElementAdded(lst, type, value);
	}

	public void elementAdded(MDFListImpl lst, int type, int index, Object value) {
		super.elementAdded(lst, type, index, value);
	}

	public void elementRemoved(MDFListImpl lst, int type, int index, Object value) {
		super.elementRemoved(lst, type, index, value);
	}

	/**
	 * A value for "type" that is not a Classifier throws ClassCastException here.
	 */
	public void mdfSetValue(String name, Object value) {
		if ("type".equals(name)) {
			setType107((Classifier) value);
			return;
		}
		super.mdfSetValue(name, value);
	}

	public void mdfSetValueByID(int type, Object value) {
		switch (type) {
			case 107 :
				return;
			default :
				super.mdfSetValueByID(type, value);
				return;
		}
	}

	public Class mdfGetFeatureElementType(String name) {
		return super.mdfGetFeatureElementType(name);
	}

	public Class mdfGetFeatureType(String name) {
		if ("type".equals(name)) { //$NON-NLS-1$
			return Classifier.class;
		}
		return super.mdfGetFeatureType(name);
	}
	public Object mdfGetValue(String name) {
		if ("type".equals(name)) { //$NON-NLS-1$
			return getType107();
		}
		return super.mdfGetValue(name);
	}

	/**
	 * A removed object adds nothing, not even the superclass references; otherwise the type is
	 * stored under its qualified key, null included.
	 */
	public void mdfGetReferences(Map map) {
		if (mdfIsRemoved())
			return;
		map.put("Model.TypedElement.type", getType107()); //$NON-NLS-1$
		super.mdfGetReferences(map);
	}

	public void mdfRemoveValue(String name, Object value) {
		super.mdfRemoveValue(name, value);
	}


	public Object refGetValue(RefObject attr) {
		// Matches the attribute by its qualified name Model / TypedElement / type rather than by
		// object identity.
		if (MDFBaseObjectImpl.checkQualifiedName(attr, "Model", "TypedElement", "type")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return getType();
		}
		return super.refGetValue(attr);
	}

    /**
     * The plain-name form skips the qualified-name check and uses the mdf lookup, so "type" is
     * resolved the same way as mdfGetValue.
     */
    public Object refGetValue(String name) {
        return mdfGetValue(name);
    }

	public void refSetValue(RefObject attr, Object value) {
		if (MDFBaseObjectImpl.checkQualifiedName(attr, "Model", "TypedElement", "type")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			setType107((Classifier) value);
		} else {
			super.refSetValue(attr, value);
		}
	}

    public void refSetValue(String name, Object value) {
        mdfSetValue(name, value);
    }

    public Object refInvokeOperation(RefObject operation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public Object refInvokeOperation(String operation, List args) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * The meta object and both packages all come from the cached class proxy.
     */
    public RefObject refMetaObject() {
        return refGetClass().refMetaObject();
    }

    public RefPackage refImmediatePackage() {
        return refGetClass().refImmediatePackage();
    }

    public RefPackage refOutermostPackage() {
        return refGetClass().refOutermostPackage();
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    /**
     * The class proxy is looked up from the repository on first use and reused afterwards.
     */
    private MDFClass refClass = null;
    public RefClass refGetClass() {
        if ( refClass == null ) {
            refClass = (MDFClass) repository.getMetaObject(TypedElementClass.class);
        }
        return refClass;
    }

    public Collection refVerify(boolean checkChildren) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    public List internalGetOppositeCollection(int type, Object other) {
		return super.internalGetOppositeCollection(type, other);
	}
}
