/*
 * A model object that groups core and boundary objects, links to its core and boundary
 * integrations, contains nested reuse units and can record an origin unit it traces back to.
 */
package ru.jallezo.mdf.ext;

import java.util.Collection;

public interface MDFReuseUnit extends MDFObject {
	
	Collection<MDFObject> mdfGetReuseUnitCore();

	Collection<MDFObject> mdfGetReuseUnitBoundary();
	
	/**
	 * Takes one owner of each integration kind, core and boundary, plus a flag for direct
	 * integration.
	 */
	MDFReuseUnit mdfCloneReuseUnit(MDFReuseUnitCoreIntegrationOwner coreOwner, MDFReuseUnitBoundaryIntegrationOwner boundaryOwner, boolean integrateDirectly);
	
	MDFReuseUnitCoreIntegration mdfGetCoreIntegration();
	
	MDFReuseUnitBoundaryIntegration mdfGetBoundaryIntegration();
	
	Collection<MDFReuseUnit> mdfGetContainedReuseUnits();
	
	MDFReuseUnit mdfGetOriginReuseUnit();
	
	void mdfSetOriginReuseUnit(MDFReuseUnit originReuseUnit);
	
	boolean mdfHasTraceAssignment();
}
