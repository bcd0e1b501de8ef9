package vellavex.mdf.modification;

import vellavex.mdf.util.MDFContextUtil;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

public class ModifiableStateUtil {

	
	public static void addRequiredModifiableState(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final RefObject modifiedObject, Collection<ModifiableState> states){
		// A null object is ignored. Otherwise the context is looked up from the object itself.
		if(modifiedObject == null)
			return;
		
		ModifiableObjectWrapper wrapper = new ModifiableObjectWrapper((MDFObject)modifiedObject);
		ModifiableStateUtil.addRequiredModifiableStateForWrapper(changes, wrapper, states);
	}
	
	public static void addRequiredModifiableStateForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final ModifiableObjectWrapper wrapper, Collection<ModifiableState> states){
		// The states go under the context reported by the wrapped object. If that context is null,
		// they are stored under a null key.
		ModifiableStateUtil.mergeRequiredStatesForWrapper(changes,Collections.singletonList(wrapper),states, MDFContextUtil.getContextID(wrapper.getMdfFeatured()));
	}
	
	/**
	 * Adds all the states to all given objects
	 * @param changes
	 * @param modifiedObjects
	 * @param states
	 */
	public static void mergeRequiredStates(final Map<ModifiableObjectWrapper, Set<ModifiableState>> changes, final Collection<? extends RefObject> modifiedObjects, Collection<ModifiableState> states){
		// A null collection leaves changes untouched. Null elements inside it are wrapped rather
		// than skipped.
		if(modifiedObjects == null){
			return;
		}
		List<ModifiableObjectWrapper> wrappers = new ArrayList<ModifiableObjectWrapper>();
		// Each element is cast to MDFObject, so any other RefObject fails here with a
		// ClassCastException.
		for(RefObject o : modifiedObjects) wrappers.add(new ModifiableObjectWrapper((MDFObject)o));
		
		ModifiableStateUtil.mergeRequiredStatesForWrapper(changes, wrappers,states);
	}
	
	/**
	 * Adds all the states to all given objects
	 * @param changes
	 * @param modifiedObjects
	 * @param states
	 */
	public static void mergeRequiredStatesForWrapper(final Map<ModifiableObjectWrapper, Set<ModifiableState>> changes, final Collection<ModifiableObjectWrapper> modifiedObjects, Collection<ModifiableState> states){
		for(ModifiableObjectWrapper w : modifiedObjects){
			ModifiableStateUtil.mergeRequiredStatesForWrapper(changes, w, states);
		}
	}
	
	/**
	 * Adds all the states to the given object
	 * @param changes
	 * @param modifiedObject
	 * @param states
	 */
	public static void mergeRequiredStates(final Map<ModifiableObjectWrapper, Set<ModifiableState>> changes, final RefObject modifiedObject, Collection<ModifiableState> states){
		if(modifiedObject == null)
			return;
		ModifiableStateUtil.mergeRequiredStatesForWrapper(changes, new ModifiableObjectWrapper((MDFObject)modifiedObject), states);
	}
	
	/**
	 * Adds the states of each object in the given map to the changes
	 * @param changes
	 * @param newState
	 */
	public static void mergeRequiredStatesForWrapper(final Map<ModifiableObjectWrapper, Set<ModifiableState>> changes, final Map<ModifiableObjectWrapper, Set<ModifiableState>> newState){
		for(Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : newState.entrySet()){
			mergeRequiredStatesForWrapper(changes, entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Adds all the states to the given object
	 * @param changes
	 * @param modifiedObject
	 * @param states
	 */
	public static void mergeRequiredStatesForWrapper(final Map<ModifiableObjectWrapper, Set<ModifiableState>> changes, final ModifiableObjectWrapper modifiedObject, Collection<ModifiableState> states){
		if(modifiedObject == null)
			return;
		// A missing key and a key mapped to null are treated the same: the object starts from an
		// empty set.
		Set<ModifiableState> existingStates = changes.get(modifiedObject);
		
		Set<ModifiableState> newSet = new HashSet<ModifiableState>();
		
		if(existingStates != null){
			newSet.addAll(existingStates);
		}
		// The merged set is a fresh HashSet put under the key, so the caller's states collection
		// and the old set are never changed; the reductions below act only on the stored copy.
		changes.put(modifiedObject, newSet);
		newSet.addAll(states);
		
		// A set can hold a lock and its weaker form at once only before this point. Each rule
		// drops the weaker state when a stronger one is present, so {LOCKED, SHARED_LOCKED}
		// becomes {LOCKED}.
		if(newSet.contains(ModifiableState.LOCKED) && newSet.contains(ModifiableState.SHARED_LOCKED)){
			newSet.remove(ModifiableState.SHARED_LOCKED);
		}
		if(newSet.contains(ModifiableState.TREE_LOCKED) && newSet.contains(ModifiableState.SHARED_LOCKED)){
			newSet.remove(ModifiableState.SHARED_LOCKED);
		}
		// This check comes after the two SHARED_LOCKED checks, so {TREE_LOCKED, LOCKED,
		// SHARED_LOCKED} ends as {TREE_LOCKED} whatever order the states arrive in.
		if(newSet.contains(ModifiableState.TREE_LOCKED) && newSet.contains(ModifiableState.LOCKED)){
			newSet.remove(ModifiableState.LOCKED);
		}
		if(newSet.contains(ModifiableState.TREE_LOCKED) && newSet.contains(ModifiableState.SHARED_TREE_LOCKED)){
			newSet.remove(ModifiableState.SHARED_TREE_LOCKED);
		}
	}
	
	/**
	 * Adds all the states to the given object
	 * @param changes
	 * @param modifiedObject
	 * @param states
	 */
	public static void mergeRequiredStates(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final RefObject modifiedObject, Collection<ModifiableState> states, String context){
		if(modifiedObject == null)
			return;
		mergeRequiredStatesForWrapper(changes,new ModifiableObjectWrapper((MDFObject) modifiedObject), states, context);
	}
	
	/**
	 * Adds all the states to the given object
	 * @param changes
	 * @param modifiedObject
	 * @param states
	 */
	public static void mergeRequiredStatesForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final ModifiableObjectWrapper modifiedObject, Collection<ModifiableState> states, String context){
		mergeRequiredStatesForWrapper(changes, Collections.singletonList(modifiedObject), states, context);
	}
	
	/**
	 * Adds the given state to the given object
	 * @param changes
	 * @param modifiedObject
	 * @param states
	 */
	public static void mergeRequiredStates(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final RefObject modifiedObject, ModifiableState states, String context){
		if(modifiedObject == null)
			return;
		mergeRequiredStatesForWrapper(changes,new ModifiableObjectWrapper((MDFObject) modifiedObject), states, context);
	}

	/**
	 * Adds the given state to the given object
	 * @param changes
	 * @param modifiedObject
	 * @param states
	 */
	public static void mergeRequiredStatesForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final ModifiableObjectWrapper modifiedObject, ModifiableState states, String context){
		mergeRequiredStatesForWrapper(changes, Collections.singletonList(modifiedObject),states, context);
	}
	
	/**
	 * Adds all the states to all given objects
	 * @param changes
	 * @param modifiedObjects
	 * @param states
	 */
	public static void mergeRequiredStates(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final Collection<? extends RefObject> modifiedObjects, Collection<ModifiableState> states, String context){
		// A null collection gives an empty list, so the context entry is still created below.
		List<ModifiableObjectWrapper> wrappers = new ArrayList<ModifiableObjectWrapper>();
		if(modifiedObjects != null){
			for(RefObject o : modifiedObjects) 
				wrappers.add(new ModifiableObjectWrapper((MDFObject)o));
		}
		mergeRequiredStatesForWrapper(changes,wrappers,states, context);
	}

	/**
	 * Adds all the states to all given objects
	 * @param changes
	 * @param modifiedObjects
	 * @param states
	 */
	public static void mergeRequiredStatesForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final Collection<ModifiableObjectWrapper> modifiedObjects, Collection<ModifiableState> states, String context){
		// An empty entry for the context is created even when modifiedObjects is empty.
		Map<ModifiableObjectWrapper, Set<ModifiableState>> contextMap = changes.get(context);
		if(contextMap == null){
			contextMap = new HashMap<ModifiableObjectWrapper, Set<ModifiableState>>();
			changes.put(context, contextMap);
		}
		for(ModifiableObjectWrapper w : modifiedObjects){
			ModifiableStateUtil.mergeRequiredStatesForWrapper(contextMap, w, states);
		}
	}
	
	/**
	 * Adds all the states to all given objects
	 * @param changes
	 * @param modifiedObjects
	 * @param states
	 */
	public static void mergeRequiredStates(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final Collection<? extends RefObject> modifiedObjects, ModifiableState states, String context){
		// A null collection gives an empty list, so the context entry is still created below.
		List<ModifiableObjectWrapper> wrappers = new ArrayList<ModifiableObjectWrapper>();
		if(modifiedObjects != null){
			for(RefObject o : modifiedObjects) 
				wrappers.add(new ModifiableObjectWrapper((MDFObject)o));
		}
		mergeRequiredStatesForWrapper(changes, wrappers,states, context);
	}
	
	/**
	 * Adds all the states to all given objects
	 * @param changes
	 * @param modifiedObjects
	 * @param states
	 */
	public static void mergeRequiredStatesForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes, final Collection<ModifiableObjectWrapper> modifiedObjects, ModifiableState states, String context){
		// A single state is wrapped in a one-element set so the same reduction rules apply.
		mergeRequiredStatesForWrapper(changes, modifiedObjects, Collections.singleton(states),context);
	}
	
	/**
	 * Removes the given state from all objects
	 * @param states
	 * @param state
	 */
	public static void removeModifiableState(Map<ModifiableObjectWrapper, Set<ModifiableState>> states, ModifiableState state){
		// Only state sets are changed. Entries remain even when their set becomes empty.
		for(Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry : states.entrySet()){
			Set<ModifiableState> value = entry.getValue();
			if(value != null){
				value.remove(state);
			}
		}
	}
	
	/**
	 * Removes the given states from the given objects for the given context
	 * @param dictionary
	 * @param modifiedObjects
	 * @param states
	 * @param context
	 */
	public static void removeUnnecessaryState(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> dictionary, final Collection<RefObject> modifiedObjects, Set<ModifiableState> states, String context){
		List<ModifiableObjectWrapper> wrappers = new ArrayList<ModifiableObjectWrapper>();
		if(modifiedObjects != null){
			for(RefObject o : modifiedObjects) 
				wrappers.add(new ModifiableObjectWrapper((MDFObject)o));
		}
		removeUnnecessaryStateForWrapper(dictionary,wrappers,states, context);
	}
	
	/**
	 * Removes the given states from the given objects for the given context
	 * @param dictionary
	 * @param modifiedObjects
	 * @param states
	 * @param context
	 */
	public static void removeUnnecessaryStateForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> dictionary, final Collection<ModifiableObjectWrapper> modifiedObjects, Set<ModifiableState> states, String context){
		// An unknown context means there is nothing to remove.
		Map<ModifiableObjectWrapper, Set<ModifiableState>> existingInfo = dictionary.get(context);
		if(existingInfo == null)
			return;
		for(ModifiableObjectWrapper w : modifiedObjects){
			// Objects absent from the context are skipped, and no entries are removed, even when a
			// set becomes empty.
			if(existingInfo.containsKey(w)){
				Set<ModifiableState> set = existingInfo.get(w);
				if(set != null)
					set.removeAll(states);
			}
		}
	}
	
	public static void mergeLockEnumSet(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifyState, EnumSet<MDFAccessUtility.Lock> lockEnumSet, RefObject target){
		ModifiableStateUtil.mergeLockEnumSetForWrapper(modifyState, lockEnumSet, target);
	}
	
	public static void mergeLockEnumSetForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifyState, EnumSet<MDFAccessUtility.Lock> lockEnumSet, RefObject target){
		mergeLockEnumSetForWrapper(modifyState, lockEnumSet, new ModifiableObjectWrapper((MDFObject)target), null);
	}
	
	public static void mergeLockEnumSet(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifyState, EnumSet<MDFAccessUtility.Lock> lockEnumSet, RefObject target, RefObject secondTarget){
		// Both targets are wrapped without a null check. Whether a null secondTarget reaches the
		// lock merge as a null wrapper depends on the wrapper constructor.
		mergeLockEnumSetForWrapper(modifyState, lockEnumSet, new ModifiableObjectWrapper((MDFObject)target), new ModifiableObjectWrapper((MDFObject)secondTarget));
	}
	
	public static void mergeLockEnumSetForWrapper(final Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> modifyState, EnumSet<MDFAccessUtility.Lock> lockEnumSet, ModifiableObjectWrapper target, ModifiableObjectWrapper alternativeTarget){
		// The context comes from the first target only. The alternative target's states are filed
		// under the same context even if it belongs to another one.
		String context = MDFContextUtil.getContextID(target.getMdfFeatured());
		
        // SOURCE wins over SOURCE_SHARED, so a set holding both gives the target LOCKED only.
        if(lockEnumSet.contains(Lock.SOURCE)) {
        	mergeRequiredStatesForWrapper(modifyState, Collections.singleton(target), ModifiableState.LOCKED, context);
        } else if(lockEnumSet.contains(Lock.SOURCE_SHARED)) {
        	mergeRequiredStatesForWrapper(modifyState, Collections.singleton(target), ModifiableState.SHARED_LOCKED, context);
        	
        }

        // TARGET counts only when there is a second object. When it is null, a TARGET_SHARED flag
        // still falls through, and the shared lock is merged for that null wrapper.
        if(lockEnumSet.contains(Lock.TARGET) && alternativeTarget != null) {
        	mergeRequiredStatesForWrapper(modifyState, Collections.singleton(alternativeTarget), ModifiableState.LOCKED, context);
        } else if(lockEnumSet.contains(Lock.TARGET_SHARED)) {
        	mergeRequiredStatesForWrapper(modifyState, Collections.singleton(alternativeTarget), ModifiableState.SHARED_LOCKED, context);
        }
	}
	
	public static void mergeLockEnumSet(String contextId, Map<ModifiableObjectWrapper, Set<ModifiableState>> data, EnumSet<MDFAccessUtility.Lock> lockEnumSet, RefObject target, RefObject alternateTarget){
		ModifiableStateUtil.mergeLockEnumSetForWrapper(contextId, data, lockEnumSet, new ModifiableObjectWrapper((MDFObject)target),new ModifiableObjectWrapper((MDFObject)alternateTarget));
	}
	
	public static void mergeLockEnumSetForWrapper(String contextId, Map<ModifiableObjectWrapper, Set<ModifiableState>> data, EnumSet<MDFAccessUtility.Lock> lockEnumSet, ModifiableObjectWrapper target, ModifiableObjectWrapper alternativeTarget){
		// A throwaway outer map lets the context-keyed overload fill data; states filed under another
		// context are copied into data afterwards. The states end up in data whatever context the target reports.
		Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> changes = new HashMap<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>();
		changes.put(contextId, data);
		mergeLockEnumSetForWrapper(changes, lockEnumSet, target, alternativeTarget);
		for(Map<ModifiableObjectWrapper, Set<ModifiableState>> contextMap : changes.values()){
			if(contextMap != data){
				mergeRequiredStatesForSameContext(data, contextMap);
			}
		}
	}

	/**
	 * <p>Method merges the given changes into the already present changes.</p>
	 * <p>The context of each object is taken from the object itself; objects without a context are skipped.</p>
	 * @param existingChanges
	 * @param changes
	 */
	public static void mergeRequiredStates(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> existingChanges, Map<ModifiableObjectWrapper, Set<ModifiableState>> changes) {
		Iterator<Entry<ModifiableObjectWrapper, Set<ModifiableState>>> iterChanges = changes.entrySet().iterator();
		Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry;
		while(iterChanges.hasNext()){
			entry = iterChanges.next();
			// Each object's context is looked up again here rather than taken from the map it came
			// from; objects with no context are dropped without notice.
			String context = MDFContextUtil.getContextID(entry.getKey().getMdfFeatured());
			if(context == null){
				continue;
			}
			ModifiableStateUtil.mergeRequiredStatesForWrapper(existingChanges,entry.getKey(),entry.getValue(),context);
		}
	}

	/**
	 * <p>Method merges the given modifiable states into the already existing ones. Assumes that the given changes map
	 * is being sorted just like the map we add to.</p>
	 * @param existingChanges the map to store all states in, must not be {@code null}
	 * @param newChanges
	 */
	public static void mergeRequiredStatesIntoFirstMap(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> existingChanges, Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> newChanges) {
		if(newChanges == null){
			return;
		}
		Iterator<Entry<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>>> iter = newChanges.entrySet().iterator();
		Entry<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> entry;
		Map<ModifiableObjectWrapper, Set<ModifiableState>> innerContextMap;
		while(iter.hasNext()){
			entry = iter.next();
			String context = entry.getKey();
			innerContextMap = entry.getValue();
			//		Now we actually add the data
			Iterator<Entry<ModifiableObjectWrapper, Set<ModifiableState>>> innerIter = innerContextMap.entrySet().iterator();
			Entry<ModifiableObjectWrapper, Set<ModifiableState>> innerEntry;
			while(innerIter.hasNext()){
				innerEntry = innerIter.next();
				// The outer key of newChanges is used as the context, not the object's own
				// context.
				ModifiableStateUtil.mergeRequiredStatesForWrapper(existingChanges, innerEntry.getKey(), innerEntry.getValue(), context);
			}
		}
	}

	/**
	 * <p>Method will basically try to merge both given maps.</p> 
	 * @param existingChanges
	 * @param newChanges
	 */
	public static void mergeAllRequiredStates(Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> existingChanges, Map<String, Map<ModifiableObjectWrapper, Set<ModifiableState>>> newChanges){
		// The keys of newChanges are ignored. Every object is filed under the context looked up
		// from the object itself, unlike mergeRequiredStatesIntoFirstMap, which keeps the given
		// keys.
		Iterator<Map<ModifiableObjectWrapper, Set<ModifiableState>>> iter = newChanges.values().iterator();
		Map<ModifiableObjectWrapper, Set<ModifiableState>> newMap;
		while(iter.hasNext()){
			newMap = iter.next();
			mergeRequiredStates(existingChanges, newMap);
		}
	}

	/**
	 * Performs a {@link Set#addAll(Collection)} for each key individually. Naturally, the context does not change. 
	 * @param existingChanges
	 * @param newChanges
	 */
	public static void mergeRequiredStatesForSameContext(Map<ModifiableObjectWrapper, Set<ModifiableState>> existingChanges, Map<ModifiableObjectWrapper, Set<ModifiableState>> newChanges){
		Iterator<Entry<ModifiableObjectWrapper, Set<ModifiableState>>> iter = newChanges.entrySet().iterator();
		Entry<ModifiableObjectWrapper, Set<ModifiableState>> entry;
		while(iter.hasNext()){
			entry = iter.next();
			ModifiableStateUtil.mergeRequiredStatesForWrapper(existingChanges, entry.getKey(), entry.getValue());
		}
	}
}
