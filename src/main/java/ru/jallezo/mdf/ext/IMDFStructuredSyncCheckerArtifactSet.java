/*
 * Collects artifacts for structured sync checking, each registered as two objects with a string
 * apiece.
 */
package ru.jallezo.mdf.ext;

public interface IMDFStructuredSyncCheckerArtifactSet
{

	public abstract void registerArtifact(MDFObject mdfObject, String string,
			MDFObject mdfObject2, String string2);

}
