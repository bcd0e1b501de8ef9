package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.reuseUnit.IReuseUnitService;
import vellavex.mdf.scope.MDFScopeUtil;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

import org.eclipse.core.runtime.IAdaptable;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject,
        MDFObject {
    protected MContainer<?>				_mdfContainer;

    /**
     * Throws ClosureViolationException when this object and the given package belong to different
     * outermost packages; context ids read "n/a" when any link in the chain is null.
     */
    protected void outermostPackageEquals(MDFOutermostPackage mdfOutermostPackage, Object closingAgent)
    {
        if (mdfGetOutermostPackage() != mdfOutermostPackage)
        {
        	String thisContextId = mdfOutermostPackage != null && mdfOutermostPackage.getDB() != null && mdfOutermostPackage.getDB().getContext() != null ? mdfOutermostPackage.getDB().getContext().getId() : "n/a";
        	String superContextId = mdfGetOutermostPackage() != null && mdfGetOutermostPackage().getDB() != null && mdfGetOutermostPackage().getDB().getContext() != null ? mdfGetOutermostPackage().getDB().getContext().getId() : "n/a";
        	
        	throw new ClosureViolationException(
        			closingAgent instanceof RefObject ? (RefObject)closingAgent : null, this
                    ,"outermost packages differ: " + mdfGetOutermostPackage() + " (Id: " + superContextId + ")"
                    + " != " + mdfOutermostPackage + " (Id: " + thisContextId + ")");
        }
    }
    
    /**
     * Moves this container root and everything it contains to a new context UUID; only the context
     * part of each composed UUID changes.
     */
    public final void mdfChangeContextUUID(String newContextUUID) {
    	if (!mdfIsMDFContainerRoot()) throw new UnsupportedOperationException("unable to change context-uuid for non-version-object of meta-type " + ((MDFClassImpl)this.refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
    	if (!(_mdfContainer instanceof MContainerInstance)) throw new UnsupportedOperationException("unable to change context-uuid for non-containerinstance of meta-type " + ((MDFClassImpl)this.refGetClass()).mdfGetMofName() + " " + getUUID() + "/" + getXMIID());
    	
		// update containerUUID
    	repository.removeReusedContainer((MContainerInstance)_mdfContainer);
    	_mdfContainer.setUUID(newContextUUID);
    	repository.addReusedContainer((MContainerInstance)_mdfContainer);
		
		// set new uuid for myself
		ComposedUUID newComposedUuid = ComposedUUIDParser.parseComposedUUID(getUUID());
    	newComposedUuid.setContextUUID(newContextUUID);
    	// Set without check because the new UUID is derived from the existing one and only its
    	// context part differs.
    	this.mdfInternalSetUUIDWithoutCheck(newComposedUuid.toString());
    	
    	// set new uuid for my contained objects (not for myself again)
    	Iterator<MDFObject> iterator = _mdfContainer.mdfGetContained().iterator();
    	while(iterator.hasNext()) {
    		MDFObjectImpl contained = (MDFObjectImpl)iterator.next();
    		// The container's contained objects include this root, which was already updated
    		// above.
    		if (contained == this) continue;
    		newComposedUuid = ComposedUUIDParser.parseComposedUUID(contained.getUUID());
        	newComposedUuid.setContextUUID(newContextUUID);
        	contained.mdfInternalSetUUIDWithoutCheck(newComposedUuid.toString());
    	}	
    }
    
    @Override
    public boolean mdfIsUpdateableRevision()
    {
        ComposedUUID composedUuidFromObj = this.getUUID() == null ? null : ComposedUUIDParser.parseComposedUUID(this.getUUID());
        String revision = null;
        // Without a UUID there is no revision to compare, so only the local flag decides.
        if (composedUuidFromObj == null)
            return this.isNewestRevision();
        revision = composedUuidFromObj.getRevision();

        // Only reuse units with a concrete, non-relative revision ask the reuse-unit service;
        // everything else falls back to the checked-in relation test and the local newest-revision
        // flag.
        if (this instanceof MDFReuseUnit && revision != null && !composedUuidFromObj.isRelativeRevision())
        {
            // No activator means no OSGi bundle context to query services from.
            if (MDFActivator.getDefault() == null)
            {
                Log.warning("not bundle-environment. Assuming run as JUnit-test");
                return this.isNewestRevision();
            }

            // talk to properly registered OSGi-Service
            Boolean cachedIsNewestRevision = repository.getCachedIsNewestRevision((MDFReuseUnit)this);
            // A cached answer skips the service lookup; the cache holds "is newest", so it is
            // negated before returning.
            if (cachedIsNewestRevision != null) 
            	return !cachedIsNewestRevision.booleanValue();

            BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
            ServiceReference sr[] = null;
            try
            {
                sr = bundleContext.getServiceReferences(IReuseUnitService.class.getName(), null);
                // Exactly one registered IReuseUnitService is required; none or several means the
                // answer falls back to the local flag instead of picking one arbitrarily.
                if (sr == null || sr.length > 1)
                {
                    Log.errorMessage("Wrong implementation number of service " + IReuseUnitService.class.getName());
                    return this.isNewestRevision();
                }
                final IReuseUnitService reuseUnitService = (IReuseUnitService)bundleContext.getService(sr[0]);

                // The service query runs with scope disabled so it can reach reuse-unit data
                // outside the active scope.
                int[] revisionNumbers = repository.getMdfScopeHandler().runScopeDisabled(new ICallable<int[], RuntimeException>() {
					@Override
					public int[] call() throws RuntimeException {
						return reuseUnitService.getReuseUnitUpdateRevisionNumbers((MDFReuseUnit)MDFObjectImpl.this);
					}                	
                });
                // An empty result means no update revisions are offered; then only a relation to a
                // checked-in reuse unit makes the object non-updateable.
                if (revisionNumbers.length != 0)
                {
                    // Start below any valid revision so the first element always wins; revision
                    // strings are parsed as int and a non-numeric revision throws
                    // NumberFormatException.
                    int revisionMax = -1;
                    for (int i : revisionNumbers)
                    {
                        if (i > revisionMax) revisionMax = i;
                    }
                    // the cache holds whether this is the newest revision
                    return !repository.setCachedIsNewestRevision((MDFReuseUnit)this, revisionMax <= Integer.parseInt(revision));
                }
                else if (hasRelationToCheckedInReuseUnit(this)) return false;
            }
            catch (InvalidSyntaxException e)
            {
                Log.logException("unable to get service-reference of {0}", e, IReuseUnitService.class.getName());
            }
        } else {
            if (hasRelationToCheckedInReuseUnit(this)) return false;
        }

        return !this.isNewestRevision();
    }

    /**
     * Returns true if this object, or any composite ancestor, is core or boundary of a reuse unit
     * that is not checked out. Recursion ends at the root, where refImmediateComposite returns
     * null.
     */
    private static boolean hasRelationToCheckedInReuseUnit(MDFObject refObject) {
    	Collection<MDFReuseUnit> rus = refObject.mdfGetCoreOfReuseUnits();
    	if (rus != null)
    	{
            for (MDFReuseUnit ru : rus)
            {
                if (!MDFObjectUtil.isCheckedOut(ru))
                    return true;
            }
        }
    	rus = refObject.mdfGetBoundaryOfReuseUnits();
    	if (rus != null)
    	{
            for (MDFReuseUnit ru : rus)
            {
            	if (!MDFObjectUtil.isCheckedOut(ru))
                    return true;
    		}
    	}
    	MDFObject parentObject = refObject.refImmediateComposite();
    	if (parentObject!=null)
    		return hasRelationToCheckedInReuseUnit(parentObject);
    	return false;
    }

    @Override
    public boolean mdfIsReuseable() {
        return repository.hasReusableContainerSupport();
    }
    
    @Override
    public Collection<MDFReuseUnit> mdfGetBoundaryOfReuseUnits() {
        return Collections.emptySet();
    }

    @Override
    public Collection<MDFReuseUnit> mdfGetCoreOfReuseUnits() {
        return Collections.emptySet();
    }
    
    /**
     * 
     * @return boolean <code>true</code> if object is in scope
     */
    @Override
    public boolean mdfIsInScope() {
        return repository.getMdfScopeHandler().isInScope(getReferenceObjectForTimeSlice(this));
    }

    /**
     * 
     * @return boolean <code>true</code> if object is in scope boundary
     */
    @Override
    public boolean mdfIsInScopeBoundary() {
        return repository.getMdfScopeHandler().isInScopeBoundary(getReferenceObjectForTimeSlice(this));
    }

    /**
     * 
     * @return boolean <code>true</code> if object is out of scope navigable
     */
    @Override
    public boolean mdfIsOutOfScopeNavigable() {
        return repository.getMdfScopeHandler().isOutOfScopeNavigable(getReferenceObjectForTimeSlice(this));
    }
    
    /**
     * With an inactive scope everything counts as visible. Proxies must be in scope or boundary;
     * real objects may also be out-of-scope-navigable. Other values pass.
     */
    protected boolean isInScopeOrBoundary(Object proxyOrObject) {
        if (repository.getMdfScopeHandler().isScopeActive()) {
            if (proxyOrObject instanceof AbstractMDFObjectProxy) {
                AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy)proxyOrObject;
                if (proxy.isInScope() || proxy.isInScopeBoundary()) {
                    return true;
                }
                return false;
            }
            if (proxyOrObject instanceof MDFObject) {
                MDFObject mdfObject = (MDFObject)proxyOrObject;
                if (!(mdfObject.mdfIsInScope() || mdfObject.mdfIsInScopeBoundary() || mdfObject.mdfIsOutOfScopeNavigable())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * handle on traversal retrieve of a proxy
     * @param reference
     * @param relationName
     */
    protected MDFObject handleProxy(Object reference, String relationName, String alreadyLoadedMessage) {
        
        // Dispatch order matters: real objects first, then no-read-access proxies, which are
        // refused, then loadable proxies; anything else is an error.
        if (reference instanceof MDFObject) {
            // reference is a real MDFObject. There are no problems such that we return.
            return (MDFObject)reference;
        }
        
        if (reference instanceof MDFNoReadAccessProxy) {
            MDFNoReadAccessProxy noAccessProxy = (MDFNoReadAccessProxy)reference;
            fireRefuseActionObjectAccess(noAccessProxy);
            return null;
        }
        
        if (reference instanceof MDFObjectProxy) {
            MDFOutermostPackage opkg = mdfGetOutermostPackage();
            MDFObjectProxy refProxy = (MDFObjectProxy)reference;
            // look up whether the proxied object is already loaded
            MDFObject refObject = opkg.getLoadedXMIID2MDFObject().get(refProxy.getXmiid());
            if (refObject == null) {
                if (opkg.isDynamicLoadEnabled()) {
                        
                    // Offline mode refuses dynamic loading even when it is enabled.
                    if (opkg.getDB().isInOfflineMode()) {
                        fireRefuseDueNoDynamicLoadInOffline(this);
                        return null;
                    }
                    
                    // Objects outside scope and boundary are not loaded; null is returned without
                    // a refusal event.
                    if (!opkg.getMdfScopeHandler().isInScopeOrScopeBoundary(refProxy)) {
                        return null;
                    }
                    
                    // now dynamic load the object 
                    opkg.getDB().loadMDFObjectProxies(this, relationName, new MDFObjectProxy[] 
                                                                                             {(MDFObjectProxy)refProxy});
                    // After loading, the object is looked up by UUID, not XMI id; it may still be
                    // null, which updateScopeFlag tolerates.
                    refObject = opkg.getLoadedUUID2MDFObject().get(refProxy.getUuid());
                    updateScopeFlag(relationName, refObject);
                    
                    return refObject;
                } else {
                    // DYNAMIC LOAD DISABLED, OBJECT IS NOT LOADED
                    fireRefusedDueToDisabledDynamicLoad(this);
                    return null;
                }
            }
            // refObject != null
            MDFUndoManager undoManager = ((MDFOutermostPackageImpl)opkg).getUndoManager();
            // Replacing a proxy with the loaded object is recorded for undo when an undo manager
            // exists.
            if (undoManager != null)
                undoManager.enlistUndo(new MDFUndoProxyReplaced(this, relationName, (AbstractMDFObjectProxy)reference, -1));

            updateScopeFlag(relationName, refObject);
            
            return refObject;
        } else {
            throw new MDFRuntimeException("object was neither proxy nor mdfObject:" + reference);
        }
    }
    
    private void updateScopeFlag(String relationName, MDFObject refObject) {
        if (refObject == null) return;
        MDFOutermostPackageImpl opkg = (MDFOutermostPackageImpl)mdfGetOutermostPackage();
        // update shadowflag on objects we just loaded from the database
        Set<String> scopeRootXMIIDs = opkg.getMdfScopeHandler().getActiveScopeRootXMIIDs();
        // Dynamic load is disabled while flags are set so the scope checks cannot trigger further
        // loads; the try-with-resources re-enables it.
        try (MDFOutermostPackageImpl.MDFAutoCloseable ac = opkg.execWithDynamicLoadDisabled();) { // disable dynamic load now.
            // check if the composite's outcoming relation is a composite
            if (mdfGetClass().mdfGetRelationInfo(relationName).isToTargetIsComposite()) {
                // if am I myself in scope. Containment is no transitive relation
                if (isInScope()) {
                    ((CheckedOutInDatabaseState)refObject).setInScope(true);                    
                }
            } else {
                // relation is not composite. I might be a boundary element.
                if (MDFScopeUtil.isInScopeBoundary(refObject, scopeRootXMIIDs)) {
                    ((CheckedOutInDatabaseState)refObject).setInScopeBoundary(true);
                }
            }
        }
    }
    
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind) {
        return mdfCreateReferenceIterator(EnumSet.of(kind));
    }

    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(MDFReferenceIteratorKind kind, boolean includeEmptyRelations) {
        return mdfCreateReferenceIterator(EnumSet.of(kind), includeEmptyRelations);
    }

    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kind, boolean includeEmptyRelations) {
        // Without reference-iterator support, references are collected eagerly and filtered by
        // kind in MDFReferenceIterator; otherwise the environment filters during collection.
        if (!repository.supportsReferenceIterator()) {
            List<MDFReference> mdfReferenceCollection = new LinkedList<MDFReference>();
            internalCollectMDFReferences(mdfReferenceCollection);
            return new MDFReferenceIterator(mdfReferenceCollection, kind);
        }
        List<MDFReference> mdfReferenceCollection = new ArrayList<MDFReference>(mdfGetClass().mdfGetRelationInfos().length);
        MDFReferenceIteratorEnvironment theEnv = MDFReferenceIteratorEnvironment.create(kind);
        theEnv.setIncludeEmptyRelations(includeEmptyRelations);
        internalCollectMDFReferences(mdfReferenceCollection, theEnv);
        // The returned iterator cannot remove elements from the collected list.
        return Collections.unmodifiableList(mdfReferenceCollection).iterator();
    }
    
    @Override
    public Iterator<MDFReference> mdfCreateReferenceIterator(EnumSet<MDFReferenceIteratorKind> kind) {
        // By default empty relations are included.
        return mdfCreateReferenceIterator(kind,true);
    }

    public Iterator<MDFInternalReference> mdfCreateInternalReferenceIterator(EnumSet<MDFReferenceIteratorKind> kinds) {
       
    	List<MDFInternalReference> mdfReferenceCollection = 
    		new ArrayList<MDFInternalReference>(mdfGetClass().mdfGetRelationInfos().length);
        
        internalCollectInternalMDFReferences(mdfReferenceCollection, 
        		MDFReferenceIteratorEnvironment.create(kinds));
        return Collections.unmodifiableList(mdfReferenceCollection).iterator();
    }
    
    /**
     * Subclasses must override these collectors; the base implementations always throw.
     */
    @Override
    @Deprecated
    protected void internalCollectMDFReferences(Collection<MDFReference> collection) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }
    
    protected void internalCollectMDFReferences(Collection<MDFReference> collection, 
                                                MDFReferenceIteratorEnvironment env) {
        throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");        
    }
    
    protected void internalCollectInternalMDFReferences(Collection<MDFInternalReference> collection, MDFReferenceIteratorEnvironment env) {
    	throw new UnsupportedOperationException("Not implemented here - overwrite in subclass");
    }
    
    protected void mdfInternalUpdateScopeFlagAddedCase(Object value, boolean relationTargetIsComposite, boolean relationIsToMultiple, boolean fromTargetIsComposite, boolean fromIsMultiple) {
        MDFScopeUtil.updateScopeFlagAddedCase(this, value, relationTargetIsComposite, relationIsToMultiple, fromTargetIsComposite, fromIsMultiple);
    }
    
    protected void mdfInternalUpdateScopeFlagRemovedCase(Object value, boolean relationTargetIsComposite, boolean relationIsToMultiple, boolean fromTargetIsComposite, boolean fromIsMultiple) {
        // Removing null changes no scope flags.
        if (value == null) return;
        // correct shadowflags  and unset shadow visibility flag
        boolean valueHasScopeFlag = MDFScopeUtil.isInScopeFlagSet(value);
        boolean isInScope = this.isInScope(); 
        
        // For a single-valued, non-composite relation the two ends' scope flags are reconciled:
        // whichever side is in scope while the other is not gets its tree marked not in scope.
        if (!relationTargetIsComposite && !relationIsToMultiple) {
            if (isInScope && !valueHasScopeFlag)  {
                if (value instanceof MDFObject) {
                    MDFScopeUtil.markTreeAsNotInScope((MDFObject)value);
                } else {
                    MDFScopeUtil.markAsNotInScope(value);
                }
            } else if (!isInScope && valueHasScopeFlag) {
                MDFScopeUtil.markTreeAsNotInScope(this);
            }
        } else if (relationIsToMultiple && !(value instanceof MDFObject)) {
            MDFScopeUtil.markAsNotInScope(value);
        }

        // A removed proxy's scope state can no longer be derived, so it is marked unknown.
        if (value instanceof AbstractMDFObjectProxy) {
            // if we remove this proxy from instances, we do not know anymore if the object is in-scope
            ((AbstractMDFObjectProxy)value).setUnknownScopeState(true);
        }
    }

    protected Date getDateFromByte(byte c, byte d, byte b, byte a, byte e) {
        return MDFObjectUtil.getDateFromByte(c, d, b, a, e);
    }
    
    protected byte[] getByteFromDate(Date dateToConvert) {
        return MDFObjectUtil.getByteFromDate(dateToConvert);
    }
    
    /**
     * First compares the five-byte encodings exactly; otherwise decodes and compares at
     * whole-second precision, so millisecond differences still count as equal.
     */
    protected boolean compareDateWithByteDate(Date dateToCompare, byte c, byte d, byte b, byte a, byte e) {
        byte[] dateConverted = getByteFromDate(dateToCompare);
        if (dateConverted[0] == c && dateConverted[1] == d && dateConverted[2] == b && dateConverted[3] == a && dateConverted[4] == e) {
            return true;
        }
        Date date2 = getDateFromByte(c, d, b, a, e);
        if (dateToCompare != null && date2 != null) {
            if (dateToCompare.getTime()/1000 == date2.getTime()/1000) {
                return true;
            }
        } 
        return false;
    }
    
    protected boolean equalsSafely(Object obj1, Object obj2) {
    	// Two nulls are equal; one null is not.
    	return obj1 != null ? obj1.equals(obj2) : obj2 == null;
    }
    
    protected boolean mdfNeedChangeDocumentation() {
    	return repository.isChangeDocumentaionEnabled();
    }


    //
    // AUTO-VALUES 
    //


    public void mdfSetAutoValueLastModification(final String attribute, final String autoValueType) {
        // Last-modification auto values are set only when both access checking and lock-state
        // checking are on, with change documentation disabled so the auto value itself is not
        // documented.
        if (this.repository.isCheckAccess() && repository.isCheckLockState()) {
            ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
                @Override
                public Void call() {
                    internalMDFSetAutoValueLastModification(attribute, autoValueType);
                    return null;
                }
            });
        }
    }

    protected void mdfPropagateAutoValueToParent(MDFTag autoTag) {
        if (!mdfGetClass().isPropagateChangeToParent()) {
            return;
        }
        Set<IMDFAutoValueSetter> autoValueSetters = repository.getAutoValueSetters();
        for (IMDFAutoValueSetter autoValueSetter : autoValueSetters) {
            autoValueSetter.propagateAutoValueToParent(this, autoTag);
        }
    }

    public void mdfSetAutoValueCreation(final String attribute, final String autoValueType) {
        ((MDFOutermostPackageImpl)mdfGetOutermostPackage()).runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
            @Override
            public Void call() {
                // Only "systime" and "os.login" set a value; other types do nothing. A null
                // autoValueType throws NullPointerException.
                if (autoValueType.equals("systime")){
                    mdfSetValue(attribute, new Date());
                    internalMDFSetAutoValueLastModification(attribute, autoValueType);
                }else if(autoValueType.equals("os.login")){
                    String osLogin = System.getProperty("user.name");
                    mdfSetValue(attribute, osLogin);
                    internalMDFSetAutoValueLastModification(attribute, autoValueType);
                }
                return null;
            }
        });
    }
    

    public void mdfSetAutoValueID(String attribute, String autoValueType) {
        // ID auto values are only enlisted here; the repository assigns them later.
        repository.enlistAutoValueSet(MDFTag.AUTO_VALUE_ID, this, attribute);
    }

    public MDFObject mdfGetLinkedValue(String attr, Object param){
        // attr must have the form "Class.role"; without a dot split[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] split = attr.split("\\.");
        String className = split[0].trim();
        String roleName = split[1].trim();
        return repository.getLinkedValue(className, roleName, param);
    }

    /**
     * These deprecated working-directory accessors keep no state: getters always return null and
     * setters do nothing.
     */
    @Override
    @Deprecated
    public String mdfGetPersonalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void mdfSetPersonalWorkingDirectory(String name) {
        
    }

    @Override
    @Deprecated
    public String getPersonalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void setPersonalWorkingDirectory(String userName) {
    }

    @Override
    @Deprecated
    public String mdfGetGlobalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void mdfSetGlobalWorkingDirectory(String name) {
        
    }

    @Override
    @Deprecated
    public String getGlobalWorkingDirectory() {
        return null;
    }

    @Override
    @Deprecated
    public void setGlobalWorkingDirectory(String name) {
        
    }
    
    @Override
    public String getNameUniquenessSuffix() {
        return mdfGetNameUniquenessSuffix();
    }

    @Override
    public String mdfGetNameUniquenessSuffix() {
        // Classes that prohibit files never have a suffix; otherwise it comes from the volatile
        // map, and null if the map is absent.
        if (mdfGetClass().mdfProhibitsFiles()) {
            return null;
        }
        MDFVolatileMap mdfVolatileMap = repository.checkVolatileAttributeMap("nameUniquenessSuffixMap");
        if (mdfVolatileMap != null) {
            return (String)mdfVolatileMap.get(this);
        }
        return null;
    }

    @Override
    public void setNameUniquenessSuffix(String nuSuffix) {
        this.mdfSetNameUniquenessSuffix(nuSuffix);
        
    }

}
