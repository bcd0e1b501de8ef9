package vellavex.mdf.util;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A special {@link CheckinArtifactCalculator} class that just calculates the
 * hierarchy of the objects that need to be checked in.
 */
public class JustHierarchyCheckinArtifactCalculator extends	CheckinArtifactCalculator {

	/* (non-Javadoc)
	 * @see vellavex.mdf.util.CheckinArtifactCalculator#collectTypeOfAndRequiredCheckin(java.util.Collection, ru.jallezo.mdf.ext.MDFObject)
	 */
	@Override
	protected void collectTypeOfAndRequiredCheckin(
			Collection<MDFObject> setToFill, MDFObject artifact) {
		//nothing to do
	}
}
