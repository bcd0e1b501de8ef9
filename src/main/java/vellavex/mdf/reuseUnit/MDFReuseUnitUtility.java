package vellavex.mdf.reuseUnit;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

/**
 * Helpers over the tree of reuse units that nest in each other.
 */
public class MDFReuseUnitUtility
{
	/**
	 * @return the outermost reuse unit in the chain of composites of the given unit, the unit
	 *         itself if it is not nested
	 */
	public static MDFReuseUnit getRootReuseUnit(MDFReuseUnit reuseUnit)
	{
		MDFReuseUnit root = reuseUnit;
		MDFObject current = reuseUnit.refImmediateComposite();
		// Climbs while the composite is itself a reuse unit; the first composite of another type,
		// or null, ends the chain.
		while (current instanceof MDFReuseUnit)
		{
			root = (MDFReuseUnit) current;
			current = current.refImmediateComposite();
		}
		return root;
	}

	/**
	 * Adds the unit and all units nested in it, at any depth, to the result.
	 */
	public static void getAllReuseUnitsRecursive(MDFReuseUnit reuseUnit, Set<MDFReuseUnit> result)
	{
		MDFObjectUtil.collectAllChildReuseUnits(reuseUnit, result);
	}

	/**
	 * @return the core artifacts of the unit and of all units nested in it, with all their
	 *         contents
	 */
	public static Set<MDFObject> fetchCompleteCore(MDFReuseUnit reuseUnit)
	{
		Set<MDFObject> result = new HashSet<MDFObject>();
		// The units come from a set, so each nested unit is handled once; the visiting order is
		// not fixed.
		for (MDFReuseUnit unit : allReuseUnits(reuseUnit))
		{
			// Each core artifact brings its contents along; an artifact reached from several units
			// ends up in the result once.
			addWithContents(unit.mdfGetReuseUnitCore(), result);
		}
		return result;
	}

	/**
	 * @return the boundary artifacts of the unit and of all units nested in it, with all their
	 *         contents
	 */
	public static Set<MDFObject> fetchCompleteBoundary(MDFReuseUnit reuseUnit)
	{
		Set<MDFObject> result = new HashSet<MDFObject>();
		for (MDFReuseUnit unit : allReuseUnits(reuseUnit))
		{
			addWithContents(unit.mdfGetReuseUnitBoundary(), result);
		}
		return result;
	}

	public static Set<MDFObject> fetchCompleteCoreAndBoundary(MDFReuseUnit reuseUnit)
	{
		// The fresh core set doubles as the result; an artifact that is in both core and boundary
		// appears once.
		Set<MDFObject> result = fetchCompleteCore(reuseUnit);
		result.addAll(fetchCompleteBoundary(reuseUnit));
		return result;
	}

	/**
	 * @return true if the core (or, without handleCore, the boundary) of the tree of the unit holds
	 *         another artifact of the same type UUID as the artifact, in the revision of the other
	 *         artifact
	 */
	public static boolean hasOneReuseWithSameRevision(MDFObject artifact, MDFReuseUnit reuseUnit, MDFObject otherArtifact,
			boolean handleCore)
	{
		// The search starts at the root unit, so the whole tree is searched, including parent and
		// sibling units of the given unit.
		MDFReuseUnit root = getRootReuseUnit(reuseUnit);
		Set<MDFObject> artifacts = handleCore ? fetchCompleteCore(root) : fetchCompleteBoundary(root);
		for (MDFObject candidate : artifacts)
		{
			// The artifact itself is excluded by identity; Objects.equals lets two null type UUIDs
			// or revisions count as equal.
			if (candidate != artifact && Objects.equals(candidate.mdfGetTypeUUID(), artifact.mdfGetTypeUUID())
					&& Objects.equals(candidate.mdfGetRevision(), otherArtifact.mdfGetRevision()))
			{
				return true;
			}
		}
		return false;
	}

	private static Set<MDFReuseUnit> allReuseUnits(MDFReuseUnit reuseUnit)
	{
		Set<MDFReuseUnit> units = new HashSet<MDFReuseUnit>();
		getAllReuseUnitsRecursive(reuseUnit, units);
		return units;
	}

	private static void addWithContents(Collection<MDFObject> artifacts, Set<MDFObject> result)
	{
		for (MDFObject artifact : artifacts)
		{
			// Added before its children, so a top artifact is in the result even when it has no
			// children.
			result.add(artifact);
			MDFObjectUtil.getAllChildrenRecursive(artifact, result);
		}
	}
}
