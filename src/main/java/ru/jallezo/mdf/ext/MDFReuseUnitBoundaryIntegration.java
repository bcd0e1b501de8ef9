package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * Lists the boundary artifacts of a reuse unit that still have to be integrated.
 */
public interface MDFReuseUnitBoundaryIntegration {

	Collection<MDFObject> mdfGetBoundaryArtifactsToIntegrate();

	String getUUID();

	// is needed when importing/exporting reuse units, after the integration
	// removed from the assignments
	// is needed when relinking after clone
	MDFReuseUnit mdfGetAssignedReuseUnit();
}
