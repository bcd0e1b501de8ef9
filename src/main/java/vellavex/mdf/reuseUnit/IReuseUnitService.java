package vellavex.mdf.reuseUnit;

import vellavex.utilities.Pair;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;

/**
 * OSGi service with the metamodel specific parts of reuse unit handling.
 */
public interface IReuseUnitService
{
	/**
	 * Creates the integration package for the core of the reuse unit.
	 */
	MDFReuseUnitCoreIntegration createCoreIntegration(MDFReuseUnit reuseUnit);

	/**
	 * Creates the integration package for the boundary of the reuse unit.
	 */
	MDFReuseUnitBoundaryIntegration createBoundaryIntegration(MDFReuseUnit reuseUnit);

	/**
	 * @return the prototype artifacts of the artifact and of the other artifact, null if there are
	 *         none
	 */
	Pair<MDFObject, MDFObject> getPrototypeArtifacts(MDFObject artifact, MDFObject otherArtifact);

	/**
	 * @return the revision numbers the reuse unit can be updated to, empty if none
	 */
	int[] getReuseUnitUpdateRevisionNumbers(MDFReuseUnit reuseUnit);
}
