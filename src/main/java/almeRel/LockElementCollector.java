package almeRel;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Collects the elements that must be locked, exclusively or shared, to delete a set of objects:
 * the reuses of every deleted object and the partners of its links that leave the deleted subtrees.
 * The subtrees themselves are covered by the tree lock on their roots.
 */
public class LockElementCollector {

	/**
	 * Every object must be an MDFObject. Both sets are added to, not cleared; anything in lock,
	 * including earlier entries, ends up out of sharedLock.
	 */
	public static void collectElements(Collection<RefObject> objects, Set<RefObject> lock, Set<RefObject> sharedLock) {
		Set<MDFObject> deleted = new HashSet<MDFObject>();
		for (RefObject object : objects) {
			// The roots count as deleted too; overlapping subtrees collapse in the set.
			deleted.add((MDFObject) object);
			MDFObjectUtil.getAllChildrenRecursive(object, deleted);
		}

		for (MDFObject element : deleted) {
			for (MDFObject reuse : MDFObjectUtil.getReUsesOfObject(element, false)) {
				// A reuse inside the deleted subtrees goes with them and needs no lock.
				if (!deleted.contains(reuse)) {
					lock.add(reuse);
				}
			}

			Map<String, Object> references = new HashMap<String, Object>();
			element.mdfGetReferences(references);
			for (Map.Entry<String, Object> entry : references.entrySet()) {
				// Keys are shortened before the lookup; a reference the class has no relation info
				// for is skipped.
				MDFRelationInfo relationInfo = element.mdfGetClass().mdfGetRelationInfo(MDFObjectUtil.shortenName(entry.getKey()));
				// composite links end inside the deleted subtrees or at their parents, which the
				// tree lock and the checkout of the parent cover
				if (relationInfo == null || relationInfo.isToSourceIsComposite() || relationInfo.isToTargetIsComposite()) {
					continue;
				}
				Object value = entry.getValue();
				// A single value is wrapped so both forms loop alike; a null value is dropped by
				// the instanceof test below.
				Collection<?> targets = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
				for (Object target : targets) {
					if (!(target instanceof MDFObject) || deleted.contains(target)) {
						continue;
					}
					// Only the target end counts here, since the source is itself deleted. With
					// true, an end whose relation ignores the lock for removal gets none.
					EnumSet<MDFAccessUtility.Lock> locks = MDFAccessUtility.getRequiredLocksForRemoval(element, (MDFObject) target, relationInfo, true);
					if (locks.contains(MDFAccessUtility.Lock.TARGET)) {
						lock.add((MDFObject) target);
					} else if (locks.contains(MDFAccessUtility.Lock.TARGET_SHARED)) {
						sharedLock.add((MDFObject) target);
					}
				}
			}
		}
		// an exclusive lock includes the shared one
		sharedLock.removeAll(lock);
	}
}
