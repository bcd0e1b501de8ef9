package vellavex.mdf.creation;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Creates the objects of a metamodel for one outermost package; offered by the metamodel's
 * metadata.
 */
public interface IMDFObjectCreator
{
	/**
	 * Binds the creator to the outermost package it creates objects in.
	 */
	void setOutermost(MDFOutermostPackage outermostPackage);
}
