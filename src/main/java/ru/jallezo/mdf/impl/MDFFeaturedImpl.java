/*
 * Base for model objects that exposes two built-in features, UUID and XMIID, through name-based
 * get, set and type lookups. Every other feature name is rejected with an
 * IllegalArgumentException, so subclasses must supply the rest. Changes are recorded in two
 * separate ways. The log* methods hand undo and redo method/argument pairs to the repository's
 * undo support. The fire* methods wrap a change in an MDFFeatureEvent and give it to the
 * repository's scheduler rather than calling listeners directly. Per-object listeners live in a
 * lazily created list, and repository state (undo manager, undoable flag, event policy) decides
 * whether anything is recorded or scheduled.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AttributeKind;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;

/**
 * Implements event handling
 */
public abstract class MDFFeaturedImpl extends MDFBaseObjectImpl implements MDFFeatured {
	/**
	 * Feature name accepted by mdfSetValue, mdfGetValue and mdfGetFeatureType; it is compared with
	 * equals, so matching is case-sensitive.
	 */
	public static final String XMIID = "XMIID";
	public static final String __UUID = "UUID";
    
    /**
     * Null until the first listener is added and set back to null when the last one is removed, so
     * it is never an empty list; needEvent and mdfGetFeatureListeners treat null as meaning no
     * listeners.
     */
    private List<MDFFeatureListener> _listeners = null;

	public MDFFeaturedImpl(MDFOutermostPackageImpl mdfPackage) {
		super(mdfPackage);
	}

	protected MDFFeaturedImpl() {
		super();
	}

    /**
     * Calls the setter methods with a cast of the value and can throw ClassCastException.
     *
     */
    @Override
	public void mdfSetValue(String feature, Object value) {
    	// Only the two built-in names are handled; any other name, including null, throws
    	// IllegalArgumentException carrying that name, so a subclass adding features has to handle
    	// them in its own override.
    	if (__UUID.equals(feature))	
    		mdfSetUUID((String)value);
    	else if (XMIID.equals(feature))	
    		mdfSetXmiId((String)value);
        else	
        	throw new IllegalArgumentException(feature);
    }
	
	/**
	 * No-op here, so setting UUID or XMIID through mdfSetValue changes nothing unless a subclass
	 * overrides these setters.
	 */
	public void mdfSetUUID(String uuid) {
	}

	public void mdfSetXmiId(String XMIID) {
	}

    @Override
	public Object mdfGetValue(String feature) {
    	// Reading XMIID calls mdfGenXmiId rather than a plain getter; both it and mdfGetUUID throw
    	// RuntimeException at this level, so a subclass must override them before these names can
    	// be read.
    	if (__UUID.equals(feature))	
    		return mdfGetUUID();
    	else if (XMIID.equals(feature))	
    		return mdfGenXmiId();
        else
        	throw new IllegalArgumentException(feature);
    }
	    
	public String mdfGenXmiId() {
		throw new RuntimeException("do impl in a subclass");
	}

	public String mdfGetUUID() {
		throw new RuntimeException("do impl in a subclass");
	}

	/**
	 * Every indexed or multi-valued accessor from here through mdfInvokeOperation rejects every
	 * name; the built-in UUID and XMIID features are single strings handled only by mdfSetValue
	 * and mdfGetValue.
	 */
	public Object mdfGetValueAt(String feature, int index) {
		throw new IllegalArgumentException(feature);
	}


	public void mdfAddValue(String feature, Object value) {
		throw new IllegalArgumentException(feature);
	}

	public void mdfAddValueBefore(String feature, Object value, Object before) {
		throw new IllegalArgumentException(feature);
	}

	public void mdfAddValueAt(String feature, Object value, int index) {
		throw new IllegalArgumentException(feature);
	}

	public void mdfModifyValue(String feature, Object oldValue, Object newValue) {
		throw new IllegalArgumentException(feature);
	}

	public void mdfModifyValueAt(String feature, Object value, int index) {
		throw new IllegalArgumentException(feature);
	}

	
	public void mdfRemoveValue(String feature, Object value) {
		throw new IllegalArgumentException(feature);
	}
	
	public void mdfRemoveValueAt(String feature, int index) {
		throw new IllegalArgumentException(feature);
	}
	
	public Object mdfInvokeOperation(String name, List<?> arguments) {
		throw new IllegalArgumentException(name);
	}

	@Override
	public Class<?> mdfGetFeatureType(String feature) 
	{ 
	    // Both built-in features report String, matching the casts in mdfSetValue.
	    if (__UUID.equals(feature))			return String.class;
	    if (XMIID.equals(feature))			return String.class;
	    throw new IllegalArgumentException(feature); 
	}
	
	@Override
	public Class<?> mdfGetFeatureElementType(String feature) 
	{ 
		// No built-in feature is a collection, so no element type is available at this level.
		throw new IllegalArgumentException(feature);
	}

    @Override
	public final synchronized void addMDFFeatureListener(MDFFeatureListener featureListener) {
        // The list is created on first use; a listener already present (by equals) is not added a
        // second time.
        if (_listeners == null) {
            _listeners = new ArrayList<>();
        }
        if (!_listeners.contains(featureListener)) {
            _listeners.add(featureListener);
        }
    }


	
	@Override
	public final synchronized void removeMDFFeatureListener(MDFFeatureListener featureListener) {
        if (_listeners != null) {
            _listeners.remove(featureListener);
            // Dropping the list when it empties keeps the null-means-no-listeners rule; removing a
            // listener that was never added changes nothing.
            if (_listeners.isEmpty()) {
                _listeners = null;
            }
        }

    }
    // notification methods...
    public final boolean needEvent() {
        // False only when this object has no listeners and the repository also reports no need;
        // either one alone makes the answer true.
        if (_listeners == null && !repository.needEvent()){
            return false;
        }
        return true;
    }
    
    
    public final boolean needUndo(){
        // Depends only on an undo manager existing; unlike the log methods it does not consult
        // isUndoable.
        if (repository.getUndoManager() == null)
            return false;
        return true;
    }

    public final void logPropertySet(Method method, int oldValue, int newValue) {
        // Each primitive overload boxes both values and forwards to the Object overload, which
        // checks the same undo condition again; boxing happens only when an undo manager exists
        // and undo is enabled.
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(method, Integer.valueOf(oldValue), Integer.valueOf(newValue));
        }
	}

    protected final void logPropertySet(Method method, short oldValue, short newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(method, Short.valueOf(oldValue), Short.valueOf(newValue));
        }
	}

    protected final void logPropertySet(Method method, float oldValue, float newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(method, new Float(oldValue), new Float(newValue));
        }
	}


    protected final void logPropertySet(Method method, long oldValue, long newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(method, new Long(oldValue), new Long(newValue));
        }
	}

    protected final void logPropertySet(Method method, double oldValue, double newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(method, new Double(oldValue), new Double(newValue));
        }
	}

    public final void logPropertySet(Method method, boolean oldValue, boolean newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(method, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
        }
	}

    protected final void logPropertySet(Method method, byte oldValue, byte newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            logPropertySet(method, Byte.valueOf(oldValue), Byte.valueOf(newValue));
        }
	}


    public final void logPropertySet(Method method, Object oldValue, Object newValue) {
    	// The public Object overload always passes both flags as true; callers needing either flag
    	// off must use the protected five-argument form.
    	logPropertySet(method, oldValue, newValue, true, true);
	}

    protected final void logPropertySet(Method method, Object oldValue, Object newValue, boolean addModifiedAttribute, boolean firOnAttributeSet) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            // The same setter method is enlisted as both undo and redo action, undo with the old
            // value and redo with the new one; a change from 3 to 5 enlists method(3) for undo and
            // method(5) for redo.
            repository.enlistUndo(this, method, new Object[]{oldValue}, method, new Object[]{newValue}, addModifiedAttribute, firOnAttributeSet);
        }
	}


    protected final void logPropertySet(MDFListImpl list, Method method, Object oldValue, Object newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            // Same pairing as above, with the owning MDFListImpl also passed to the repository.
            repository.enlistUndo(this, list, method, new Object[]{oldValue}, method, new Object[]{newValue});
        }
	}


    protected final void logItemAdd(Method method, Method removeMethod, Object newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            // Undo runs removeMethod and redo runs the add method, both with the added value.
            repository.enlistUndo(this, removeMethod, new Object[]{newValue}, method, new Object[]{newValue});
        }
	}

    public final void logItemAdd(MDFListImpl list, Method method, Method removeMethod, Object newValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndo(this, list, removeMethod, new Object[]{newValue}, method, new Object[]{newValue});
        }
	}


    protected final void logItemRemove(Method method, Method addMethod, Object oldValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            // Mirror of logItemAdd: undo re-adds the removed value through addMethod, and redo
            // runs the remove method with it.
            repository.enlistUndo(this, addMethod, new Object[]{oldValue}, method, new Object[]{oldValue});
        }
	}

     public final void logItemRemove(MDFListImpl list, Method method, Method addMethod, Object oldValue) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndo(this, list, addMethod, new Object[]{oldValue}, method, new Object[]{oldValue});
        }
	}


    public final void logItemSetAt(MDFListImpl list, Method method, Object oldValue, Object newValue, int index) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            // Both actions use the same setter with the index first; replacing x by y at index 2
            // enlists method(2, x) for undo and method(2, y) for redo.
            repository.enlistUndo(this, list, method, new Object[]{Integer.valueOf(index), oldValue }, method, new Object[]{Integer.valueOf(index), newValue});
        }
	}
    
    public final void logItemSetAt(Method method, Object oldValue, Object newValue, int index) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndo(this, method, new Object[]{Integer.valueOf(index), oldValue }, method, new Object[]{Integer.valueOf(index), newValue});
        }
	}


    public final void logItemAddAt(Method method, Method removeMethod, Object newValue, int index) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            // Undo calls removeMethod with the index alone and redo calls the add method with
            // index and value; the list variant below also passes the value to removeMethod.
            repository.enlistUndo(this, removeMethod, new Object[]{Integer.valueOf(index) }, method, new Object[]{Integer.valueOf(index), newValue});
        }
	}



    public final void logItemAddAt(MDFListImpl list, Method method, Method removeMethod, Object newValue, int index) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndo(this, list, removeMethod, new Object[]{Integer.valueOf(index), newValue }, method, new Object[]{Integer.valueOf(index), newValue});
        }
	}


    protected final void logProxyReplaced(String attributeName, AbstractMDFObjectProxy proxy, int index) {
        // A null proxy is skipped before the undo checks, so nothing is enlisted for it.
        if (proxy != null && repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndoProxyReplaced(this,  attributeName, proxy, index);
        }
	}

    public final void logItemRemoveAt(Method method, Method addMethod, Object oldValue, int index) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            // Undo re-inserts oldValue at index via addMethod; redo calls the remove method with
            // the index only, while the list variant below also passes oldValue.
            repository.enlistUndo(this, addMethod, new Object[]{Integer.valueOf(index), oldValue }, method, new Object[]{Integer.valueOf(index) });
        }
	}



    public final void logItemRemoveAt(MDFListImpl list, Method method, Method addMethod, Object oldValue, int index) {
        if (repository.getUndoManager() != null && repository.isUndoable()) {
            repository.enlistUndo(this, list, addMethod, new Object[]{Integer.valueOf(index), oldValue }, method, new Object[]{Integer.valueOf(index), oldValue });
        }
	}


    public final void firePropertySet(String attributeName, int oldValue, int newValue) {
    	// Each fire method schedules an event unless the repository's event policy is DISABLED,
    	// and any other policy lets it through; primitive overloads box and defer to the Object
    	// overload, which checks the policy again.
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		firePropertySet(attributeName, Integer.valueOf(oldValue), Integer.valueOf(newValue));
	}

    public final void firePropertySet(String attributeName, boolean oldValue, boolean newValue) {
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		firePropertySet(attributeName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue));
	}

    protected final void firePropertySet(String attributeName, float oldValue, float newValue) {
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		firePropertySet(attributeName, new Float(oldValue), new Float(newValue));
	}

    protected final void firePropertySet(String attributeName, double oldValue, double newValue) {
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		firePropertySet(attributeName, new Double(oldValue), new Double(newValue));
	}

    public final void firePropertySet(String attributeName, Object oldValue, Object newValue) {
		// Unlike needEvent, this ignores whether any listener is registered; only the event policy
		// gates scheduling.
		if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
			fireEvent(new MDFFeatureEvent(this, attributeName, 2, oldValue, newValue));
	}

	/**
	 * Same as the Object overload but also records the AttributeKind on the event.
	 */
	protected final void firePropertySet(String attributeName, AttributeKind ak, Object oldValue, Object newValue) {
		if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
			fireEvent(new MDFFeatureEvent(this, attributeName, ak, 2, oldValue, newValue));
	}


    public final void fireItemAdd(String attributeName, Object newValue) {
    	// Unindexed add and remove pass -1 as the index; the added value goes in the first value
    	// slot and the removed value in the second, with the other slot left null.
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		fireEvent(new MDFFeatureEvent(this, attributeName, 5, newValue, null, -1));
	}
	

	public final void fireItemRemove(String attributeName, Object oldValue) {
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		fireEvent(new MDFFeatureEvent(this, attributeName, 6, null, oldValue, -1));
	}


	public final void fireItemAddAt(String attributeName, Object newValue, int index) {
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		fireEvent(new MDFFeatureEvent(this, attributeName, 8, newValue, null, index));
	}
	
	
	public final void fireItemRemoveAt(String attributeName, Object oldValue, int index) {
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		fireEvent(new MDFFeatureEvent(this, attributeName, 10, null, oldValue, index));
	}

	
	public final void fireItemSetAt(String attributeName, Object oldValue, Object newValue, int index) {
    	// Argument order here is newValue before oldValue, as in the other indexed events, whereas
    	// firePropertySet passes oldValue first.
    	if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
    		fireEvent(new MDFFeatureEvent(this, attributeName, 7, newValue, oldValue, index));
	}
	


	/**
	 * Refusal notifications go straight to the repository and are not gated by the event policy.
	 */
	protected final void fireRefuseActionObjectAccess(MDFObject object) {
        repository.fireRefuseActionObjectAccess(object);
	}
	
	protected final void fireRefuseActionObjectAccess(AbstractMDFObjectProxy proxy) {
        repository.fireRefuseActionObjectAccess(proxy);
	}
	
	protected final void fireRefuseDueNoDynamicLoadInOffline(MDFObject object) {
        repository.fireRefuseDueNoDynamicLoadInOffline(object);
	}

	protected final void fireRefusedDueToDisabledDynamicLoad(MDFObject object) {
        repository.fireRefusedDueToDisabledDynamicLoad(object);
	}

	
	protected final void fireRefusedDueToReadOnlyAttributeChange(MDFObject mdfObject, String attributeName) {
        repository.fireRefuseActionReadOnlyAttribute(mdfObject, attributeName);
	}
		

    /**
     * Forwards to the repository; this object keeps no operation state of its own.
     */
    protected void operationStarted() {
    	repository.operationStarted();
	}
	
	   
    public void operationFinished() {
    	repository.operationFinished();
	}
	
	public void fireEvent(MDFFeatureEvent event) {
		// Events are queued on the repository rather than delivered here to _listeners; when they
		// are delivered is decided by scheduleEvent.
		repository.scheduleEvent(event);
	}


    //
    //  Support for refs
    //

    public void mdfGetReferencesInternal(Map<String,Object> refs) {
    	
    }


    @Override
    public final synchronized List<MDFFeatureListener> mdfGetElementListeners() {
        // Delegates to the package-private listing, so both return the same snapshot form.
        return mdfGetFeatureListeners();
    }

    final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        if (_listeners == null) {
            return Collections.emptyList();
        }
        // Returns an unmodifiable copy, so callers can iterate it while listeners are added or
        // removed and cannot alter the registry through it; with no listeners the shared empty
        // list is returned.
        return Collections.unmodifiableList(new ArrayList<>(_listeners));
    }

    @Override
    public Object refGetValue(RefObject ref) {
        // The RefObject-based reflective accessors are not supported and throw
        // InvalidCallException naming the object passed in.
        throw new InvalidCallException(ref);
    }

	@Override
	public void refSetValue(RefObject security, Object property) {
        throw new InvalidCallException(security);
	}

    @Override
    public Object refInvokeOperation(RefObject operation, List args) {
        throw new InvalidCallException(operation);
    }

    /**
     * Operations are invoked by name, as features are read and written by name.
     */
    @Override
    public Object refInvokeOperation(String operation, List args) {
        // At this level mdfInvokeOperation rejects every name with IllegalArgumentException, so
        // this works only when a subclass overrides it.
        return mdfInvokeOperation(operation, args);
    }

    /**
     * Empty at this level, so it returns normally for every object.
     */
    protected void checkExists() {
    }
    
	@Override
	public void mdfGetReferences(Map<?,?> construction) {}
	

	/**
	 * Setting by numeric id is a no-op here and the value is discarded.
	 */
	public void mdfSetValueByID(int id, Object value) {
	}


	/**
	 * Contributes no references at this level.
	 */
	protected void internalCollectMDFReferences(Collection<MDFReference> outerObjects) {
	}


	/**
	 * Shared zero-length array, usable wherever an empty argument array is needed without
	 * allocating a new one.
	 */
	protected static final Object[] OBJ0 = new Object[0];

}
