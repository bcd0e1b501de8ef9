package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmi.model.Classifier;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Namespace;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Root of the repository-backed MOF model elements. Besides the ModelElement features it holds
 * the feature plumbing the subclasses share: every feature listed in MOFFeature whose owner
 * interface the object implements is stored here, read and written by name, by id and through
 * the typed accessors of the subclasses. Both ends of an association are kept in step: a change
 * on one object updates the opposite feature of the other through internalRef/internalUnref, then
 * undo is logged under needUndo() and the event fired under needEvent(). A value put into
 * Namespace.contents gets the namespace as its composite.
 */
public abstract class MOFModelElementImpl extends MDFObjectImpl implements ModelElement
{
	/** relation info of the containment, read by the runtime as role "contents" of the owner */
	static final MDFRelationInfo CONTENTS_RELATION = new MDFRelationInfo((short) MOFFeature.CONTENTS.id, "contents");

	/**
	 * Filled lazily by features(); two threads may compute the same map, and whichever put wins
	 * holds equal content.
	 */
	private static final Map<Class<?>, Map<String, MOFFeature>> featuresByClass = new ConcurrentHashMap<Class<?>, Map<String, MOFFeature>>();
	/**
	 * Keyed by implementation class name plus feature name, since each subclass has its own setter
	 * methods.
	 */
	private static final Map<String, Method> setters = new ConcurrentHashMap<String, Method>();

	/** values by MOFFeature.index; created on the first write */
	private Object[] _values;

	public MOFModelElementImpl(MDFOutermostPackageImpl outermostPackage)
	{
		super(outermostPackage);
	}

	// ==========================================================================
	// feature plumbing
	// ==========================================================================

	/**
	 * The features of this object by name, worked out once per implementation class.
	 */
	final Map<String, MOFFeature> features()
	{
		Map<String, MOFFeature> result = featuresByClass.get(getClass());
		if (result == null) {
			result = new HashMap<String, MOFFeature>();
			for (MOFFeature f : MOFFeature.all()) {
				if (f.appliesTo(getClass())) {
					result.put(f.name, f);
				}
			}
			featuresByClass.put(getClass(), result);
		}
		return result;
	}

	final MOFFeature feature(String name)
	{
		return features().get(name);
	}

	private MOFFeature featureById(int id)
	{
		MOFFeature f = MOFFeature.byId(id);
		// An id of a feature this class lacks gives null, so callers hand it to the superclass.
		if (f != null && f.appliesTo(getClass())) {
			return f;
		}
		return null;
	}

	private Object value(MOFFeature f)
	{
		return _values == null ? null : _values[f.index];
	}

	private void store(MOFFeature f, Object value)
	{
		if (_values == null) {
			// Sized for all features, not just those of this class, so f.index needs no mapping.
			_values = new Object[MOFFeature.count()];
		}
		_values[f.index] = value;
	}

	/**
	 * Value of a single-valued feature; unset primitives read as false and 0.
	 */
	final Object get(MOFFeature f)
	{
		checkExists();
		Object v = value(f);
		return v == null ? f.defaultValue() : v;
	}

	final boolean getBoolean(MOFFeature f)
	{
		// Only for Boolean features; an unset one reads as false through its default.
		return ((Boolean) get(f)).booleanValue();
	}

	/**
	 * The live list of a multi-valued feature. While nothing was added, a detached wrapper is
	 * returned that attaches itself through mdfSetValueByID on its first add.
	 */
	final List getList(MOFFeature f)
	{
		checkExists();
		Object v = value(f);
		if (v == null) {
			// A fresh wrapper on each call until the first add stores the real list.
			return new MDFFeatureListWrapper(this, f.id, true);
		}
		return (List) v;
	}

	/**
	 * Sets a single-valued feature: the opposite ends of the old and the new value are updated,
	 * the change is logged for undo and the event fired. Setting the current value does nothing.
	 */
	final void set(MOFFeature f, Object v)
	{
		operationStarted();
		try {
			Object old = value(f);
			// Compared by identity: an equal but distinct value, such as another String with the
			// same text, counts as a change and is logged.
			if (old != v) {
				if (f.opposite != null) {
					if (old != null)
						internalUnref(old, f.opposite, this);
					if (v != null)
						internalRef(v, f.opposite, this);
				}
				store(f, v);
				// A feature pointing to the owner moves this element's composite along with the
				// value.
				if (f.toComposite)
					changeComposite(old, v);
				if (needUndo()) {
					// An unset old value is logged as the default, so replaying a primitive setter
					// such as setClustered(boolean) gets a Boolean, not a null that reflection
					// cannot unbox.
					logPropertySet(setter(f), old == null ? f.defaultValue() : old, v);
				}
				if (needEvent()) {
					firePropertySet(f.name, old, v);
				}
			}
		} finally {
			// In finally so every operationStarted is paired, even when an opposite update throws.
			operationFinished();
		}
	}

	/**
	 * The public one-argument setter of the feature, which the undo log replays.
	 */
	private Method setter(MOFFeature f)
	{
		String key = getClass().getName() + "." + f.name;
		Method m = setters.get(key);
		if (m == null) {
			String base = f.name;
			// isClustered gives setClustered and isReadOnly gives setReadOnly; island keeps its
			// prefix, its third letter being lower case, and gives setIsland.
			if (base.startsWith("is") && base.length() > 2 && Character.isUpperCase(base.charAt(2)))
				base = base.substring(2);
			String name = "set" + Character.toUpperCase(base.charAt(0)) + base.substring(1);
			for (Method candidate : getClass().getMethods()) {
				if (candidate.getName().equals(name) && candidate.getParameterTypes().length == 1) {
					m = candidate;
					break;
				}
			}
			if (m == null)
				throw new IllegalStateException("no setter for " + f.qualifiedName());
			setters.put(key, m);
		}
		return m;
	}

	private void changeComposite(Object oldOwner, Object newOwner)
	{
		// The old composite is released only if one is still set, before the element is attached
		// to the new owner.
		if (oldOwner != null && refImmediateComposite() != null)
			mdfSetElementOwner(null, CONTENTS_RELATION);
		if (newOwner != null)
			mdfSetElementOwner(newOwner, CONTENTS_RELATION);
	}

	/**
	 * Tells target that value was linked to it through the feature g of target, without going
	 * back to value. TypedElement.type goes through MOFTypedElementImplHelper, which every typed
	 * element implements.
	 */
	static void internalRef(Object target, MOFFeature g, Object value)
	{
		if (g == MOFFeature.TYPE)
			((MOFTypedElementImplHelper) target).internalRefByType107((Classifier) value);
		else
			((MOFModelElementImpl) target).internalRef(g, value);
	}

	static void internalUnref(Object target, MOFFeature g, Object value)
	{
		if (g == MOFFeature.TYPE)
			((MOFTypedElementImplHelper) target).internalUnrefByType107((Classifier) value);
		else
			((MOFModelElementImpl) target).internalUnref(g, value);
	}

	/**
	 * Links value through the feature g of this object, as the opposite end asks. A single value
	 * still linked elsewhere is first unlinked through the public path, so its other end lets go
	 * of this object too.
	 */
	final void internalRef(MOFFeature g, Object v)
	{
		// internalAdd is the path of a list changed from the opposite end; its hook only fires the
		// event, so the link does not bounce back to the asking object.
		if (g.many) {
			((MDFListImpl) getList(g)).internalAdd(v);
			return;
		}
		Object old = value(g);
		if (old != v) {
			if (old != null && g.opposite != null) {
				// The old value's opposite is cleared through the public path, with undo and
				// events, so it stops pointing at this object.
				if (g.opposite.many)
					((MOFModelElementImpl) old).getList(g.opposite).remove(this);
				else
					((MOFModelElementImpl) old).set(g.opposite, null);
			}
			// Read again: the unlink above comes back here through internalUnref and may already
			// have cleared the feature.
			Object oldValue = value(g);
			store(g, v);
			if (g.toComposite)
				changeComposite(oldValue, v);
			// No undo entry here: the set on the initiating object is logged, and replaying it
			// runs internalRef again.
			firePropertySet(g.name, oldValue, v);
		}
	}

	final void internalUnref(MOFFeature g, Object v)
	{
		if (g.many) {
			((MDFListImpl) getList(g)).internalRemove(v);
			return;
		}
		Object oldValue = value(g);
		store(g, null);
		if (g.toComposite && oldValue != null)
			changeComposite(oldValue, null);
		firePropertySet(g.name, oldValue, null);
	}

	/**
	 * Replaces the content of a multi-valued feature by the given values, keeping the elements
	 * that stay.
	 */
	private void setAll(MOFFeature f, Collection values)
	{
		List list = getList(f);
		// Iterates a copy, since removing from the list being walked would throw
		// ConcurrentModificationException.
		for (Object o : new ArrayList(list)) {
			if (!values.contains(o))
				list.remove(o);
		}
		// Kept elements keep their positions and new ones are appended: [a, b, c] with values [c,
		// d, a] becomes [a, c, d].
		for (Object o : values) {
			if (!list.contains(o))
				list.add(o);
		}
	}

	public void elementAdded(MDFListImpl source, int featureId, int index, Object element)
	{
		MOFFeature f = featureById(featureId);
		if (f == null) {
			super.elementAdded(source, featureId, index, element);
			return;
		}
		if (f.opposite != null)
			internalRef(element, f.opposite, this);
		if (needUndo()) {
			logItemAddAt((MDFListImpl) getList(f), _addAtMethod, _removeAtMethod, element, index);
		}
		if (needEvent()) {
			fireItemAddAt(f.name, element, index);
		}
	}

	public void elementRemoved(MDFListImpl source, int featureId, int index, Object element)
	{
		MOFFeature f = featureById(featureId);
		if (f == null) {
			super.elementRemoved(source, featureId, index, element);
			return;
		}
		if (f.opposite != null)
			internalUnref(element, f.opposite, this);
		if (needUndo()) {
			logItemRemoveAt((MDFListImpl) getList(f), _removeAtMethod, _addAtMethod, element, index);
		}
		if (needEvent()) {
			fireItemRemoveAt(f.name, element, index);
		}
	}

	public void elementSetAt(MDFListImpl source, int featureId, int index, Object old, Object element)
	{
		MOFFeature f = featureById(featureId);
		if (f == null) {
			super.elementSetAt(source, featureId, index, old, element);
			return;
		}
		if (f.opposite != null) {
			internalRef(element, f.opposite, this);
			internalUnref(old, f.opposite, this);
		}
		if (needUndo()) {
			logItemSetAt((MDFListImpl) getList(f), _setAtMethod, old, element, index);
		}
		if (needEvent()) {
			fireItemSetAt(f.name, old, element, index);
		}
	}

	/**
	 * A list changed from the opposite end only sends the event. Ids that no feature here knows
	 * are lists kept by a subclass, which sends its own events.
	 */
	public void internalElementAdded(MDFListImpl source, int featureId, Object element)
	{
		MOFFeature f = featureById(featureId);
		if (f != null && needEvent()) {
			fireItemAdd(f.name, element);
		}
	}

	public void internalElementRemoved(MDFListImpl source, int featureId, Object element)
	{
		MOFFeature f = featureById(featureId);
		if (f != null && needEvent()) {
			fireItemRemove(f.name, element);
		}
	}

	public List internalGetOppositeCollection(int featureId, Object element)
	{
		MOFFeature f = featureById(featureId);
		// Only a many-valued opposite is a list here; single-valued opposites and foreign ids go
		// to the superclass.
		if (f != null && f.opposite != null && f.opposite.many && element instanceof MOFModelElementImpl) {
			return ((MOFModelElementImpl) element).getList(f.opposite);
		}
		return super.internalGetOppositeCollection(featureId, element);
	}

	public void mdfSetValueByID(int featureId, Object value)
	{
		MOFFeature f = featureById(featureId);
		if (f != null) {
			// Stored raw, with no undo or event: the detached list wrapper calls this to attach
			// itself on its first add.
			store(f, value);
		} else {
			super.mdfSetValueByID(featureId, value);
		}
	}

	public Object mdfGetValue(String featureName)
	{
		MOFFeature f = feature(featureName);
		if (f == null)
			return super.mdfGetValue(featureName);
		return f.many ? getList(f) : get(f);
	}

	public Object mdfGetValueAt(String featureName, int i)
	{
		MOFFeature f = feature(featureName);
		if (f == null || !f.many)
			return super.mdfGetValueAt(featureName, i);
		return getList(f).get(i);
	}

	/**
	 * A multi-valued feature takes a collection, which replaces its content.
	 */
	public void mdfSetValue(String featureName, Object value)
	{
		MOFFeature f = feature(featureName);
		if (f == null) {
			super.mdfSetValue(featureName, value);
		} else if (f.many) {
			// Null clears the list; any other value must be a Collection.
			setAll(f, value == null ? Collections.emptyList() : (Collection) value);
		} else {
			set(f, value);
		}
	}

	public void mdfRemoveValue(String featureName, Object value)
	{
		MOFFeature f = feature(featureName);
		if (f == null) {
			super.mdfRemoveValue(featureName, value);
		} else if (f.many) {
			getList(f).remove(value);
		} else if (get(f) == value) {
			set(f, null);
		}
	}

	public Class mdfGetFeatureType(String featureName)
	{
		MOFFeature f = feature(featureName);
		if (f == null)
			return super.mdfGetFeatureType(featureName);
		return f.many ? List.class : f.type;
	}

	public Class mdfGetFeatureElementType(String featureName)
	{
		MOFFeature f = feature(featureName);
		if (f == null)
			return super.mdfGetFeatureElementType(featureName);
		return f.type;
	}

	/**
	 * Puts every reference of this object under "Model.<Type>.<feature>"; a removed element
	 * reports none.
	 */
	public void mdfGetReferences(Map references)
	{
		if (mdfIsRemoved())
			return;
		for (MOFFeature f : features().values()) {
			if (f.kind == MOFFeature.REFERENCE)
				references.put(f.qualifiedName(), f.many ? getList(f) : get(f));
		}
		super.mdfGetReferences(references);
	}

	/**
	 * Like mdfGetReferences, but with the raw backing lists, so changes to them skip the hooks.
	 */
	public void mdfGetReferencesInternal(Map<String, Object> references)
	{
		for (MOFFeature f : features().values()) {
			if (f.kind == MOFFeature.REFERENCE)
				references.put(f.qualifiedName(), f.many ? ((MDFListImpl) getList(f)).internalGetList() : value(f));
		}
		super.mdfGetReferencesInternal(references);
	}

	/**
	 * The elements of Namespace.contents, the only composition of the MOF model.
	 */
	public Set mdfGetElementContents()
	{
		Set set = super.mdfGetElementContents();
		// Only for objects whose feature named contents is Namespace.contents itself.
		if (feature(MOFFeature.CONTENTS.name) == MOFFeature.CONTENTS)
			set.addAll(getList(MOFFeature.CONTENTS));
		set.remove(null);
		return set;
	}

	/**
	 * Unlinks every reference, so the other ends let go of this element, before the inherited
	 * cleanup runs.
	 */
	public void cleanup()
	{
		for (MOFFeature f : features().values()) {
			if (f.kind != MOFFeature.REFERENCE || value(f) == null)
				continue;
			// Cleared through the public list and set, so the hooks release the opposite ends.
			if (f.many)
				getList(f).clear();
			else
				set(f, null);
		}
		super.cleanup();
	}

	private MOFFeature feature(RefObject attr)
	{
		for (MOFFeature f : features().values()) {
			// The first feature whose owner and name match the qualified name of attr under Model.
			if (MDFBaseObjectImpl.checkQualifiedName(attr, "Model", f.owner, f.name))
				return f;
		}
		return null;
	}

	public Object refGetValue(RefObject attr)
	{
		MOFFeature f = feature(attr);
		if (f == null)
			return super.refGetValue(attr);
		return f.many ? getList(f) : get(f);
	}

	public Object refGetValue(String name)
	{
		return mdfGetValue(name);
	}

	public void refSetValue(RefObject attr, Object value)
	{
		MOFFeature f = feature(attr);
		if (f == null)
			super.refSetValue(attr, value);
		else
			mdfSetValue(f.name, value);
	}

	public void refSetValue(String name, Object value)
	{
		mdfSetValue(name, value);
	}

	public Object refInvokeOperation(RefObject operation, List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Object refInvokeOperation(String operation, List args)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public RefObject refMetaObject()
	{
		return refGetClass().refMetaObject();
	}

	public RefPackage refImmediatePackage()
	{
		return refGetClass().refImmediatePackage();
	}

	public RefPackage refOutermostPackage()
	{
		return refGetClass().refOutermostPackage();
	}

	public String refMofId()
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	public Collection refVerify(boolean deep)
	{
		throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
	}

	// ==========================================================================
	// ModelElement
	// ==========================================================================

	public String getName()
	{
		return (String) get(MOFFeature.NAME);
	}

	/**
	 * The name attribute of a MOF element is its name, as for generated classes with a name
	 * attribute.
	 */
	@Override
	public String refGetElementName()
	{
		return getName();
	}

	public void setName(String name)
	{
		set(MOFFeature.NAME, name);
	}

	public String getAnnotation()
	{
		return (String) get(MOFFeature.ANNOTATION);
	}

	public void setAnnotation(String annotation)
	{
		set(MOFFeature.ANNOTATION, annotation);
	}

	public Namespace getContainer()
	{
		return (Namespace) get(MOFFeature.CONTAINER);
	}

	public void setContainer(Namespace container)
	{
		set(MOFFeature.CONTAINER, container);
	}

	public Collection getConstraints()
	{
		return getList(MOFFeature.CONSTRAINTS);
	}

	public List<Tag> getTag()
	{
		return getList(MOFFeature.TAG);
	}

	public boolean isReadOnly()
	{
		return getBoolean(MOFFeature.IS_READ_ONLY);
	}

	public void setReadOnly(boolean readOnly)
	{
		set(MOFFeature.IS_READ_ONLY, Boolean.valueOf(readOnly));
	}

	public String getTimeStamp()
	{
		return (String) get(MOFFeature.TIME_STAMP);
	}

	public void setTimeStamp(String timeStamp)
	{
		set(MOFFeature.TIME_STAMP, timeStamp);
	}

	/**
	 * The names of the enclosing namespaces from the outermost one down, then this name.
	 */
	public List getQualifiedName()
	{
		List result = new ArrayList();
		Namespace container = getContainer();
		if (container != null)
			result.addAll(container.getQualifiedName());
		// Element B in namespace A inside outermost P gives [P, A, B]; without a container the
		// list holds only the name, which may be null.
		result.add(getName());
		return result;
	}

	/**
	 * No element of this repository is frozen.
	 */
	public boolean isFrozen()
	{
		return false;
	}

	/**
	 * MOF 1.4 reserves this for future use and answers true.
	 */
	public boolean isVisible(ModelElement otherElement)
	{
		return true;
	}

	public Collection getRequiredElements()
	{
		return findRequiredElements(Collections.singletonList(ALLDEP), false);
	}

	/**
	 * The elements this one depends on for the given kinds (ModelElement.CONTAINERDEP etc.);
	 * recursive adds the dependencies of the found elements as well.
	 */
	public Collection findRequiredElements(Collection kinds, boolean recursive)
	{
		Set result = new LinkedHashSet();
		collectRequired(kinds, recursive, result);
		// Removed because a cycle of dependencies can lead back to this element.
		result.remove(this);
		return result;
	}

	private void collectRequired(Collection kinds, boolean recursive, Set result)
	{
		// DEPENDENCY_FEATURES is a HashMap, so kinds come in no set order; the LinkedHashSet keeps
		// the order elements are found in.
		for (String kind : DEPENDENCY_FEATURES.keySet()) {
			if (!kinds.contains(kind) && !kinds.contains(ALLDEP))
				continue;
			for (Object o : dependencies(kind)) {
				// An element already found is not followed again, which ends the recursion on
				// cycles.
				if (result.add(o) && recursive && o instanceof MOFModelElementImpl)
					((MOFModelElementImpl) o).collectRequired(kinds, true, result);
			}
		}
	}

	private static final Map<String, String[]> DEPENDENCY_FEATURES = new HashMap<String, String[]>();
	static {
		DEPENDENCY_FEATURES.put(CONTAINERDEP, new String[] {"container"});
		DEPENDENCY_FEATURES.put(CONTENTSDEP, new String[] {"contents"});
		DEPENDENCY_FEATURES.put(SIGNATUREDEP, new String[] {"exceptions"});
		DEPENDENCY_FEATURES.put(CONSTRAINTDEP, new String[] {"constraints"});
		DEPENDENCY_FEATURES.put(CONSTRAINEDELEMENTSDEP, new String[] {"constrainedElements"});
		DEPENDENCY_FEATURES.put(SPECIALIZATIONDEP, new String[] {"supertypes"});
		DEPENDENCY_FEATURES.put(IMPORTDEP, new String[] {"importedNamespace"});
		DEPENDENCY_FEATURES.put(TYPEDEFINITIONDEP, new String[] {"type"});
		DEPENDENCY_FEATURES.put(REFERENCEDENDSDEP, new String[] {"referencedEnd", "exposedEnd"});
		DEPENDENCY_FEATURES.put(TAGGEDELEMENTSDEP, new String[] {"elements"});
	}

	private Collection dependencies(String kind)
	{
		List result = new ArrayList();
		for (String name : DEPENDENCY_FEATURES.get(kind)) {
			// Features this object lacks are skipped, except type on a typed element, which
			// mdfGetValue then asks the superclass for.
			if (feature(name) == null && !("type".equals(name) && this instanceof MOFTypedElementImpl))
				continue;
			Object v = mdfGetValue(name);
			if (v instanceof Collection)
				result.addAll((Collection) v);
			else if (v != null)
				result.add(v);
		}
		return result;
	}

	public boolean isRequiredBecause(ModelElement otherElement, String[] reason)
	{
		for (String kind : DEPENDENCY_FEATURES.keySet()) {
			if (dependencies(kind).contains(otherElement)) {
				// The kind goes to reason[0] only if the array has room; a null array is allowed.
				if (reason != null && reason.length > 0)
					reason[0] = kind;
				return true;
			}
		}
		// Direct dependencies are checked first; only then the full recursive search, reported as
		// INDIRECTDEP.
		if (findRequiredElements(Arrays.asList(ALLDEP), true).contains(otherElement)) {
			if (reason != null && reason.length > 0)
				reason[0] = INDIRECTDEP;
			return true;
		}
		return false;
	}
}
