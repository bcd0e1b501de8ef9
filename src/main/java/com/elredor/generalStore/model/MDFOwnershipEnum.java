package com.elredor.generalStore.model;

/**
 * Ownership of an artifact as seen from the running application.
 */
public enum MDFOwnershipEnum {
	/** The artifact carries no ownership information. */
	ARTIFACT_HAS_NO_OWNERSHIP,
	/** The artifact is owned by this application. */
	THIS_APPLICATION,
	/** The artifact is owned by no application in particular. */
	NEUTRAL,
	/** The artifact is owned by another application. */
	OTHER_APPLICATION,
	/** The artifact was given its ownership only now. */
	NEW_OWNERSHIP
}
