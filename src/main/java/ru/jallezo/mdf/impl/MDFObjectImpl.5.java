package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import almeRel.AdapterRegistry;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.RefuseReason;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject,
        MDFObject {
    protected Object _mdfElementOwner = null;
    protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
    protected String _xmiId;
    protected MContainer<?> _mdfContainer;
    protected MDFClass _metaClass = null;

    @Override
    public boolean refIsCheckedoutLocally() {
        // Checked out locally means checked out but not yet recorded as checked out in the
        // database.
        if (isCheckedout() && !isCheckedoutInDatabase())
            return true;
        return false;
    }

    @Override
    public boolean refIsRemoved() {
        return mdfIsRemoved();
    }

    @Override
    public boolean refIsPossible2Lock() {
        if (refIsLockedByAnyUser())
            return false;
        return isPossible2Lock();
    }

    /**
     * Recursive: lockable only when no element in the whole containment subtree is locked by any
     * user.
     */
    private boolean isPossible2Lock() {
        Set<MDFObject> dependants = mdfGetElementContents();
        for (MDFObject dependantObj : dependants)
            if (((MDFObjectImpl) dependantObj).refIsLockedByAnyUser() || !((MDFObjectImpl) dependantObj).isPossible2Lock())
                return false;
        return true;
    }

    public void cleanup() {
        // Unhooks this object from its owner first: removed from a collection-valued role, or the
        // single-valued role set to null.
        MDFObjectImpl composite = (MDFObjectImpl) refImmediateComposite();
        if (composite != null) {
            String role = mdfGetImmediateCompositeAttribute();
            if (Collection.class.isAssignableFrom(composite.mdfGetFeatureType(role))) {
                Collection<?> col = (Collection<?>) composite.mdfGetValue(role);
                col.remove(this);
            } else
                composite.mdfSetValue(role, null);
        }

        // Working directories and the name suffix are cleared only when set, avoiding needless
        // setter calls.
        if (mdfGetPersonalWorkingDirectory() != null)
            mdfSetPersonalWorkingDirectory(null);

        if (mdfGetGlobalWorkingDirectory() != null)
            mdfSetGlobalWorkingDirectory(null);

        if (mdfGetNameUniquenessSuffix() != null)
            mdfSetNameUniquenessSuffix(null);
    }

    public void mdfDetach() {
        cleanup();
    }

    public void detachModelReferences() {
        // With time slicing active, only the shadow artifact is detached; the visible object keeps
        // its owner, container and meta-class.
        if (repository.isTimeSliceActive()) {

            checkTimeSliceTransaction(true);

            if (!isShadowObject()) {
                // time-slicing is on and this is not the shadow object,
                // therefore we detach the model references only of the
                // shadow object and return here
                MDFObjectImpl shadow = getShadowArtifact(this, true);
                shadow.detachModelReferences();
                return;
            }
        }

        // Marks the object removed before clearing owner, container and meta-class links, so
        // removed checks succeed on the partly cleared object.
        setRemoved(true);
        _mdfElementOwner = null;
        _mdfElementOwnerRelationInfo = null;
        _mdfContainer = null;
        _metaClass = null;
    }

    // returns true when this object is not owned by el
    public final boolean mdfCheckNotOwned(MDFObject el) {
        // Walks this object's owner chain up to the root; finding el means adding el here would
        // create a containment cycle, so ClosureViolationException is thrown rather than returning
        // false.
        for (MDFObject owner = this; owner != null; owner = owner.refImmediateComposite())
            if (owner == el)
                throw new ClosureViolationException(el, this);
        return true;
    }

    // returns true when owners in collection are correct
    protected final boolean mdfCheckCorrectOwners(String relationName, Collection<MDFObject> colToCheck) {
        // Each element must already be owned by this object under relationName, or be unowned and
        // not an owner of this object; anything else throws CompositionCycleException.
        for (MDFObject el : colToCheck)
            if (!(el.refImmediateComposite() == this && el.mdfGetImmediateCompositeAttribute().equals(relationName))
                    && !(el.refImmediateComposite() == null && mdfCheckNotOwned(el)))
                throw new CompositionCycleException(el, this);
        return true;
    }

    private void fireCreated() {
        // No event is built when the event policy is DISABLED.
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED)
            fireEvent(new MDFFeatureEvent(this, 1));
    }

    // ==========================================================================
    // MDFListeners
    // ==========================================================================

    @Deprecated
    public void canBeElementAdded(MDFListImpl list, int pos, Object el) {
        canBeElementAdded(list, pos, el, true);
    }

    @Deprecated
    public void canBeElementAdded(MDFListImpl list, int pos, Object el, boolean fromSelf) {
    }

    public void canBeElementAdded(MDFListImpl list, int eventId, Object el, int pos, boolean fromSelf) {
        canBeElementAdded(list, eventId, el, fromSelf);
    }

    public void canBeElementRemoved(MDFListImpl list, int eventId, Object el, int pos) {
        canBeElementRemoved(list, eventId, el);
    }

    @Deprecated
    public void canBeElementRemoved(MDFListImpl list, int eventId, Object el) {
    }

    public void elementAdded(MDFListImpl list, int eventId, int pos, Object el) {
    }

    public void elementSetAt(MDFListImpl list, int eventId, int pos, Object oldEl, Object el) {
    }

    public void elementRemoved(MDFListImpl list, int eventId, int pos, Object oldEl) {
    }

    private void fireRemoved() {
        if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            // The removed event carries UUID and XMI id because listeners can no longer read them
            // from a detached object.
            fireEvent(new MDFFeatureEvent(this, 0, this.mdfGetUUID(), this.mdfGetXMIID()));
        }
    }

    // ==========================================================================
    // IMDFMetaClass CHECKS
    // ==========================================================================

    @Override
    public boolean refIsInstanceOf(RefObject objType, boolean considerSubtypes) {
        // With subtypes, the supertype graph of the meta-type is searched depth-first; objects
        // without a meta-type match nothing.
        if (considerSubtypes) {
            MofClass metaType = (MofClass) (refMetaObject());
            if (metaType == objType)
                return true;
            if (metaType != null) { // not all elements have meta-types
                for (Object supertype : ((List<?>) (((MDFObjectImpl) metaType).mdfGetValue("supertypes"))))
                    if (lookup((RefObject) supertype, objType))
                        return true;
                return false;
            } else
                return false;
        } else
            return (refMetaObject() == objType);
    }

    /**
     * Recursion depth follows the inheritance depth; a supertype cycle would never end.
     */
    private boolean lookup(RefObject supertype, RefObject searchedType) {
        if (supertype == searchedType)
            return true;
        for (Object next : ((Collection<?>) (((MDFObjectImpl) supertype).mdfGetValue("supertypes"))))
            if (lookup((RefObject) next, searchedType))
                return true;
        return false;
    }

    // ==========================================================================
    // HANDLERS FOR EXTENSIONS
    // ==========================================================================

    public void internalElementAdded(MDFListImpl list, int eventId, Object el) {
        // Subclasses handling list events must override these; the default rejects every event id.
        throw new RuntimeException("no handler for " + eventId + " for object:" + el);
    }

    public void internalElementRemoved(MDFListImpl list, int eventId, Object el) {
        throw new RuntimeException("no handler for " + eventId + " for object:" + el);
    }

    public void internalElementRemoved(MDFListImpl list, int eventId, Object el, int index) {
        internalElementRemoved(list, eventId, el);
    }

    public List<?> internalGetOppositeCollection(int eventId, Object el) {
        throw new RuntimeException("no opposite in " + eventId + " for object:" + el);
    }

    /**
     * Copies the global and personal working directories of the source element
     * to this element when the given feature type is an MDFObject type.
     *
     * @param sourceElement
     * @param featureType
     */
    public void mdfReplaceData(MDFObject sourceElement, Class<?> featureType) {

        if (MDFObject.class.isAssignableFrom(featureType)) {
            MDFObject source = sourceElement;
            setGlobalWorkingDirectory(source.getGlobalWorkingDirectory());
            setPersonalWorkingDirectory(source.getPersonalWorkingDirectory());
        }
    }

    @Override
    public String getUUID() {
        return mdfGetUUID();
    }

    @Override
    public void setUUID(String uuid) {
        mdfSetUUID(uuid);
    }

    @Override
    public String getXMIID() {
        return mdfGenXmiId();
    }

    @Override
    public void setXMIID(String xmiId) {
        mdfSetXmiId(xmiId);
    }

    public void initInstance() {

    }

    public void init() {

    }

    @Override
    public Set<MDFObject> refGetElementContents() {
        return mdfGetElementContents();
    }

    @Override
    public void refUnrefFromParent() {
        RefObject parent = refImmediateComposite();

        String roleName = refGetContainingRolenameFromParent();

        AssociationEnd ae = parent.refGetAssociationEnd(roleName);

        // Single-valued ends are cleared by setting null; multi-valued ends remove this object
        // from the parent's collection. Requires a parent; a top-level object throws
        // NullPointerException.
        if (ae.getMultiplicity().getUpper() == 1) {
            parent.refSetValue(roleName, null);
        } else {
            Collection col = (Collection) parent.refGetValue(roleName);
            col.remove(this);
        }
    }

    @Override
    public void refAddChild(String roleName, RefObject objectToAdd) {
        connectWithObject(roleName, objectToAdd);
    }

    @Override
    public void refAddToReference(String roleName, RefObject objectToAdd) {
        connectWithObject(roleName, objectToAdd);
    }

    private void connectWithObject(String roleName, RefObject objectToAdd) {
        if (objectToAdd != null && roleName != null) {
            Object r = mdfGetValue(roleName);

            // A collection-valued role gets the object appended; a single-valued role is
            // overwritten. Null role or object does nothing.
            if (r instanceof Collection) {
                ((Collection) r).add(objectToAdd);
            } else {
                mdfSetValue(roleName, objectToAdd);
            }
        }
    }

    @Override
    public void refDereferenceRefObject(String roleName, RefObject objectToRemove) {
        AssociationEnd ae = refGetAssociationEnd(roleName);

        // Single-valued roles are cleared whatever objectToRemove is.
        if (ae.getMultiplicity().getUpper() == 1) {
            mdfSetValue(roleName, null);
        } else {
            Object r = mdfGetValue(roleName);
            if (r instanceof Collection) {
                ((Collection) r).remove(objectToRemove);
            }
        }
    }

    // ==========================================================================
    // IMOFObject
    // ==========================================================================

    @Override
    public Object refGetAttributeValue(String attribute_name) {
        try {
            if (mdfIsRemoved()) {
                return null;
            }

            Object value = mdfGetValue(attribute_name);
            // Enumeration values are returned as their string form, not as RefEnum.
            if (!(value instanceof RefEnum)) {
                return value;
            }
            return value.toString();
        } catch (IllegalArgumentException e) {
            Log.printInfoText("The artifact {0} does not contain the attribute {1}.", this, attribute_name);
            return null;
        }

    }

    @Override
    public boolean refHasAttribute(String attributeName) {
        return MDFObjectUtil.isInMetaClass(this, Attribute.class, attributeName);
    }

    @Override
    public boolean refHasRole(String roleName) {
        return MDFObjectUtil.isInMetaClass(this, Reference.class, roleName);
    }

    @Override
    public void refSetAttributeValue(String attribute_name, Object attribute_value) {

        Collection<?> collection = MDFObjectUtil.getMetaClassInformation(this, Attribute.class, attribute_name);

        // Unknown or ambiguous attribute names are ignored without error.
        if (collection.size() != 1) {
            return;
        }

        Attribute as = (Attribute) collection.iterator().next();

        // A null value is replaced by the java.lang wrapper built from "0" for the attribute's
        // type name, so Integer gets 0. When no such class exists, the null itself is stored; any
        // failure while building the default leaves the attribute untouched.
        if (attribute_value == null) {
            try {
                String classname = "java.lang." + as.getType().getName();
                Class<?> clazz = null;
                try {
                    clazz = Class.forName(classname);
                } catch (Exception e) {
                    // ignore
                }
                if (clazz != null) {
                    Constructor<?> cons = clazz.getConstructor(new Class[]{String.class});
                    attribute_value = cons.newInstance(new Object[]{"0"});
                }
            } catch (Throwable e) {
                // ignore
                return;
            }
            mdfSetValue(attribute_name, attribute_value);
        } else {
            // Enumerations accept only their literal name as a String; other value types are
            // dropped.
            if (as.getType() instanceof EnumerationType) {
                if (!(attribute_value instanceof String)) {
                    return;
                }
                refSetEnumerationAttributeValue(as, (String) attribute_value);
            } else {
                // A value of the wrong type is dropped silently instead of failing the caller.
                try {
                    mdfSetValue(attribute_name, attribute_value);
                } catch (ClassCastException ex) {
                    // do nothing
                }
            }
        }
    }

    private void refSetEnumerationAttributeValue(Attribute as, String value) {
        // The literal "undefined" clears the attribute, matching the placeholder passed by
        // refGetPossibleEnumerationValues.
        if (value == null || value.equals("undefined")) {
            mdfSetValue(as.getName(), null);
            return;
        }

        List<?> possibleValues = refGetPossibleEnumerationValues(as.getName());
        // Values not among the possible enumeration values are ignored silently.
        if (possibleValues.contains(value)) {
            Object expectedValue = null;
            // Builds the bean property suffix; "kind" gives getKind and setKind.
            String getterName = (as.getName().substring(0, 1).toUpperCase() + as.getName().substring(1));

            try {
                Method methodToInvoke = mdfGetInterfaceClass().getMethod("get" + getterName);
                Class<?> paramClazz = methodToInvoke.getReturnType();
                String className = paramClazz.getName();
                // The enum class is found by naming convention: the getter's return type name plus
                // "Enum", loaded without initialization.
                Class<?> enumClass = Class.forName(className + "Enum", false, getClass().getClassLoader());
                // Enum constants cannot start with a digit, so a prefix is used
                String valueStr;
                // Enum constant names cannot start with a digit, so such values get a leading
                // underscore; "2D" becomes field "_2D".
                if (value.length() > 0 && Character.isDigit(value.charAt(0))) {
                    valueStr = "_" + value;
                } else {
                    valueStr = value;
                }
                Field f = enumClass.getField(valueStr.toUpperCase());
                expectedValue = f.get(this);
                methodToInvoke = mdfGetInterfaceClass().getMethod("set" + getterName, methodToInvoke.getReturnType());
                methodToInvoke.invoke(this, expectedValue);
            } catch (Exception e) {
                Log.logException("Couldn't set enumeration value " + as.getName(), e);
            }

        }

    }

    @Override
    @Deprecated
    public List<?> refGetPossibleEnumerationValues(String attributeName) {
        return MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this, attributeName, "undefined");
    }

    @Override
    public boolean refIsEnumeratedAttribute(String attributeName) {
        return MDFObjectUtil.isEnumeratedAttribute(this, attributeName);
    }

    @Override
    public List<?> refGetAllAttributesNames() {

        Collection<Attribute> attributes = refGetAllAttributeMetaObjects();
        // A set drops names inherited twice; the result is sorted for stable ordering.
        Collection<String> attributesNames = new HashSet<String>();
        for (Attribute oneAttribute : attributes) {
            attributesNames.add(oneAttribute.getName());
        }
        List<String> returnList = new ArrayList<String>(attributesNames);
        Collections.sort(returnList);

        return returnList;
    }

    @Override
    public Collection<Attribute> refGetAllAttributeMetaObjects() {
        return MDFObjectUtil.getMetaClassInformation(this, Attribute.class, null);
    }

    @Override
    public Collection<RefObject> refGetChildren() {
        return refCreateCollectionOfRefObjects(mdfGetElementContents());
    }

    @Override
    @Deprecated
    public Collection<RefObject> refGetChildren(String roleName) {
        if (!mdfIsRemoved()) {
            Object r = (mdfGetValue(roleName));

            if (r == null) {
                return Collections.emptyList();
            }

            return refCreateCollectionOfRefObjects(r);
        }
        return Collections.emptyList();
    }

    private Collection<RefObject> refCreateCollectionOfRefObjects(Object getValueResult) {
        Collection<RefObject> retCol = new ArrayList<RefObject>();
        // Non-MDFObject entries in a collection throw ClassCastException; scalar values that are
        // not MDFObject give an empty result.
        if (getValueResult instanceof Collection<?>) {
            Collection<?> values = (Collection<?>) getValueResult;
            for (Object value : values) {
                retCol.add((MDFObject) value);
            }
        }

        if (getValueResult instanceof MDFObject) {
            retCol.add((RefObject) getValueResult);
        }
        return retCol;
    }

    @Override
    public RefObject refGetParent() {
        return refImmediateComposite();
    }

    @Override
    public String refGetContainingRolenameFromParent() {
        return mdfGetImmediateCompositeAttribute();
    }

    @Override
    public RefObject refGetReference(String roleName) {
        Object valueOfThisRoleName = mdfGetValue(roleName);
        if (valueOfThisRoleName instanceof MDFObject) {
            return (RefObject) valueOfThisRoleName;
        }
        return null;
    }

    @Override
    public Collection<?> refGetReferences(String roleName) {

        Object result = mdfGetValue(roleName);
        // Null yields an empty list; a single reference yields a one-element list.
        if (result == null) {
            return Collections.EMPTY_LIST;
        }

        return refCreateCollectionOfRefObjects(result);
    }

    @Override
    public Collection<RefObject> refGetReferencesOfType(String roleName, String typename) {
        Collection<RefObject> children = refGetChildren(roleName);

        // Duplicates collapse because a set is used; typename is compared against the short MOF
        // name.
        Collection<RefObject> returnMe = new HashSet<RefObject>();

        for (RefObject child : children) {
            if (child.refGetType().equals(typename))
                returnMe.add(child);
        }

        return returnMe;
    }

    @Override
    public String mdfGetQualifiedType() {
        return mdfGetClass().mdfGetQualifiedMofName();
    }

    @Override
    public String refGetType() {
        return mdfGetClass().mdfGetMofName();
    }

    @Override
    public MofClass refGetTypeClass() {
        return (MofClass) refMetaObject();
    }

    @Override
    public String getObjectClass() {
        return refGetType();
    }

    @Override
    public String refGetFullType() {
        return mdfGetInterfaceClass().getCanonicalName();
    }

    @Override
    public List<?> refGetAllChildrenRoleNames() {
        List<String> roleNames = new LinkedList<String>();

        Collection<MofClass> allTypes = MDFObjectUtil.getAllTypes(this);

        for (MofClass oneType : allTypes) {

            List<?> result = (oneType).getContents();

            for (Object current : result) {
                if (current instanceof Reference) {
                    AssociationEnd referencedEnd = ((Reference) current).getReferencedEnd();
                    AssociationEnd other = MDFObjectUtil.getOppositeAssociationEnd(referencedEnd);
                    // A role counts as a child role when the opposite end is composite, i.e. this
                    // object owns the referenced end.
                    if (other.getAggregation().equals(AggregationKindEnum.COMPOSITE)) {
                        roleNames.add(referencedEnd.getName());
                    }
                }
            }
        }
        Collections.sort(roleNames);
        return roleNames;
    }

    /**
     * Returns the referenced end of the role with the given name.
     *
     * @param roleName
     * @return <code>null</code> when the lookup yields no collection or more
     *         than one reference.
     */
    @Override
    public AssociationEnd refGetAssociationEnd(String roleName) {
        Collection<?> result = MDFObjectUtil.getMetaClassInformation(this, Reference.class, roleName);

        // A size of zero is not caught here, so an unknown role makes iterator().next() throw
        // NoSuchElementException.
        if (result == null) {
            return null;
        }
        if (result.size() > 1) {
            return null;
        }
        return ((Reference) result.iterator().next()).getReferencedEnd();
    }

    @Override
    public boolean refIsSubtypeOf(MDFObject mdfTypeName) {
        return ((MDFObject) mdfTypeName).mdfGetInterfaceClass().isAssignableFrom(mdfGetInterfaceClass());
    }

    @Override
    public boolean refIsSubtypeOf(RefObject mdfTypeName) {
        return refIsSubtypeOf((MDFObject) mdfTypeName);
    }

    @Override
    public boolean refIsSubtypeOf(String typeName) {
        Collection<MofClass> classes = MDFObjectUtil.getAllTypes(this);

        for (MofClass oneClass : classes) {
            if (((MofClass) oneClass).getName().equals(typeName)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean refIsChildRole(String roleName) {
        return refGetAllChildrenRoleNames().contains(roleName);
    }

    @Override
    public String refGetModelPath() {
        // Paths join element names from the root down with '/'; name providers may change each
        // segment.
        String modelPath = refGetElementName();
        RefObject parent = refImmediateComposite();
        if (parent != null) {
            modelPath = parent.refGetModelPath() + '/' + modelPath;
        }
        return modelPath;
    }

    @Override
    public String refGetElementName() {
        MDFOutermostPackage mdfOutermostPackage = mdfGetOutermostPackage();
        if (mdfOutermostPackage instanceof MDFOutermostPackageImpl) {
            Set<IMDFNameProvider> mdfNameProvider = ((MDFOutermostPackageImpl) mdfOutermostPackage).getMDFNameProviders();

            // The first provider giving a non-null name wins; otherwise a name is built from the
            // interface name, namespace URI, UUID and XMI id.
            for (IMDFNameProvider nameProvider : mdfNameProvider) {
                if (nameProvider.canDetermineNameFor(this)) {
                    String name = nameProvider.getName(this);
                    if (name != null) {
                        return name;
                    }
                }
            }
        }

        String nsURI = MDFObjectUtil.getNsURI(this);
        nsURI = (nsURI == null) ? "" : " (" + nsURI + ")";
        return mdfGetInterfaceClass().getSimpleName() + nsURI + " [UUID: " + this.mdfGetUUID() + " XMIID: " + this._xmiId
                + "]";
    }

    @Override
    public String toString() {
        // Removed objects are not asked for a name, since their meta-class and container links may
        // be cleared.
        if (this.refIsRemoved()) {
            return "<Object is removed>";
        }
        return refGetElementName();
    }

    @Override
    public String mdfGetFeatureOfNameAttribute() {
        return null;
    }

    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        return AdapterRegistry.getInstance().getAdapter(this, adapter);
    }

    /**
     * Determines whether the mdf element is tagged as already initialized by
     * the rights management.
     * @return <code>True</code> if the mdf element is tagged as already initialized
     * by the rights management, otherwise <code>false</code>.
     */
    public boolean isRightsManagementInitialized() {
        return repository.isRightsManagementInitialized(this);
    }

    protected void setRightsManagementInitialized(boolean initialized) {
        repository.setRightsManagementInitialized(this, initialized);
    }

    @Override
    public boolean hasReadAccess() {
        // With rights management off every object is readable and no refusal event is fired.
        if (!repository.isRightsManagementActive()) {
            return true;
        }
        
        boolean result;
	    // The meta-class refusal fires a different event than the object refusal below, so
	    // listeners can tell them apart.
	    if (!refGetClass().hasReadAccess()) {
	        ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionMetaClassAccess(this);
	        return false;
	    } 
	    // The cache is filled lazily on first access; the cached checks below rely on it.
	    if (!isRightsManagementInitialized()) {
    		initCache();
    	}
	    
        result = (hasReadAccessCached());
        if (!result) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionObjectAccess(this);
        }
        
        return result;
    }

    @Override
    public boolean hasReadAccess(String featureName) {
        if (!repository.isRightsManagementActive()) {
            return true;
        }
                
        // The meta-class check comes first, so a refusal there never touches or initializes the
        // per-object cache.
        if (!refGetClass().hasReadAccess(featureName)) {
            ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, featureName);
            return false;
        }
    	    if (!isRightsManagementInitialized()) {
    		initCache();
    	    }
      	
    	    if (!hasReadAccessCached(featureName)) {
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeAccess(this, featureName);
    	        return false;
    	    }
    	    
            // Feature access also needs object-level read access, which may fire its own refusal
            // event.
            if (!hasReadAccess()) {
                return false;
            } 
            
        return true;
    }

    @Override
    public boolean hasWriteAccess(String featureName) {
        // With rights management off every feature is writable.
        if (repository.isRightsManagementActive()) {
        	// Check the class constraints at MetaClass level
    		boolean writable = true;
    		boolean writableOnlyWithLockPerm = false;
    		boolean checkWriteWithLockPermission = false;

    		writable = refGetClass().hasWriteAccess(featureName);
    		writableOnlyWithLockPerm = refGetClass().hasWriteAccessIfNothingLocked(featureName);
            
    		// Write-if-nothing-locked combined with read access marks the feature as writable
    		// without the object-level write check further down.
    		if (writableOnlyWithLockPerm && refGetClass().hasReadAccess(featureName)) {
                checkWriteWithLockPermission = true;
    		}
    		
            if (writable || writableOnlyWithLockPerm) {
                
                // Opposite role relation names are granted write whenever they are readable,
                // skipping the object-level write cache.
                if (mdfGetOppositeTypeOfAndRoleRelationNames().contains(featureName)) {
                    return hasReadAccess(featureName);
                }
    			if (!isRightsManagementInitialized()) {
    				initCache();
    			}
                
    			// Writable in the cache but without explicit write access falls through to the
    			// composite and lock checks below; not writable is refused with
    			// NOT_WRITABLE_WITHOUTLOCK.
    			if (hasWriteAccessCached(featureName)) {
    				if (hasExplicitWriteAccessCached(featureName)) {
    				    return true;
    				}
    			} else {
			    ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, featureName,
				    RefuseReason.NOT_WRITABLE_WITHOUTLOCK);
    				return false;
    			}
    
				MDFFeatureInfo mdfFeatureInfo = mdfGetClass().mdfGetFeatureInfo(featureName);
				// A feature that is not an attribute is cast to MDFRelationInfo, so every
				// non-attribute feature info must be a relation info. Plain references and
				// checkWriteWithLockPermission grant write here; only composite targets fall
				// through to the object-level check.
				if ((!(mdfFeatureInfo instanceof MDFAttributeInfo) && !((MDFRelationInfo) mdfFeatureInfo).isToTargetIsComposite()) 
				    || checkWriteWithLockPermission) {
					return true;
				}                
                
                return hasWriteAccess(true);
                
            } else {
                ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionAttributeChange(this, featureName,
                    RefuseReason.NOT_WRITABLE);
                return false;
            }
                
        }
    
        return true;
    }

}
