/*
 * Static helpers over the container tree, where each container reaches its parent through
 * mdfGetParentContainer and its children through mdfGetChildContainer. Ancestor tests climb parent
 * chains, element collection descends child lists recursively, and the reuse helpers compare
 * containers by container type and local reuse sequence.
 */
package almeRel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public class ContainerUtil {



	/**
	 * Sucht den ältesten gemeinsamen Vorfahren zweier Container.
	 * 
	 * @param one container a
	 * @param two container b
	 * 
	 * @return null, wenn es keinen gemeinsamen Vorfahren gibt, anderenfalls den ältesten gemeinsamen
	 *         Vorfahren.
	 */
	public static MContainer<?> commonAncestor(final MContainer<?> one, final MContainer<?> two) {
		// Null on either side yields null, and identical containers, or one on the other's parent
		// chain, are returned before any climbing.
		if ((one == null) || (two == null)) {
			return null;
		}
		if (one == two) {
			return one;
		}
		if (isAncestor(one, two)) {
			return one;
		}
		if (isAncestor(two, one)) {
			return two;
		}
		// Climbs both chains one step per round and returns the first parent lying above the other
		// input, or null once either chain passes its root. Example: R holds A, A holds B and C;
		// for (B, C) both start at A, and isAncestor(A, C) holds, so A is returned.
		MContainer<?> ancestorOne = one.mdfGetParentContainer();
		MContainer<?> ancestorTwo = two.mdfGetParentContainer();
		while (ancestorOne != null && ancestorTwo != null) {
			if (isAncestor(ancestorOne, two)) {
				return ancestorOne;
			}
			if (isAncestor(ancestorTwo, one)) {
				return ancestorTwo;
			}
			ancestorOne = ancestorOne.mdfGetParentContainer();
			ancestorTwo = ancestorTwo.mdfGetParentContainer();
		}
		return null;
	}

	/**
	 * Strict test that starts at child's parent, so a container is not its own ancestor; a null
	 * ancestor climbs to the root and yields false.
	 */
	public static boolean isAncestor(final MContainer<?> ancestor, final MContainer<?> child) {
		MContainer<?> erg = child.mdfGetParentContainer();
		while (erg != null && (erg != ancestor)) {
			erg = erg.mdfGetParentContainer();
		}
		if (erg != null) {
			return true;
		}
		return false;
	}

	/**
	 * Depth-first over i_parent and all descendants, adding at most one element per container; the
	 * set, filled in place, drops duplicates.
	 */
	@SuppressWarnings("deprecation")
	public static void collectElementsByTypeUUID(final MContainer<?> i_parent, final String i_typeUUID, final Set<MDFObject> i_res) {
		MDFObject value = i_parent.mdfGetElementByTypeUUID(i_typeUUID);
		if (value != null) {
			i_res.add(value);
		}
		for (MContainer<?> child : i_parent.mdfGetChildContainer()) {
			collectElementsByTypeUUID(child, i_typeUUID, i_res);
		}
	}

    /**
     * Returns local reuse sequences from just below i_parent down to i_child, outermost first.
     * Example: P holds X (2), X holds Y (5): for (Y, P) the loop collects [5, 2], reversed to [2,
     * 5].
     */
    public static List<Integer> reuseSequencePath(final MContainer<?> i_child, final MContainer<?> i_parent) {
        MContainer<?> parent = i_child.mdfGetParentContainer();
        // A root child, or an i_parent not on the chain, gives an immutable one-element list of
        // i_child's own sequence.
        if (parent == null) {
            return Collections.singletonList(i_child.mdfGetLocalReuseSequence());
        }
        MContainer<?> child = i_child;
        List<Integer> res = new ArrayList<>();
        while (child != i_parent) {
            if (child == null) {
                // <- child->ancestor relationship does not hold
                return Collections.singletonList(i_child.mdfGetLocalReuseSequence());
            }
            res.add(child.mdfGetLocalReuseSequence());
            child = child.mdfGetParentContainer();
        }
        Collections.reverse(res);
        return res;
    }

	/**
	 * Requires the left parent and child pair, and the right parent and child pair, each to pass
	 * isReuseConsistent for the same context.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean sameReuseContext(final MDFObject i_leftParent, final MDFObject i_leftChild,
			final MDFObject i_rightParent, final MDFObject i_rightChild, final MContainerType<?> i_context) {
		MContainer leftParent = i_leftParent.mdfGetMDFContainer();
		MContainer leftChild = i_leftChild.mdfGetMDFContainer();
		MContainer rightParent = i_rightParent.mdfGetMDFContainer();
		MContainer rightChild = i_rightChild.mdfGetMDFContainer();
		if (isReuseConsistent(leftParent, leftChild, i_context)
				&& isReuseConsistent(rightParent, rightChild, i_context)) {
			return true;
		}
		return false;
	}

	/**
	 * Both containers must share container type and local reuse sequence; the check then moves to
	 * both parents until the left parent has the context type. A missing parent is logged and
	 * returns false.
	 */
	@SuppressWarnings("rawtypes")
	private static boolean isReuseConsistent(final MContainer<?> i_leftChild, final MContainer<?> i_rightChild,
			final MContainerType<?> i_context) {
		if (i_leftChild.mdfGetContainerType() == i_rightChild.mdfGetContainerType()
				&& i_leftChild.mdfGetLocalReuseSequence() == i_rightChild.mdfGetLocalReuseSequence()) {
			MContainer leftParent = i_leftChild.mdfGetParentContainer();
			if (leftParent == null) {
				Log.errorMessage("Container {0} wit root {1} has no parent container - can not evaluate if reuses are correct",
						i_leftChild.getUUID(), ((MDFObject) i_leftChild.mdfGetRoot()).getUUID());
				return false;
			}
			if (leftParent.mdfGetContainerType() == i_context) {
				// avoid further up recursion - abort
				return true;
			}
			MContainer rightParent = i_rightChild.mdfGetParentContainer();
			if (rightParent == null) {
				Log.errorMessage("Container {0} wit root {1} has no parent container - can not evaluate if reuses are correct",
						i_rightChild.getUUID(), ((MDFObject) i_rightChild.mdfGetRoot()).getUUID());
				return false;
			}
			return isReuseConsistent(leftParent, rightParent, i_context);
		}
		return false;
	}

	public static void validateReuses(MDFObject i_root) {
		Collection<? extends MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(i_root, 
				/*i_true_noCascadingCompositions*/false);
		checkReuseContainerTypes(i_root, reuses);

	}


	/**
	 * Throws at the first reuse whose container type differs from i_root's; an empty collection
	 * passes.
	 */
	public static void checkReuseContainerTypes(MDFObject i_root, Collection<? extends MDFObject> reuses) {
		MContainer container = i_root.mdfGetMDFContainer();
		for (MDFObject reuse : reuses) {
			if (container.mdfGetContainerType() != reuse.mdfGetMDFContainer().mdfGetContainerType()) {
				throw new MDFRuntimeException("ContainerStructure of reuses is not correct.");
			}
		}
	}

	/**
	 * Returns the larger of i_default and the sequences of children whose type is i_proto; a null
	 * i_proto returns i_default. Example: default 0 and matching sequences 1 and 3 give 3.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T_RootType extends MDFObject> int maxReuseSequence(MContainerType<T_RootType> i_proto,
			MContainer<?> i_parentContainer, int i_default) {
		int res = i_default;
		if (i_proto != null) {
			Collection<MContainerInstance<T_RootType>> allInstances = i_proto.mdfGetInstances();
			Collection<MContainer<?>> allChildren = i_parentContainer.mdfGetChildContainer();
			// Scans the smaller collection: instances are looked up among the children, otherwise
			// each child's type is compared.
			if (allInstances.size() < allChildren.size()) {
				for (MContainerInstance<T_RootType> candidate : allInstances) {
					if (allChildren.contains(candidate)) {
						res = Math.max(candidate.mdfGetLocalReuseSequence(), res);
					}
				}
			} else {
				for (MContainer<?> candidate : allChildren) {
					if (i_proto == candidate.mdfGetContainerType()) {
						res = Math.max(candidate.mdfGetLocalReuseSequence(), res);
					}
				}

			}
		}
		return res;
	}

}
