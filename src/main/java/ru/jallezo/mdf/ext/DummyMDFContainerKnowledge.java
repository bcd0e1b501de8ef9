/*
 * A placeholder container knowledge tied to no repository; each override returns null, except the
 * MOF name, which is a fixed text.
 */
package ru.jallezo.mdf.ext;

import java.util.Collection;

import javax.jmi.reflect.RefPackage;

public class DummyMDFContainerKnowledge extends MDFContainerKnowledge
{

	public DummyMDFContainerKnowledge()
	{
		// Passing null makes mdfGetOutermostPackage return null.
		super(null);
	}

	@Override
	public RefPackage refImmediatePackage()
	{
		return null;
	}

	@Override
	public String mdfGetMofName()
	{
		return "not implemented !!"; //$NON-NLS-1$
	}

	@Override
	public Collection<String> mdfGetParentContainerKnowledge()
	{
		return null;
	}

	@Override
	public Collection<String> mdfGetChildContainerKnowledge()
	{
		return null;
	}

}
