/*
 * Base for knowledge about one named container in a repository: subclasses supply the package, MOF
 * name and parent and child container names, while the base finds and caches the matching meta
 * container.
 */
package ru.jallezo.mdf.ext;

import java.util.Collection;

import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public abstract class MDFContainerKnowledge
{

	/**
	 * Cached result of mdfGetMetaObject, still null until a lookup succeeds.
	 */
	private MofContainer metaContainer;

	protected MDFOutermostPackage repository;

	public MDFContainerKnowledge(MDFOutermostPackage theRepository)
	{
		repository = theRepository;
	}

	public MDFOutermostPackage mdfGetOutermostPackage()
	{
		return repository;
	}

	public MofContainer mdfGetMetaObject()
	{
		// Searches the meta package's contents by this MOF name; if that package or the match is
		// null, the lookup repeats on the next call.
		if (metaContainer == null)
		{
			RefObject metaPackage = this.refImmediatePackage().refMetaObject();

			if (metaPackage != null)
			{
				Collection pkgContents = (Collection) ((MDFObjectImpl) metaPackage)
						.mdfGetValue("contents"); //$NON-NLS-1$
				metaContainer = MDFOutermostPackageImpl.lookupContainer(pkgContents, this.mdfGetMofName());
			}
		}
		return metaContainer;
	}

	public abstract RefPackage refImmediatePackage();

	public abstract String mdfGetMofName();

	public abstract Collection<String> mdfGetParentContainerKnowledge();

	public abstract Collection<String> mdfGetChildContainerKnowledge();

}
